/*
 * Shows the signed-in user's own profile. It reads the stored accounts, treats the network-0
 * account as the profile owner and lists every other account as a linked user. If a linked account
 * has no first name and names have not been resolved yet, resolveAccounts fetches each missing
 * user from its network, writes the name and photo back into storage, and calls loadAccounts again
 * once every pending lookup has finished. The main account's email is added to the detail info in
 * bindUser. The add button offers only networks not already linked, and onAttach requires the host
 * activity to be a DrawerSelectionListener so that adding an account can refresh the drawer.
 */
package com.cydeno.flipsi.ui.screen.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.DetailInfo;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.dialog.AddNetworkDialog;
import com.cydeno.flipsi.ui.drawer.DrawerSelectionListener;
import com.cydeno.flipsi.NetworkIds;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class MyProfileFragment extends ProfileFragment
{
    /**
     * Host activity, cast in onAttach and cleared in onDetach. It is told to refresh after an
     * account is added through the dialog.
     */
    private DrawerSelectionListener drawerListener;
    /**
     * Counts successful write-backs in the current resolve round. The round ends when this equals
     * pendingCount.
     */
    private int resolvedCount;
    /**
     * Number of lookups still counted in the current round. Each failed lookup lowers it, so the
     * round can still end.
     */
    private int pendingCount;
    /**
     * Email of the network-0 account. bindUser injects it as the profile's only email.
     */
    private String email;
    /**
     * Set when a resolve round ends. Once it is true, loadAccounts shows the users directly even
     * if names are still missing, so the reload after resolving cannot start another round.
     */
    private boolean accountsResolved;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, parent, savedInstanceState);

        LogUtils.log("MyProfileFragment onCreateView ");

        // Runs after the base class has built the views and adapter, because the callback binds
        // header views and fills the adapter.
        loadAccounts();

        return v;
    }

    private void loadAccounts()
    {
        if (getActivity() == null)
            return;

        AccountStorage.getInstance(getActivity().getApplicationContext()).getAccountsAsync(true, new AccountStorage.AccountsCallback()
        {
            @Override
            public void onAccountsLoaded(ArrayList<Account> accounts)
            {
                // The load is asynchronous and may finish after the fragment is detached. With no
                // activity the views must not be touched.
                if (getActivity() == null)
                    return;

                ArrayList<User> users = new ArrayList<>();
                Account mainAccount = null;
                boolean wasProcessed = false;

                for (Account acc : accounts)
                {
                    if (acc.getNetworkId() == 0) // The account of network 0 is the profile's own
                    {
                        // If several network-0 accounts exist, the last one in the list becomes
                        // the main account.
                        mainAccount = acc;
                        continue;
                    }

                    User user = new User();
                    user.setNetworkId(acc.getNetworkId());
                    user.setPhotoUrl(acc.getImage());
                    user.setUid(acc.getUid());
                    user.setFirstName(acc.getFirst_name());
                    user.setLastName(acc.getLast_name());
                    users.add(user);

                    // Set by the first linked account with a null first name, and only before any
                    // resolve round has finished. For example, with three linked accounts where
                    // the second has no name, the list is not shown and resolveAccounts runs
                    // instead.
                    if (!accountsResolved && !wasProcessed && user.getFirstName() == null)
                        wasProcessed = true;
                }

                if (mainAccount != null)
                {
                    // Binds what storage has right away. loadUserInfo with network 0 then fetches
                    // the full profile, which comes back through onUsersLoaded and showUser to
                    // bindUser, where the stored email is used.
                    bindUserInfo(mainAccount.getFirst_name(),
                            mainAccount.getImage(), null, 0);
                    loadUserInfo(mainAccount.getUid(), 0);
                    email = mainAccount.getEmail();
                    bindBackground(mainAccount.getUid(), mainAccount.getImage(), 0);
                }

                // The linked list is shown only when nothing needs resolving. Otherwise it appears
                // on the reload that ends the resolve round.
                if (!wasProcessed)
                    showUsers(users);
                else
                    resolveAccounts(users);
            }
        });
    }

    /**
     * Starts one lookup per nameless user and counts each one in pendingCount. A success loads the
     * stored account for that user's network, copies the names and photo into it, saves it, and
     * then raises resolvedCount. A failed or empty lookup lowers pendingCount instead. When the
     * two counts meet, accountsResolved is set and the accounts are reloaded. Example: two
     * pending, the first fails (pending 1, resolved 0), the second saves (resolved 1), so 1 == 1
     * and the reload runs.
     */
    private void resolveAccounts(ArrayList<User> users)
    {
        final Context context = getActivity().getApplicationContext();
        // Both counters restart for each round, so counts from an earlier round do not leak into
        // this one.
        pendingCount = 0;
        resolvedCount = 0;

        for (User u : users)
        {
            if (u.getFirstName() == null)
            {
                pendingCount++;
                ArrayList<String> ids = new ArrayList<>();
                ids.add(u.getUid());
                UserSource.create(u.getNetworkId(), context).loadUsersByIds(ids, true, new UserSource.UserListCallback()
                {
                    @Override
                    public void onUsersLoaded(List<User> users)
                    {
                        if (users != null && users.size() > 0)
                        {
                            final User user = users.get(0);
                            final AccountStorage storage = AccountStorage.getInstance(context);
                            // The stored account is found by network id, not uid, so the account
                            // updated is the one stored for that network.
                            storage.getAccountByNetIdAsync(user.getNetworkId(), new AccountStorage.AccountCallback()
                            {
                                @Override
                                public void onAccountResult(Account acc)
                                {
                                    acc.setFirst_name(user.getFirstName());
                                    acc.setLast_name(user.getLastName());
                                    acc.setImage(user.getPhotoUrl());
                                    storage.updateAccountAsync(acc, new AccountStorage.AccountUpdateCallback()
                                    {
                                        @Override
                                        public void onAccountUpdated(Account acc)
                                        {
                                            resolvedCount++;

                                            if (pendingCount == resolvedCount)
                                            {
                                                accountsResolved = true;
                                                loadAccounts();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        else
                        {
                            // Removing the failed lookup from the pending count lets the round
                            // finish once all the remaining lookups have saved.
                            pendingCount--;

                            if (pendingCount == resolvedCount)
                            {
                                accountsResolved = true;
                                loadAccounts();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void bindUser(User u)
    {
        // Replaces any emails already in the loaded detail info with the main account's email,
        // creating the DetailInfo when the user has none. With no stored email the user is bound
        // unchanged.
        if (email != null)
        {
            DetailInfo detailInfo = u.getDetailInfo();

            if (detailInfo == null)
                detailInfo = new DetailInfo();

            detailInfo.setEmails(new String[] {email});
            u.setDetailInfo(detailInfo);
        }
        super.bindUser(u);
    }

    @Override
    protected boolean hasFab()
    {
        // The own profile never shows the write button, whatever canWrite holds.
        return false;
    }

    @Override
    protected boolean isOpaqueHeader() {
        return false;
    }

    @Override
    public void onMoreClicked(View v)
    {
        // The menu has a single entry, so the listener opens the accounts screen without checking
        // which item was tapped.
        final PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.getMenu().add(R.string.show_accounts);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                ScreenManager.getInstance().changeScreen(ScreenManager.ScreenType.ACCOUNTS, getFragmentManager());
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onAddClicked(View v)
    {
        // Offers only networks that are not yet linked. For example, if ALL_NETWORKS is {0,1,2,3}
        // and the adapter holds {1}, the filter gives {0,2,3} and removing 0 gives {2,3}, because
        // network 0 is the profile's own account.
        int[] nets = NetworkIds.ALL_NETWORKS;
        ArrayList<Integer> networks = new ArrayList<>();
        ArrayList<Integer> netIds = getAdapter().getNetworkIds();

        for (int net : nets)
        {
            if (!netIds.contains(net))
                networks.add(net);
        }
        networks.remove(Integer.valueOf(0));

        final AddNetworkDialog dialog = new AddNetworkDialog(getActivity(), networks);
        dialog.setListener(new AddNetworkDialog.Listener()
        {
            @Override
            public void onAccountAdded(Account account)
            {
                // The drawer is refreshed first, then the accounts are reloaded so the new account
                // appears in the list.
                if (drawerListener != null)
                    drawerListener.onRefreshRequested();

                loadAccounts();
            }

            @Override
            public void onCancelled()
            {

            }
        });
        dialog.show();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            this.drawerListener = (DrawerSelectionListener) activity;
        }
        catch (ClassCastException e)
        {
            // Rethrows with the activity's description, so a host that does not implement the
            // listener fails as soon as it attaches.
            throw new ClassCastException(activity.toString()
                    + " must implement OnDrawerUpdateListener");
        }
    }

    @Override
    public void onDetach()
    {
        // Dropped on detach so a later dialog callback cannot reach an activity that is gone.
        drawerListener = null;
        super.onDetach();
    }
}
