/*
 * Lists the user's connected network accounts and lets the user add one, log one out, or turn one
 * on or off. On resume, accounts are loaded asynchronously from AccountStorage until a load
 * succeeds for the current view. The first account with network id 0 is dropped and the rest are
 * pushed into AccountAdapter, which reports check and delete actions back here. The FAB starts
 * adding: updateDrawer offers AddNetworkDialog only the networks the adapter does not show yet.
 * After an add, a logout or a state change, the host activity, which must implement
 * DrawerSelectionListener, is asked to refresh.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.NetworkIds;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Network;
import com.cydeno.flipsi.ui.adapters.AccountAdapter;
import com.cydeno.flipsi.ui.dialog.AddNetworkDialog;
import com.cydeno.flipsi.ui.drawer.DrawerItem;
import com.cydeno.flipsi.ui.drawer.DrawerSelectionListener;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountsFragment extends BaseFragment implements AccountAdapter.AccountActionListener, AccountAdapter.AccountCheckListener {

    private RecyclerView accountList;
    private View emptyView;
    private AccountAdapter accountAdapter;

    /**
     * Set true on each view creation and cleared when a load arrives, so onResume loads only until
     * the list has been filled for this view.
     */
    private boolean reloadOnResume;

    private DrawerSelectionListener drawerListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_accounts, container, false);
        bindViews(view);
        setupList();

        reloadOnResume = true;

        return view;
    }

    private void bindViews(View view) {
        accountList = (RecyclerView) view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.tvEmptyText);
    }

    private void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        accountList.setLayoutManager(layoutManager);

        accountAdapter = new AccountAdapter(getActivity());
        accountAdapter.setAccountCheckListener(this);
        accountAdapter.setActionListener(this);
        accountList.setAdapter(accountAdapter);
    }

    @Override
    protected void onFabClick() {
        // The FAB stays hidden while the dialog is open; both dialog callbacks show it again.
        hideFab();
        updateDrawer();
    }

    /**
     * Candidates are NetworkIds.networkIds minus the ids the adapter already holds, then minus 0.
     * Example: ids {0,1,2,3} with {2} already listed gives the dialog {1,3}.
     */
    protected void updateDrawer() {
        if (getActivity() == null) {
            return;
        }

        int[] networks = NetworkIds.networkIds;
        ArrayList<Integer> availableNetworks = new ArrayList<>();
        ArrayList<Integer> existingNetworks = accountAdapter.getNetworkIds();
        for (int ID : networks) {
            if (!existingNetworks.contains(ID)) {
                availableNetworks.add(ID);
            }
        }
        // Integer.valueOf makes this remove the value 0 rather than the element at index 0.
        availableNetworks.remove(Integer.valueOf(0));
        AddNetworkDialog dialog = new AddNetworkDialog(getActivity(), availableNetworks);
        dialog.setListener(new AddNetworkDialog.Listener() {

            @Override
            public void onAccountAdded(Account pAccount) {
                reloadAccounts();
                showFab();

                if(drawerListener != null) {
                    drawerListener.onRefreshRequested();
                }
            }

            @Override
            public void onCancelled() {
                showFab();
            }
        });
        dialog.show();
    }

    private void reloadAccounts() {
        if(getActivity() == null)
        {
            return;
        }
        // The empty text is hidden while loading; showAccounts decides its final state.
        emptyView.setVisibility(View.GONE);
        LogUtils.log("AccountsFragment reload");
        AccountStorage.getInstance(getActivity().getApplicationContext()).getAccountsAsync(false, new AccountStorage.AccountsCallback() {
            @Override
            public void onAccountsLoaded(ArrayList<Account> pAccounts) {
                // The load may finish after the fragment has detached, in which case the result is
                // dropped.
                if(getActivity()!=null) {
                    // Removes only the first account with network id 0; the break also stops
                    // iteration right after the removal, which would otherwise throw
                    // ConcurrentModificationException.
                    for(Account ac : pAccounts){
                        if(ac.getNetworkId() == 0){
                            pAccounts.remove(ac);
                            break;
                        }
                    }
                    reloadOnResume = false;
                    showAccounts(pAccounts);
                }
            }
        });
    }

    /**
     * A null list shows the empty text and leaves the adapter unchanged; otherwise the empty text
     * shows only when the adapter ends up with no items.
     */
    protected void showAccounts(ArrayList<Account> pAccounts)
    {
        if(pAccounts == null)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else {

            accountAdapter.setAccounts(pAccounts);
            accountList.scrollToPosition(0);
            emptyView.setVisibility(accountAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    private void logoutNetwork(int pID)
    {
        // Logs out first, then reloads asynchronously, so the list reflects storage when the load
        // callback arrives.
        NetworkManager.getInstance(getActivity().getApplicationContext()).logOut(pID, getActivity());

        reloadAccounts();

        if(drawerListener != null) {
            drawerListener.onRefreshRequested();
        }

        // Records the logout in Flurry with the network id and this screen's name.
        Map<String, String> contentParams = new HashMap<>();
        contentParams.put("networkId", String.valueOf(pID));
        contentParams.put("screen", "AccountsScreen");
        FlurryAgent.logEvent("Network logOut", contentParams);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(reloadOnResume)
        {
            reloadAccounts();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        com.squareup.leakcanary.RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);

        try {
            drawerListener = (DrawerSelectionListener) pActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(pActivity.toString() + " must implement OnDrawerUpdateListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so callbacks that arrive after detach skip the drawer refresh through their null
        // checks.
        drawerListener = null;
        super.onDetach();
    }

    @Override
    protected int getTitleResId() {
        return R.string.accounts;
    }

    @Override
    protected boolean hasFab() {
        return true;
    }

    @Override
    protected boolean isOpaqueHeader() {
        return false;
    }

    @Override
    protected int getFabIcon() {
        return R.drawable.ic_fab_add;
    }

    @Override
    public void onAccountClick(Account pAccount, View pView) {

    }

    @Override
    public void onAccountDelete(Account pAccount, View pView) {
        // Captured as final so the dialog's button listener can use it.
        final int networkID = pAccount.getNetworkId();

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.btn_logout)
                .setMessage(getString(R.string.alert_logout_dialog, NetworkManager.getNetworkName(networkID, (Context) getActivity())))
                .setPositiveButton(R.string.btn_logout, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutNetwork(networkID);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onAccountChecked(Account pAccount, boolean pEnabled) {
        LogUtils.log("AccountsFragment onAccountStateChanged " + pAccount);
        // The drawer is refreshed only once the network reports its new state, not right after the
        // request.
        NetworkManager.getInstance(getActivity().getApplicationContext()).setNetworkEnabled(pAccount.getNetworkId(), pEnabled, getActivity(), new Network.NetworkStateChangeListener() {
            @Override
            public void networkStateChanged(boolean pNewValue) {
                if(drawerListener != null) {
                    drawerListener.onRefreshRequested();
                }
            }
        });
    }

    @Override
    protected DrawerItem.DrawerItemType getDrawerSelection() {
        return DrawerItem.DrawerItemType.ACCOUNTS;
    }

}
