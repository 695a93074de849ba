/*
 * Shows the user's friends from their linked network accounts in a list with sticky headers,
 * pull-to-refresh, a search box and a multi-check filter bar of network ids. loadFriends reads the
 * stored accounts to build networkIds, drops checked ids that are no longer present, rebuilds the
 * filter bar and shows cached friends at once. Unless it is asked for cache only, it then starts
 * one fetch per account, and each finished fetch reloads the list from cache. pendingRequests
 * counts outstanding cache reads and fetches and keeps the refresh spinner on until it drops to
 * zero. Network ids, checked ids and scroll position are written to BundleCache on save and taken
 * back in onCreateView.
 */
package com.cydeno.flipsi.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.FriendsRequest;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;
import com.cydeno.flipsi.ui.adapters.FriendsListAdapter;
import com.cydeno.flipsi.ui.custom.FilterBarMultiCheck;
import com.cydeno.flipsi.ui.drawer.DrawerItem;
import com.cydeno.flipsi.ui.screen.profile.ProfileFragment;
import com.cydeno.flipsi.utils.AppUtils;
import com.cydeno.flipsi.utils.BundleCache;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.ErrorFormatter;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.squareup.leakcanary.RefWatcher;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FriendsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, FriendsListAdapter.OnItemClickListener, FriendsListAdapter.OnShareClickListener, FilterBarMultiCheck.OnMultiCheckedChangeListener {

    /**
     * Passed to the adapter constructor in createAdapter only, so changing it later does not
     * affect an adapter that already exists.
     */
    protected boolean forceReload = false;
    protected FriendsListAdapter adapter;
    protected KeyboardAwareScroller scrollHelper;
    protected RecyclerView recyclerView;
    /**
     * Ids of the networks to show: the stored accounts that pass filteredNetworkIds, plus 13 when
     * allowed. This full set is loaded whenever nothing is checked.
     */
    protected ArrayList<Integer> networkIds = new ArrayList<>();
    /**
     * Ids ticked in the filter bar; empty means every id in networkIds. loadFriends trims it to a
     * subset of networkIds.
     */
    protected ArrayList<Integer> checkedIds = new ArrayList<>();
    protected FilterBarMultiCheck filterBar;
    /**
     * When non-null, only accounts whose network id it contains are listed or fetched; null lets
     * every account through.
     */
    protected ArrayList<Integer> filteredNetworkIds;
    /**
     * Raised by each cache read and each account fetch and lowered in their callbacks; the spinner
     * is stopped once it reaches zero or below, and it is then reset to 0.
     */
    protected int pendingRequests;
    /**
     * Last end position given to the spinner, so updateRefreshOffset only reconfigures the spinner
     * when that position changes.
     */
    protected int progressOffset;
    /**
     * True after a fresh creation with no cached bundle; while true, onResume asks for a full
     * network load instead of a cache-only one.
     */
    protected boolean initialLoad;
    protected LinearLayout emptyLayout;
    protected SwipeRefreshLayout refreshLayout;
    private View shareView;
    /**
     * First visible row to restore after the next list update; -1 means none, and showUsers then
     * scrolls to the top.
     */
    private int savedListPosition = -1;

    public FriendsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);

        bindViews(view);
        updateDrawer();
        updateRefreshOffset();

        // The bundle exists only if onSaveInstanceState stored one under this class's simple name;
        // taking it means a later creation starts fresh unless state is stored again.
        Bundle savedBundle = BundleCache.takeBundle(getClass().getSimpleName());
        if (savedBundle != null) {
            networkIds = savedBundle.getIntegerArrayList("networkList");
            checkedIds = savedBundle.getIntegerArrayList("checkedIds");
            savedListPosition = savedBundle.getInt("savedListPosition");
            emptyLayout.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        } else {
            // With no cached bundle, the filter last persisted by onCheckedIdsChanged is read back
            // under the same class-name key.
            checkedIds = AppPrefs.loadFilter(FriendsFragment.class.getName(), getActivity().getApplicationContext());
            initialLoad = true;
        }

        // Runs after bindViews, because the helper needs the recycler view as well as the toolbar
        // and fab from the base fragment.
        setupScrollHelper();

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(AppUtils.createShareIntent(getActivity().getApplicationContext()));
            }
        });

        return view;
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        emptyLayout = (LinearLayout) view.findViewById(R.id.llEmptyText);
        shareView = view.findViewById(R.id.tvShareText);
    }

    /**
     * Sets up a vertical list with a fresh adapter and a sticky-header decoration. The observer
     * invalidates the decoration's cached headers whenever the data set changes, so section
     * headers are rebuilt for the new rows.
     */
    protected void updateDrawer() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headersDecor);

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Wires this fragment in as the row-click and share-click listener; subclasses can override it
     * to return a differently configured adapter.
     */
    protected FriendsListAdapter createAdapter() {
        FriendsListAdapter adapter = new FriendsListAdapter(getActivity(), forceReload, true, true);
        adapter.setOnItemClickListener(this);
        adapter.setOnShareClickListener(this);
        return adapter;
    }

    private void setupScrollHelper() {
        scrollHelper = new KeyboardAwareScroller(getActivity());
        scrollHelper.setRecyclerView(recyclerView);
        scrollHelper.setToolbar(getToolbar());
        scrollHelper.setFab(getFab());
        scrollHelper.setExcludedCount(2);
    }

    /**
     * Builds the bar once per view, because onDestroyView clears filterBar, and puts it into the
     * activity's toolbar_content, replacing whatever was there. Each call then refreshes its ids
     * and checked state.
     */
    protected void setupFilterBar() {
        if (filterBar == null) {
            filterBar = new FilterBarMultiCheck(getActivity());
            filterBar.setBackgroundColor(getResources().getColor(R.color.myPrimaryColor));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.toolbar_content);
            layout.removeAllViews();
            layout.addView(filterBar, layoutParams);
        }

        filterBar.setIdList(networkIds);
        filterBar.setCheckedIds(checkedIds);
        filterBar.setVisibilityButtonGroup(View.VISIBLE);

        // With zero or one network there is nothing to choose from, so the buttons are hidden and
        // the bar gets zero height. Both branches recompute the list padding, since that padding
        // depends on the bar's height.
        if (networkIds.size() <= 1) {
            filterBar.setVisibilityButtonGroup(View.GONE);
            filterBar.getLayoutParams().height = 0;
            updateRefreshOffset();
        } else {
            filterBar.getLayoutParams().height = getActivity().getResources().getDimensionPixelSize(R.dimen.filter_bar_height);
            filterBar.setOnMultiCheckedChangeListener(this);
            updateRefreshOffset();
        }
    }

    /**
     * Copies the bar's list into the field instead of keeping the bar's reference, persists the
     * new selection, and reloads from cache with the checked ids, or with all networks when none
     * is checked.
     */
    @Override
    public void onCheckedIdsChanged(ArrayList<Integer> checkedIds) {
        this.checkedIds.clear();
        this.checkedIds.addAll(checkedIds);

        AppPrefs.saveFilter(checkedIds, FriendsFragment.class.getName(), getActivity().getApplicationContext());

        if (this.checkedIds.size() > 0) {
            loadFromCache(this.checkedIds);
        } else {
            loadFromCache(networkIds);
        }
    }

    /**
     * Pads the list top by the toolbar height plus the filter bar height, so the first row starts
     * below the header. The spinner travels from one circle diameter above that line to one below
     * it; for example, an offset of 200 and a diameter of 40 give from 160 and to 240.
     */
    protected void updateRefreshOffset() {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.myAccentColor);

        int toolbarHeight = KeyboardAwareScroller.measureHeight((View) getToolbar());
        int filterBarHeight = KeyboardAwareScroller.measureHeight(filterBar);
        int offset = toolbarHeight + filterBarHeight;
        recyclerView.setPadding(0, offset, 0, 0);

        int from = offset - refreshLayout.getProgressCircleDiameter();
        int to = offset + refreshLayout.getProgressCircleDiameter();
        // The pull distance that triggers a refresh is 84 dp converted to pixels for this screen.
        refreshLayout.setDistanceToTriggerSync((int) DisplayUtils.dpToPx(84.0F, getActivity()));
        // The current refreshing state is saved, cleared while the new offset is applied, and then
        // restored.
        if (to != progressOffset) {
            boolean isRefreshing = refreshLayout.isRefreshing();
            refreshLayout.setRefreshing(false);
            progressOffset = to;
            refreshLayout.setProgressViewOffset(false, from, progressOffset);
            refreshLayout.setRefreshing(isRefreshing);
        }
    }

    /**
     * With cacheOnly true, it only rebuilds the id lists and filter bar and shows cached friends,
     * with no network fetch. The accounts arrive asynchronously, so the callback does nothing once
     * the fragment is detached from its activity.
     */
    protected void loadFriends(final boolean cacheOnly) {
        emptyLayout.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);

        final FlipsiWebSManager webs = FlipsiWebSManager.getInstance(getActivity().getApplicationContext());

        AccountStorage.getInstance(getActivity().getApplicationContext()).getAccountsAsync(true, new AccountStorage.AccountsCallback() {
            @Override
            public void onAccountsLoaded(ArrayList<Account> accounts) {
                if (getActivity() != null) {
                    networkIds.clear();
                    for (Account account : accounts) {
                        int id = account.getNetworkId();

                        // Accounts whose network is outside filteredNetworkIds are skipped before
                        // their ids are collected.
                        if (filteredNetworkIds != null && !filteredNetworkIds.contains(id)) continue;

                        networkIds.add(id);
                    }

                    // network 13 is always listed unless the network filter excludes it
                    if (filteredNetworkIds == null || filteredNetworkIds.contains(13)) {
                        if (!networkIds.contains(13)) {
                            networkIds.add(13);
                        }
                    }

                    // Drops checked ids whose network is gone; for example, checked [3, 8] with
                    // networkIds [3, 13] leaves checked [3].
                    if (networkIds.size() > 0) {
                        Iterator<Integer> iterator = checkedIds.iterator();
                        while (iterator.hasNext()) {
                            Integer id = iterator.next();
                            if (!networkIds.contains(id)) {
                                iterator.remove();
                            }
                        }

                        setupFilterBar();

                        if (checkedIds.size() > 0) {
                            loadFromCache(checkedIds);
                        } else {
                            loadFromCache(networkIds);
                        }

                        if (!cacheOnly) {
                            // Fetches are started only for accounts known to the connected
                            // service, using the same filteredNetworkIds rule as above.
                            if (webs.isServiceConnected()) {
                                for (Account account : webs.getAccounts()) {
                                    if (filteredNetworkIds != null && !filteredNetworkIds.contains(account.getNetworkId()))
                                        continue;

                                    loadAccountFriends(account);
                                }
                            }

                            // A bare Account for network 13 is fetched on every non-cache-only
                            // load, in addition to the service accounts, and outside the
                            // filteredNetworkIds check.
                            Account account = new Account(13);
                            loadAccountFriends(account);
                        }

                        initialLoad = false;
                    } else {
                        adapter.clear();
                        refreshLayout.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Counts one pending request and picks the loading path by network id. A successful load
     * lowers the count but then calls loadFromCache, which raises it again, so the spinner stays
     * on until that cache read completes.
     */
    protected void loadAccountFriends(Account account) {
        if (getActivity() != null) {
            pendingRequests++;

            refreshLayout.setRefreshing(true);

            FlipsiWebSManager webs = FlipsiWebSManager.getInstance(getActivity());
            final int networkId = account.getNetworkId();

            // networks 3 and 8 load friends through the web service, 0 and 13 through the local user source
            if (networkId == 3 || networkId == 8) {
                LogUtils.log("FriendsFragment getFriends netId=" + networkId);
                // The request is registered under the key friends_ followed by the account id.
                webs.execute(new FriendsRequest(account), "friends_" + account.getAccId(), 1000 * 60, new RequestCallback() {
                    @Override
                    public void onRequestSuccess(Object object) {
                        onFriendsLoaded((FriendsResult) object);
                    }

                    @Override
                    public void onRequestFailure(ServiceException spiceError) {
                        LogUtils.log("FriendsFragment getFriends onRequestFailure netId=" + networkId);

                        if (getActivity() != null) {
                            pendingRequests--;

                            if (pendingRequests <= 0) {
                                refreshLayout.setRefreshing(false);
                                pendingRequests = 0;
                            }

                            // The error suffix is built from the network id, the value 5 and the
                            // failure message, and is appended to the connection-error toast.
                            String errorExt = ErrorFormatter.errorCodeFromMessage(networkId, 5, spiceError.getLocalizedMessage());
                            Toast.makeText(getActivity(), getString(R.string.connection_error) + errorExt, Toast.LENGTH_LONG).show();
                        }
                    }

                    public void onFriendsLoaded(FriendsResult result) {
                        LogUtils.log("FriendsFragment getFriends onRequestSuccess netId=" + networkId);

                        pendingRequests--;

                        if (checkedIds.size() > 0) {
                            loadFromCache(checkedIds);
                        } else {
                            loadFromCache(networkIds);
                        }
                    }
                });
            } else if (networkId == 0 || networkId == 13) {
                UserSource us = UserSource.create(networkId, getActivity().getApplicationContext());
                us.loadOnlineUsers(new UserSource.UserListCallback() {
                    @Override
                    public void onUsersLoaded(List<User> users) {
                        LogUtils.log("FriendsFragment onCompleteLoadContacts netId=" + networkId);

                        pendingRequests--;

                        if (checkedIds.size() > 0) {
                            loadFromCache(checkedIds);
                        } else {
                            loadFromCache(networkIds);
                        }
                    }
                });
            }
        }
    }

    /**
     * The parameter shadows the checkedIds field and holds whichever ids are to be shown. The
     * callback copies the cached users, records the first visible row so the refreshed list keeps
     * its place, and on the first run triggers a full load whether or not the cache had data. It
     * then lowers the pending count; when nothing is pending, it stops the spinner and shows the
     * empty view if the adapter has no rows.
     */
    protected void loadFromCache(ArrayList<Integer> checkedIds) {
        if (getActivity() != null) {
            pendingRequests++;

            refreshLayout.setRefreshing(true);

            FlipsiWebSManager webs = FlipsiWebSManager.getInstance(getActivity());
            webs.getFriendsFromCache(checkedIds, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    if (getActivity() != null) {
                        LogUtils.log("FriendsFragment getFriendsFromCache");

                        if (message != null && message.obj != null) {
                            // A new list is made so the adapter does not share the list carried by
                            // the message.
                            ArrayList<User> users = new ArrayList<>((List<User>) message.obj);
                            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                            savedListPosition = llm.findFirstVisibleItemPosition();
                            showUsers(users);

                            if (initialLoad) {
                                initialLoad = false;
                                refreshLayout.setRefreshing(true);
                                loadFriends(false);
                            }
                        } else {
                            if (initialLoad) {
                                initialLoad = false;
                                refreshLayout.setRefreshing(true);
                                loadFriends(false);
                            }
                        }

                        pendingRequests--;

                        if (pendingRequests <= 0) {
                            refreshLayout.setRefreshing(false);
                            pendingRequests = 0;

                            emptyLayout.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                        }
                    }

                    // Returning false leaves the message unconsumed, so the Handler's own
                    // handleMessage may still process it.
                    return false;
                }
            });
        }
    }

    /**
     * A null list only reveals the empty view and keeps the current rows; otherwise rows are
     * replaced, the saved position (or row 0) is restored and the position is cleared.
     */
    protected void showUsers(ArrayList<User> users) {
        if (users == null) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            adapter.updateList(users);
            recyclerView.getLayoutManager().scrollToPosition(savedListPosition != -1 ? savedListPosition : 0);
            savedListPosition = -1;
            emptyLayout.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Narrows the rows through the adapter's Filter using the search text and jumps back to the
     * first row.
     */
    public void filterFriends(String query) {
        adapter.getFilter().filter(query);
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The activity's inflater is used rather than the one passed in; any items the base
        // fragment adds are inflated after this menu.
        MenuInflater menuInflater = getActivity().getMenuInflater();
        inflateMenu(menu, menuInflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.friends_menu, menu);
        setupSearch(menu);
    }

    /**
     * Each text change filters the list live. Submit returns false so the SearchView keeps its
     * default handling.
     */
    protected void setupSearch(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = null;
        if (item != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(item);
        }
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    filterFriends(newText);
                    return false;
                }
            });
        }
    }

    /**
     * Besides filling outState, it stores the same bundle in BundleCache, because onCreateView
     * restores its state from BundleCache, not from savedInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putIntegerArrayList("networkList", networkIds);
        outState.putIntegerArrayList("checkedIds", checkedIds);
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        savedListPosition = llm.findFirstVisibleItemPosition();
        outState.putInt("savedListPosition", savedListPosition);
        BundleCache.storeBundle(getClass().getSimpleName(), outState);
    }

    /**
     * Support users open a chat and everyone else opens a profile. The screen replaces this
     * fragment and goes on the back stack, so Back returns here.
     */
    @Override
    public void onItemClick(User user, View sharedImage) {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container,
                        user.isSupport() ? ChatFragment.newInstance(user) : ProfileFragment.newInstance(user),
                        user.isSupport() ? "ChatFragment" : "ProfileFragment")
                .addToBackStack(null)
                .commit();

        // Called by hand so BundleCache holds the filter and scroll position for when this view is
        // rebuilt after returning from the back stack.
        onSaveInstanceState(new Bundle());
    }

    @Override
    public void onShareClick(User user, View view) {
        FlurryAgent.logEvent("OnShareClick");
        Intent sendIntent = AppUtils.createSmsIntent(user.getPhone(), getActivity());
        // The SMS intent is started only if some activity can handle it; starting it without a
        // handler would throw ActivityNotFoundException.
        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(sendIntent);
        }
    }

    @Override
    public void onRefresh() {
        LogUtils.log("FriendsFragment onRefresh ");
        loadFriends(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scrollHelper != null) scrollHelper.detach();
    }

    @Override
    public void onResume() {
        super.onResume();

        FlurryAgent.logEvent("FriendsFragment show", true);
        LogUtils.log("FriendsFragment onResume");

        if (scrollHelper != null) scrollHelper.attach();

        // A fresh creation does a full network load here; every later resume only refreshes from
        // cache.
        loadFriends(!initialLoad);
    }

    @Override
    protected int getTitleResId() {
        return R.string.friends;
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
    protected DrawerItem.DrawerItemType getDrawerSelection() {
        return DrawerItem.DrawerItemType.FRIENDS;
    }

    @Override
    public void onDestroyView() {
        // Clearing the bar makes the next setupFilterBar build a new bar into the toolbar instead
        // of reusing one attached to the old view.
        filterBar = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (scrollHelper != null) scrollHelper.onDestroy();

        LogUtils.log("FriendsFragment onDestroy");
        super.onDestroy();
        // The leak watcher, when present, is told to expect this fragment to be garbage-collected
        // after destruction.
        RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null) refWatcher.watch(this);
    }
}
