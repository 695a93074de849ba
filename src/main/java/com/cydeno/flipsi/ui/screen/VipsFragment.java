/*
 * Lists VIP users for network 0, the only id getSupportedNetworkIds returns. A network page load
 * asks FlipsApi for the VIP ids. It saves them as Vip records on a background thread and asks
 * UserSource to load those users, which reports back through onUsersLoaded. A cached page load
 * reads the saved VIP users on an AsyncTask and hands them to onCacheResult, and onItemsLoaded
 * copies any non-null list into the adapter. Tapping a user replaces the container with that
 * user's VIP profile and adds the change to the back stack.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.objects.Vip;
import com.cydeno.flipsi.ui.adapters.FriendsListAdapter;
import com.cydeno.flipsi.ui.drawer.DrawerItem.DrawerItemType;
import com.cydeno.flipsi.ui.screen.profile.VipProfileFragment;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class VipsFragment extends BaseListFragment
        implements UserSource.UserListCallback, FriendsListAdapter.OnItemClickListener {

    /**
     * Prefix for this class's log lines.
     */
    private static final String TAG = VipsFragment.class.getSimpleName();

    private FriendsListAdapter adapter;

    @Override
    protected int getTitleResId() {
        return R.string.vip;
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.empty_list;
    }

    @Override
    protected boolean hasFab() {
        return false;
    }

    @Override
    protected boolean isOpaqueHeader() {
        return false;
    }

    @Override
    protected int getBackgroundColor() {
        return 0;
    }

    @Override
    protected DrawerItemType getDrawerSelection() {
        return DrawerItemType.VIPS;
    }

    @Override
    protected LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    /**
     * The adapter is kept in a field because onItemsLoaded, getLoadedItemCount and showEmptyState
     * all use it. Item clicks come back to this fragment.
     */
    @Override
    protected RecyclerView.Adapter createAdapter() {
        adapter = new FriendsListAdapter(getActivity(), false, false);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    /**
     * Only network 0. loadCachedPage reads the first entry of the ids it receives, so that list
     * must not be empty.
     */
    @Override
    protected ArrayList<Integer> getSupportedNetworkIds() {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(0);
        return list;
    }

    @Override
    protected void onItemsLoaded(ArrayList<?> result) {
        // A null result leaves the current list untouched. Otherwise the adapter receives a copy
        // of the list.
        if (result != null) {
            ArrayList<User> array = new ArrayList<>((ArrayList<User>) result);
            adapter.updateList(array);
        }
    }

    /**
     * Ignored, because loadAccountPage always fetches the whole VIP list regardless of the request
     * id.
     */
    @Override
    protected void setHasMore(boolean hasMore) {
    }

    @Override
    protected int getLoadedItemCount() {
        return adapter.getItemCount();
    }

    @Override
    protected void showEmptyState() {
        adapter.clear();
    }

    @Override
    protected void loadAccountPage(long requestId, Account account) {
        // The request id is not used, so every page load repeats the same full fetch.
        fetchVipIds(account);
    }

    private void fetchVipIds(final Account account) {
        FlipsApi.getInstance(getActivity().getApplicationContext())
                .getVips(0, new FlipsApi.ResponseCallback() {
                    @Override
                    public void onResponse(String result) {
                        LogUtils.log(TAG + " getVipsIds onResult " + result);

                        // A body that is not a JSON object makes parsing throw inside this
                        // callback.
                        JsonObject profObj = new JsonParser().parse(result).getAsJsonObject();

                        // The list is processed only when get("code").getAsInt() is 0. Otherwise nothing
                        // further happens.
                        if (profObj.get("code").getAsInt() == 0) {
                            JsonArray networksArr = profObj.getAsJsonArray("vips");

                            final ArrayList<String> vipIds = new ArrayList<>();
                            final ArrayList<Vip> vips = new ArrayList<>();
                            String networkId;
                            // Each entry's "id" string goes into vipIds for the user lookup and
                            // into a new Vip record for saving, in response order.
                            for (JsonElement el : networksArr) {
                                JsonObject obj = el.getAsJsonObject();
                                networkId = obj.get("id").getAsString();
                                vipIds.add(networkId);
                                vips.add(new Vip(networkId, 0));
                            }
                            // The response can arrive after the fragment has detached. The
                            // application context is captured here so the thread below does not
                            // need the activity.
                            if (getActivity() == null) {
                                return;
                            }
                            final Context appContext = getActivity().getApplicationContext();
                            // The records are saved under key 0 on a plain thread, and the user
                            // lookup below starts without waiting for the save.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SparseArray<ArrayList<Vip>> networkVips = new SparseArray<>();
                                    networkVips.append(0, vips);
                                    FlipsiWebSManager.getInstance(appContext)
                                            .saveVips(networkVips);
                                }
                            }).start();
                            // Results come back through onUsersLoaded on this fragment.
                            UserSource.create(0, appContext)
                                    .loadUsersByIds(vipIds, false, VipsFragment.this);
                        }

                    }
                });
    }

    /**
     * requestId is ignored. The result is always reported with id 0L and hasMore false.
     */
    @Override
    protected void loadCachedPage(long requestId, final ArrayList<Integer> networkIds) {
        // load vip users in the background
        AsyncTask<Void, Void, ArrayList<User>> task = new AsyncTask<Void, Void, ArrayList<User>>() {
            @Override
            protected ArrayList<User> doInBackground(Void... params) {
                return loadUsersInBackground(params);
            }

            @Override
            protected void onPostExecute(ArrayList<User> result) {
                deliverUsers(result);
            }

            protected ArrayList<User> loadUsersInBackground(Void... params) {
                // Runs on the background thread. A detached fragment yields null, which
                // onCacheResult then receives.
                final Activity activity = getActivity();
                if (activity == null) {
                    return null;
                }

                return FlipsiWebSManager.getInstance(activity.getApplicationContext())
                        .getVipUsers(networkIds.get(0));
            }

            protected void deliverUsers(ArrayList<User> result) {
                onCacheResult(result, 0L, false);
            }
        };

        task.execute();
    }

    @Override
    public void onItemClick(User profile, View v) {
        getFragmentManager().beginTransaction()
                .replace(R.id.container,
                        VipProfileFragment.forUser(profile), "VipProfileFragment")
                .addToBackStack(null).commit();
        // Runs the save-state logic right after the commit, writing into a new Bundle that nothing
        // here keeps.
        onSaveInstanceState(new Bundle());
    }

    /**
     * The loaded users are not read here. Only onNetworkResult(0L) is signalled, the same 0L id
     * used for cached results.
     */
    @Override
    public void onUsersLoaded(List<User> networkIds) {
        onNetworkResult(0L);
    }

}
