/*
 * Shows a pull-to-refresh list of events gathered from the networks of all stored accounts,
 * filtered by a check bar placed in the activity's toolbar. When the view is created, the checked
 * filter ids come from a cached bundle or from saved preferences, and then the list, the scroll
 * helper and the filter bar are wired up. onResume starts loadAccounts whenever reloadOnResume is
 * set. loadAccounts collects network ids, loadEvents queries one event source per id, and each
 * onEventsLoaded callback lowers pendingRequests and appends its events until the spinner stops.
 * Filter changes are saved and applied to the adapter, and the accept and decline actions remove
 * an event once the reply contains no "error".
 */
package com.cydeno.flipsi.ui.screen;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.EventSource;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Event;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;
import com.cydeno.flipsi.ui.adapters.EventListAdapter;
import com.cydeno.flipsi.ui.custom.FilterBarMultiCheck;
import com.cydeno.flipsi.ui.custom.TextFilterBarMultiCheck;
import com.cydeno.flipsi.ui.drawer.DrawerItem;
import com.cydeno.flipsi.ui.screen.profile.ProfileFragment;
import com.cydeno.flipsi.utils.BundleCache;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;

public class EventsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        EventSource.EventsCallback,
        EventListAdapter.OnActionListener,
        EventListAdapter.OnItemClickListener,
        KeyboardAwareScroller.PanelStateListener,
        FilterBarMultiCheck.OnMultiCheckedChangeListener {

    /**
     * Network ids of the most recently loaded accounts; each accounts callback clears and refills
     * this list before loadEvents walks it.
     */
    protected ArrayList<Integer> networkIds = new ArrayList<>();
    private TextFilterBarMultiCheck filterBar;
    private RecyclerView recyclerView;
    private EventListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Bottom offset last given to the refresh spinner; updateRefreshOffset repositions the spinner
     * only when the new value differs from it.
     */
    private int refreshOffset;
    private ArrayList<Integer> defaultFilterIds;
    private ArrayList<Integer> checkedIds;
    private LinearLayout emptyView;
    private KeyboardAwareScroller listHelper;
    /**
     * Number of event callbacks still expected: each source found adds 2 and each onEventsLoaded
     * subtracts 1, with the result clamped at 0.
     */
    private int pendingRequests;
    /**
     * Set when a view is created and after a manual refresh so that onResume loads again;
     * loadAccounts clears it as it starts.
     */
    private boolean reloadOnResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These ids are given to the filter bar as its options in setupFilterBar.
        defaultFilterIds = new ArrayList<>();
        defaultFilterIds.add(1);
        defaultFilterIds.add(3);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events, container, false);
        findViews(view);

        updateDrawer();

        // A bundle stored by onSaveInstanceState under the simple class name takes priority;
        // without one, the filter that onCheckedIdsChanged saved to preferences is used.
        Bundle bs = BundleCache.takeBundle(getClass().getSimpleName());
        if (bs != null) {
            checkedIds = bs.getIntegerArrayList(KEY_CHECKED_IDS);
        } else {
            checkedIds = AppPrefs.loadFilter(EventsFragment.class.getName(), getActivity().getApplicationContext());
        }
        // Every new view loads accounts on its next onResume.
        reloadOnResume = true;
        setupListHelper();
        setupFilterBar();
        return view;
    }

    private void findViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        emptyView = (LinearLayout) view.findViewById(R.id.llEmptyText);
    }

    protected void updateDrawer() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new EventListAdapter(getActivity());
        adapter.setOnItemClickListener(this);
        adapter.setOnActionListener(this);
        // A null or empty selection leaves the adapter's own filter in place here, while
        // updateList passes checkedIds to the adapter every time events arrive.
        if (checkedIds != null && checkedIds.size() > 0) {
            adapter.setFilterTypes(checkedIds);
        }

        recyclerView.setAdapter(adapter);
    }

    private void setupListHelper() {
        listHelper = new KeyboardAwareScroller(getActivity());
        listHelper.setRecyclerView(recyclerView);
        listHelper.setToolbar(getToolbar());
        listHelper.setExcludedCount(2);
        listHelper.setStateListener(this);
    }

    protected void setupFilterBar() {
        // The bar is built once per view and replaces everything in the toolbar container.
        // onDestroyView nulls it, so the next view builds a fresh bar.
        if (filterBar == null) {
            filterBar = new TextFilterBarMultiCheck(getActivity());
            filterBar.setBackgroundColor(getResources().getColor(R.color.myPrimaryColor));
            filterBar.setBackgroundResourceName("fb_market");
            filterBar.setIdList(defaultFilterIds);
            ArrayList<String> list = new ArrayList<>();
            list.add(getString(R.string.birthdays));
            list.add(getString(R.string.requests));
            filterBar.setNameList(list);

            int height = getActivity().getResources().getDimensionPixelSize(R.dimen.filter_bar_height);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
            LinearLayout llToolbarContent = (LinearLayout) getActivity().findViewById(R.id.toolbar_content);
            llToolbarContent.removeAllViews();
            llToolbarContent.addView(filterBar, p);
        }
        // Runs on every call, so the checked ids and the listener are also refreshed on a bar that
        // already exists.
        filterBar.setCheckedIds(checkedIds);
        filterBar.setVisibilityButtonGroup(View.VISIBLE);
        filterBar.setOnMultiCheckedChangeListener(this);

        updateRefreshOffset();
    }

    protected void updateRefreshOffset() {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.myAccentColor);

        // Example: a 56px toolbar and a 48px filter bar give 104px of top padding, which keeps the
        // first row below both; with a 40px circle the spinner moves between 64 and 144.
        int toolbarHeight = KeyboardAwareScroller.measureHeight(getToolbar());
        int bottomHeight = KeyboardAwareScroller.measureHeight(filterBar);
        int paddingTop = toolbarHeight + bottomHeight;

        recyclerView.setPadding(0, paddingTop, 0, 0);
        int start = paddingTop - refreshLayout.getProgressCircleDiameter();
        int end = paddingTop + refreshLayout.getProgressCircleDiameter();
        refreshLayout.setDistanceToTriggerSync((int) DisplayUtils.dpToPx(84f, getActivity()));
        // Refreshing is stopped and then restored around setProgressViewOffset, so a spinner that
        // is already running shows up at the new offset.
        if (end != refreshOffset) {
            boolean isRefreshing = refreshLayout.isRefreshing();
            refreshLayout.setRefreshing(false);
            refreshOffset = end;
            refreshLayout.setProgressViewOffset(false, start, refreshOffset);
            refreshLayout.setRefreshing(isRefreshing);
        }
    }

    /**
     * Clearing reloadOnResume first keeps onResume from starting a second load; onRefresh sets it
     * again afterwards.
     */
    private void loadAccounts() {
        reloadOnResume = false;
        emptyView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);

        AccountStorage.getInstance(getActivity().getApplicationContext())
                .getAccountsAsync(true, new AccountStorage.AccountsCallback() {
                    @Override
                    public void onAccountsLoaded(ArrayList<Account> accounts) {
                        // The callback can arrive after the fragment has left its activity; in
                        // that case all view work is skipped.
                        if (getActivity() != null) {
                            networkIds.clear();

                            for (Account acc : accounts) {
                                networkIds.add(acc.getNetworkId());
                            }
                            // With no accounts, no source is queried, so the empty view is shown
                            // and the spinner is stopped here.
                            if (networkIds.size() > 0) {
                                loadEvents();
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                                adapter.clear();
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }
                });
    }

    private void loadEvents() {
        for (Integer id : networkIds) {
            EventSource es = EventSource.create(id, getActivity().getApplicationContext());
            // Networks for which create returns null add nothing to the count; if none yields a
            // source and no earlier callbacks are pending, the empty state is shown below.
            if (es != null) {
                // each source reports back twice
                pendingRequests += 2;
                // Asks for page 1 with 10 items; the results come back through onEventsLoaded.
                es.loadEvents(1, 10, this);
            }
        }

        if (pendingRequests == 0) {
            emptyView.setVisibility(View.VISIBLE);
            adapter.clear();
            refreshLayout.setRefreshing(false);
        }
    }


    protected void updateList(final ArrayList<Event> items) {

        // Events are appended to the ones already in the adapter, and the filter is applied again
        // so the new rows follow the checked ids. A null or empty response only re-evaluates the
        // empty view.
        if (items != null && items.size() != 0) {
            LogUtils.log("EventsFragment updateList1 " + items.size());
            adapter.addEvents(items);
            adapter.setFilterTypes(checkedIds);
            recyclerView.scrollToPosition(0);
            emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        } else {
            emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onEventsLoaded(final ArrayList<Event> response) {
        if (getActivity() != null) {
            // Example: two networks raise the count to 4, and the spinner stops only on the fourth
            // callback; clamping to 0 absorbs any extra callbacks.
            pendingRequests--;
            if (pendingRequests <= 0) {
                pendingRequests = 0;
                refreshLayout.setRefreshing(false);
                updateRefreshOffset();
            }
            updateList(response);
        }
    }

    @Override
    public void onCheckedIdsChanged(ArrayList<Integer> checkedIds) {

        // Copies into the existing list, which is the one saved with instance state.
        this.checkedIds.clear();
        this.checkedIds.addAll(checkedIds);

        // Saved under the class name, which onCreateView reads back when no cached bundle exists.
        AppPrefs.saveFilter(checkedIds, EventsFragment.class.getName(), getActivity().getApplicationContext());
        adapter.setFilterTypes(this.checkedIds);
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onRefresh() {
        loadAccounts();
        // Set after loadAccounts has cleared it, so coming back to this screen reloads the list.
        reloadOnResume = true;
    }

    private static final String KEY_CHECKED_IDS = "checkedIds";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(KEY_CHECKED_IDS, checkedIds);
        // The bundle is also kept in BundleCache under the simple class name for onCreateView to
        // pick up.
        BundleCache.storeBundle(getClass().getSimpleName(), outState);
    }

    @Override
    public void onDestroyView() {
        // Forces setupFilterBar to build and add a new bar for the next view.
        filterBar = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The helper stays detached while the fragment is paused and is attached again in
        // onResume.
        if (listHelper != null) {
            listHelper.detach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listHelper != null) {
            listHelper.attach();
        }
        if (reloadOnResume) {
            loadAccounts();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.events;
    }

    @Override
    protected boolean isOpaqueHeader() {
        return false;
    }

    @Override
    protected boolean hasFab() {
        return false;
    }

    @Override
    protected DrawerItem.DrawerItemType getDrawerSelection() {
        return DrawerItem.DrawerItemType.EVENTS;
    }

    @Override
    public void onDestroy() {
        if (listHelper != null) {
            listHelper.onDestroy();
        }
        LogUtils.log("EventsFragment onDestroy");

        super.onDestroy();


        // Watching after destroy lets LeakCanary report the fragment if it is still reachable
        // later.
        RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    @Override
    public void onItemClick(Event event, View v) {
        LogUtils.log("EventsFragment onEventClick " + event);
        // Added to the back stack so that Back returns to the event list from the user's profile.
        getFragmentManager().beginTransaction().replace(R.id.container, ProfileFragment.newInstance(event.getUser()), "ProfileFragment").addToBackStack(null).commit();
    }

    @Override
    public void onAction(final Event event, EventListAdapter.EventAction action, final View v) {
        LogUtils.log("EventsFragment onEventAction " + action);
        // The button stays disabled until the callback turns it back on, which prevents repeated
        // taps on the same event.
        v.setEnabled(false);
        UserSource source = UserSource.create(event.getNetworkId(), getActivity().getApplicationContext());
        UserSource.StringCallback cb = new UserSource.StringCallback() {
            @Override
            public void onResult(String response) {
                LogUtils.log("EventsFragment onEventAction result " + response);
                v.setEnabled(true);
                // A reply containing "error" anywhere keeps the event in the list; any other reply
                // removes it.
                if (!response.contains("error")) {
                    adapter.removeEvent(event);
                }
            }
        };
        // ACCEPT resolves the user with a null key, and DECLINE calls resolveUser; both share the
        // callback above.
        switch (action) {
            case ACCEPT:
                source.resolveUserWithKey(event.getUser().getUid(), null, cb);
                break;
            case DECLINE:
                source.resolveUser(event.getUser().getUid(), cb);
                break;
        }

    }

    @Override
    public void onStateChanged(boolean showPanel) {
        // Pull-to-refresh is turned off while the helper reports that the panel is shown.
        refreshLayout.setEnabled(!showPanel);
    }
}
