/*
 * A VIP version of the profile screen with a fixed gold header colour and the VIP layout. Its
 * profile comes from FlipsApi as JSON parsed into VipProfileResult rather than from a network
 * UserSource. Without arguments it shows the signed-in user's own VIP profile: it binds empty
 * placeholders and loads with a null uid on network 0. With a "user" argument, the base
 * onCreateView binds and loads that user. Name and status go into the adapter, the menu offers
 * only edit on your own profile, and the write button appears only when the stored network-0
 * account is VIP and the profile is not your own.
 */
package com.cydeno.flipsi.ui.screen.profile;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.adapters.VipProfileResultAdapter;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.results.VipProfileResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.BlurTransformation;
import com.cydeno.flipsi.utils.LogUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class VipProfileFragment extends ProfileFragment
{
    public static VipProfileFragment forUser(User user)
    {
        VipProfileFragment fragment = new VipProfileFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("user", user);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set in onCreate so it exists before onCreateView runs setupRecyclerView, which uses it
        // as the adapter accent.
        headerColor = Color.parseColor("#cf9e08");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, parent, savedInstanceState);

        // With no arguments the base class found no user and bound nothing, so the own profile is
        // bound and loaded here.
        if (getArguments() == null) // Own vip profile
        {
            bindUserInfo("", null, "", 0);
            bindBackground(null, null, 0);
            loadUserInfo(null, 0);
        }

        return v;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_profile_vip;
    }

    @Override
    protected int getFabColor(Resources res)
    {
        return headerColor;
    }

    @Override
    protected void setupRecyclerView()
    {
        super.setupRecyclerView();
        getAdapter().setAccentColor(headerColor);
    }

    /**
     * Left empty, so the network icon arrays stay null. The overridden bindBackground does not
     * read them.
     */
    @Override
    protected void updateDrawer()
    {

    }

    @Override
    protected void bindUserInfo(String name, String photoUrl, String statusMsg, int networkId)
    {
        LogUtils.log("VipProfileFragment bindUserInfo name=" + name + " imageUrl=" + photoUrl);

        // The name and status go into the adapter, not the header text views.
        getAdapter().setInfo(name, statusMsg);
        bindPhoto(photoUrl, true, networkId);
        // Undoes the VIP circle frame that bindPhoto set for isVip true.
        photoBox.setBackgroundColor(0);
    }

    @Override
    protected void loadUserInfo(final String uid, final int networkId)
    {
        FlipsApi.getInstance(getActivity().getApplicationContext()).getProfileById(uid, false, new FlipsApi.ResponseCallback()
        {
            @Override
            public void onResponse(String response)
            {
                LogUtils.log("VipProfileFragment loadUser result=" + response);

                if (getActivity() == null || response == null)
                    return;

                VipProfileResult result = new GsonBuilder()
                        .registerTypeAdapter(VipProfileResult.class, new VipProfileResultAdapter())
                        .create()
                        .fromJson(response, VipProfileResult.class);

                if (result.getCode() == 0)
                {
                    User u = result.getVipProfile().getUser();
                    u.setUid(uid);
                    u.setNetworkId(networkId);
                    // Keeps the friend status from the argument user. With no argument user (your
                    // own profile) the status is IS_ME, which shows the edit item.
                    u.setFriendStatus(user != null ? user.getFriendStatus() : User.IS_ME);

                    showUser(u);
                }
                else
                    Toast.makeText(getActivity(), getString(2131296403 + result.getCode()), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void bindBackground(String uid, String photoUrl, int netId)
    {
        // Ignores uid, netId and saved backgrounds, and always uses the fixed header colour. The
        // image is blurred with 15 as the second parameter instead of the base class's 2, and is
        // skipped when there is no photo URL.
        setHeaderColor(0);
        notifyOffsetChanged(headerColor);

        if (photoUrl != null)
        {
            Picasso picasso = Picasso.with(getActivity().getApplicationContext());
            RequestCreator requestCreator = picasso.load(photoUrl);
            requestCreator.transform(new BlurTransformation(0.2f, 15.0f, 0.3f));
            requestCreator.into(background);
        }
        background.setBackgroundColor(headerColor);
        backgroundOverlay.setBackgroundColor(0);
        notifyOffsetChanged(headerColor);
    }

    @Override
    protected void updateWriteState()
    {
        // Unlike the base class, writing also needs the stored network-0 account to be VIP. A null
        // isVip counts as false, and with no stored account the button is left as it was.
        AccountStorage.getInstance(getActivity().getApplicationContext())
                .getAccountByNetIdAsync(0, new AccountStorage.AccountCallback()
                {
                    @Override
                    public void onAccountResult(Account account)
                    {
                        if (account != null)
                        {
                            canWrite = user.getFriendStatus() != User.IS_ME && account.isVip() != null && account.isVip();

                            if (canWrite)
                                showFab();
                            else
                                hideFab();
                        }
                    }
                });
    }

    @Override
    protected void updateMenu(Menu menu)
    {
        if (user == null || menu == null)
            return;

        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.profile_menu, menu);
        MenuItem favorite = menu.findItem(R.id.action_favorite);
        MenuItem add = menu.findItem(R.id.action_add);
        MenuItem del = menu.findItem(R.id.action_delete);
        MenuItem edit = menu.findItem(R.id.action_edit);

        // Favorite, add and delete are always hidden. Only edit can show, and only on your own
        // profile.
        favorite.setVisible(false);
        add.setVisible(false);
        del.setVisible(false);
        edit.setVisible(user.getFriendStatus() == User.IS_ME);
    }

    @Override
    protected boolean isOpaqueHeader()
    {
        // The header is opaque when viewing someone from arguments and transparent on your own
        // profile.
        return getArguments() != null;
    }
}
