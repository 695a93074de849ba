/*
 * Runs the network login step: after the activity is created it lays out one round button per
 * network id in rows of up to three, and each button fades in on a stagger. A background thread
 * checks whether each network is already logged in and, if so, posts the stored account's avatar
 * into the button. Tapping a button either starts that network's login or, if it is already logged
 * in, asks to confirm a logout. The Next button clears the first-launch flag and moves on to
 * MainActivity. networkManager is only set in onActivityCreated, so building the buttons and
 * handling clicks depend on it running first.
 */
package com.cydeno.flipsi.ui.login2;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.NetworkIds;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Network;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.utils.AvatarTransformation;
import com.cydeno.flipsi.utils.LogUtils;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;
import java.util.Map;

public class NetworksFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onActivityCreated and read by the click handlers and the per-button background
     * threads.
     */
    private NetworkManager networkManager;
    /**
     * Parent for the rows; each row is a plain LinearLayout that is horizontal by default and
     * centred.
     */
    private LinearLayout networkContainer;

    public NetworksFragment(){}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.login_fragment_networks, container, false);
        networkContainer = (LinearLayout) root.findViewById(R.id.llNetContainer);
        Button btnNext = (Button) root.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before leaving so the next launch skips this step, and
                // finish() keeps Back from returning here.
                AppPrefs.setFirstFlipsiLaunch(getActivity().getApplicationContext(), false);
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
            }
        });
        return root;
    }

 // ============================== Initialisation ====================================================
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is passed so that the singleton does not keep a reference to
        // this activity.
        networkManager = NetworkManager.getInstance(getActivity().getApplicationContext());
        addNetworkButtons();
    }

    /**
     * Rows fill in NetworkIds.ORDER order. For example, five non-zero ids give a row of three and
     * then a row of two. The show delay uses the raw index i, including skipped zero entries, so
     * the entry at index 2 appears after 1200 ms.
     */
    private void addNetworkButtons() {
        LinearLayout lineLayout = new LinearLayout(getActivity());
        lineLayout.setHorizontalGravity(Gravity.CENTER);
        networkContainer.addView(lineLayout);
        NetworkButton networkButton;
        int numInLine = 0;
        for (int i = 0; i < NetworkIds.ORDER.length; i++) {
            final int networkId = NetworkIds.ORDER[i];
            // Id 0 gets no button here. Each remaining id also serves as the view id and as the
            // index into the icon and colour arrays.
            if (networkId == 0) continue;

            // At most three buttons per row
            if (numInLine > 2) {
                // A new row is created only when a fourth button needs a place, so there is never
                // an empty trailing row.
                numInLine = 0;
                lineLayout = new LinearLayout(getActivity());
                lineLayout.setHorizontalGravity(Gravity.CENTER);
                networkContainer.addView(lineLayout);
            }

            networkButton = new NetworkButton.Builder(getActivity())
                    .setIcon(getNetworkIcon(networkId))
                    .setColor(getNetworkColor(networkId))
                    .setHidden()
                    .attachTo(lineLayout);
            // The network id is stored as the view id so that onClick and loadAccountAsync can
            // read it back from the button.
            networkButton.setId(networkId);
            networkButton.setOnClickListener(this);
            networkButton.showDelayed(1000 + i * 100);

            loadAccountAsync(networkButton);
            numInLine++;
        }
    }

    /**
     * The application context is captured on the main thread because getActivity() may be null by
     * the time the thread runs. When the network is not logged in nothing happens, and the button
     * keeps its network icon.
     */
    private void loadAccountAsync(final NetworkButton networkButton) {
        final Context appContext = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (networkManager.isLoggedIn(networkButton.getId())) {
                    final Account account = AccountStorage.getInstance(appContext)
                            .getAccountByNetId(networkButton.getId());
                    // The storage lookup runs off the UI thread, but showAccount touches views and
                    // Picasso, so it is posted back through the button.
                    networkButton.post(new Runnable() {
                        @Override
                        public void run() {
                            showAccount(account, networkButton);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The network id indexes the networkIconColor array, and a missing entry yields 0. The
     * TypedArray is recycled because it is a shared, pooled object.
     */
    private int getNetworkColor(int id) {
        TypedArray colorArray = getResources().obtainTypedArray(R.array.networkIconColor);
        int color = colorArray.getColor(id, 0);
        colorArray.recycle();
        return color;
    }

    /**
     * If the networkIconBig array has no resource at this index, the net_ico_vk drawable is used
     * instead.
     */
    private Drawable getNetworkIcon(int id) {
        Resources resources = getResources();
        TypedArray iconArray = resources.obtainTypedArray(R.array.networkIconBig);
        Drawable icon = resources.getDrawable(iconArray.getResourceId(id, R.drawable.net_ico_vk));
        iconArray.recycle();
        return icon;
    }

// ============================== User action ====================================================
    @Override
    public void onClick(final View view) {
        final int networkId = view.getId();
        if (!networkManager.isLoggedIn(networkId)){
            networkManager.logIn(networkId, true, getActivity(), new Network.NetworkLoginListener() {
                @Override
                public void loginSuccess(Account account) {
                    // The login result can arrive after the fragment has been detached, so UI work
                    // and analytics only run while an activity is still attached.
                    if (getActivity() != null) {
                        LogUtils.log("Login2NetworksFragment loginSuccess");
                        Map<String, String> params = new HashMap<>();
                        params.put("networkId", String.valueOf(networkId));
                        params.put("screen", "NetworksActivity");
                        FlurryAgent.logEvent("Network login success", params);
                        // A null account is still shown for network id 1, which loads the default
                        // avatar; for other ids a null account leaves the button unchanged.
                        if (account != null || networkId == 1) {
                            showAccount(account, view);
                        }
                    }
                }

                @Override
                public void loginFailure(String message) {
                    if (getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.error_login);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.btn_ok, null);
                        builder.show();
                    }
                }
            });
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.btn_logout);
            builder.setMessage(String.format(getString(R.string.alert_logout), NetworkManager.getNetworkName(networkId,
                    getActivity())));
            builder.setPositiveButton(R.string.btn_logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The logout happens first, then clearIcon removes the avatar image from the
                    // button so it no longer shows an account.
                    networkManager.logOut(networkId, getActivity());
                    clearIcon(view);
                    Map<String, String> params = new HashMap<>();
                    params.put("networkId", String.valueOf(networkId));
                    params.put("screen", "NetworksActivity");
                    FlurryAgent.logEvent("Network logOut", params);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Loads the account image URL, or the ava_round default when the URL is null or empty, into
     * the button as a circle. The target size is twice the button radius; for example, radius 60
     * gives 120×120 px, and the avatar transformation gets 60. The button's current drawable is
     * the placeholder, and success or error both turn the button's progress off.
     */
    private void showAccount(Account account, final View view) {
        LogUtils.log("Login2NetworksFragment loadView " + account);
        if (getActivity() != null) {
            final NetworkButton button = (NetworkButton) view;
            String imageUrl = account != null ? account.getImage() : null;
            Picasso picasso = Picasso.with(getActivity().getApplicationContext());
            RequestCreator requestCreator;
            if (imageUrl != null && !imageUrl.isEmpty()) {
                requestCreator = picasso.load(imageUrl);
            } else {
                requestCreator = picasso.load(R.drawable.ava_round);
            }

            float radius = button.getRadius();
            // A radius of zero or below falls back to 100, so the image is loaded at 200 px.
            radius = radius > 0 ? radius : 100;
            int size = (int) (radius * 2);
            requestCreator.resize(size, size)
                    .transform(new AvatarTransformation((int) (size * 0.5f), 0))
                    .centerInside()
                    .error(R.drawable.ava_round)
                    .placeholder(button.getDrawable())
                    .into(button, new Callback() {
                        @Override
                        public void onSuccess() {
                            hideProgress();
                        }

                        @Override
                        public void onError() {
                            hideProgress();
                        }

                        private void hideProgress() {
                            button.setShowProgress(false);
                        }
                    });
        }
    }

    /**
     * Setting the image to null removes the avatar that showAccount loaded.
     */
    private void clearIcon(View view) {
        NetworkButton button = (NetworkButton) view;
        button.setImageDrawable(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the application provides a RefWatcher, the destroyed fragment is handed to LeakCanary
        // so it can report it if it is never collected.
        RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null) refWatcher.watch(this);
    }

}
