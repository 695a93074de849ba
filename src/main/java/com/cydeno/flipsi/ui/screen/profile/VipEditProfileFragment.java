/*
 * Variant of the profile editor that uses a ProfileInfoAdapter list and, once the account has
 * loaded, fetches the profile from the server to replace the locally passed user. Before the
 * fetched user is shown, it is given the uid, network id and friend status of the argument user.
 */
package com.cydeno.flipsi.ui.screen.profile;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cydeno.flipsi.network.adapters.VipProfileResultAdapter;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.results.VipProfileResult;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.adapters.ProfileInfoAdapter;

public class VipEditProfileFragment extends EditProfileFragment {


    /**
     * Uses the same "user" argument key that the base onCreateView reads.
     */
    public static VipEditProfileFragment newVipInstance(User user) {
        VipEditProfileFragment fragment = new VipEditProfileFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    public VipEditProfileFragment() {

    }

    @Override
    protected void updateDrawer() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new ProfileInfoAdapter();

        recyclerView.setAdapter(adapter);

        adapter.setCallback(this);

    }

    @Override
    protected void loadProfile(final String uid, final int networkId) {
        FlipsApi.getInstance(getActivity().getApplicationContext()).getProfileById(null, true, new FlipsApi.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                if (getActivity() != null && response != null) {
                    Gson gson = new GsonBuilder().registerTypeAdapter(VipProfileResult.class, new VipProfileResultAdapter()).create();
                    VipProfileResult profileResult = gson.fromJson(response, VipProfileResult.class);
                    if (profileResult.getCode() == 0) {
                        User user = profileResult.getVipProfile().getUser();
                        user.setUid(uid);
                        user.setNetworkId(networkId);
                        user.setFriendStatus(VipEditProfileFragment.this.user.getFriendStatus());
                        showUser(user);
                    } else {
                        // error messages are string resources offset by the result code
                        Toast.makeText(getActivity(), getString(profileResult.getCode() + 2131296403), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
}
