/*
 * Shows the combined list of conversations from every connected account in a pull-to-refresh list.
 * It also has a per-network filter bar, loads more rows as the user scrolls, and opens the chat,
 * profile, new-message and archive screens. Rows on screen always come from FlipsiWebSManager's
 * dialog cache through loadDialogsFromCache; server and SMS loads (loadDialogsFromNetwork,
 * loadDialogsFromSms) end by re-reading that cache rather than showing their own results.
 * reloadDialogs drives each refresh: it loads accounts, rebuilds networkIds, prunes checkedIds,
 * shows cached rows and, unless told to stay on the cache, fetches fresh data per account. The
 * shared loadingCount tracks loads still running so the spinner stops only after the last one, and
 * list state goes into BundleCache on navigation so onCreateView can restore it.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionInflater;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.DialogSource;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.listener.DialogsCallback;
import com.cydeno.flipsi.listener.EndlessScrollListener;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.DialogsRequest;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;
import com.cydeno.flipsi.ui.adapters.DialogsAdapter;
import com.cydeno.flipsi.ui.custom.FilterBarMultiCheck;
import com.cydeno.flipsi.ui.drawer.DrawerItem;
import com.cydeno.flipsi.ui.dialog.YesNoDialog;
import com.cydeno.flipsi.ui.screen.profile.ProfileFragment;
import com.cydeno.flipsi.utils.AppUtils;
import com.cydeno.flipsi.utils.BundleCache;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.ErrorFormatter;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own pull-to-refresh listener, row-action listener for DialogsAdapter and panel-state
 * listener for KeyboardAwareScroller, so those components call back into the methods below.
 */
public class MessagesFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        DialogsAdapter.DialogActionListener,
        KeyboardAwareScroller.PanelStateListener {

    private RecyclerView recyclerView;
    protected DialogsAdapter adapter;

    /**
     * Distinct network ids of the loaded accounts, rebuilt by reloadDialogs; the filter bar is
     * shown only when it holds more than one id.
     */
    protected ArrayList<Integer> networkIds = new ArrayList<>();
    /**
     * Network ids the user selected in the filter bar, persisted through AppPrefs; an empty list
     * means no filter, and loads then use networkIds instead.
     */
    protected ArrayList<Integer> checkedIds = new ArrayList<>();
    private FilterBarMultiCheck filterBar;
    protected TextView emptyText;
    private KeyboardAwareScroller toolbarHelper;
    /**
     * True until the first cache read on a fresh view has triggered a server reload; onResume
     * passes its inverse to reloadDialogs.
     */
    protected boolean isFirstLoad;
    private BroadcastReceiver broadcastReceiver;
    protected SwipeRefreshLayout swipeRefresh;
    /**
     * Set in onResume and cleared in onPause; reloadDialogs builds the filter bar only while it is
     * true.
     */
    private boolean isResumed;
    /**
     * Last end offset given to the refresh indicator; updatePadding returns early when the newly
     * computed value equals it.
     */
    private int progressOffset;
    /**
     * List position to restore once the next page is shown; -1 means nothing to restore, and it
     * also allows the scroll-to-top on an offset-0 cache load.
     */
    private int savedListPosition = -1;
    private EndlessScrollListener scrollListener;
    /**
     * Start offset of the latest cache load; reloadDialogs reuses it so a refresh reloads from the
     * same place, and onRefresh resets it to 0.
     */
    private long offset;
    /**
     * Number of cache, server and SMS loads still running; each start adds one and each finish
     * removes one, and the spinner stops at zero, where the count is clamped.
     */
    private int loadingCount;
    /**
     * Whether the cache reported more pages for the full selection; it drives the footer and the
     * scroll listener's loading flag and is saved with the state.
     */
    private boolean hasMore;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The instance is not kept across recreation; state travels through onSaveInstanceState
        // and BundleCache instead.
        setRetainInstance(false);
        // Needed for onCreateOptionsMenu to be called, which adds the archive entry.
        setHasOptionsMenu(true);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        // Views must be bound first because setupRecyclerView, updatePadding and
        // setupToolbarHelper all use recyclerView and swipeRefresh.
        bindViews(view);
        stubSetup();

        // A bundle is present when onSaveInstanceState stored one under this class's simple name,
        // for example just before opening a chat, profile or archive screen.
        Bundle bundle = BundleCache.takeBundle(getClass().getSimpleName());
        if (bundle != null) {

            LogUtils.log("MessagesFragment onCreateView1");

            networkIds = bundle.getIntegerArrayList("networkList");
            checkedIds = bundle.getIntegerArrayList("checkedIds");
            hasMore = bundle.getBoolean("hasMore");
            offset = bundle.getLong("offset");
            savedListPosition = bundle.getInt("savedListPosition");
        } else {
            LogUtils.log("MessagesFragment  onCreateView2");
            // On a new instance offset and savedListPosition still hold their defaults, so the
            // flag becomes true and the first onResume fetches from the server; the bundle branch
            // leaves the flag unchanged.
            isFirstLoad = offset == 0 && savedListPosition == -1;
            // Starts from the filter saved by the filter bar listener.
            checkedIds = AppPrefs.loadFilter(MessagesFragment.class.getName(), getActivity().getApplicationContext());
        }

        setupRecyclerView();
        updatePadding();
        setupToolbarHelper();

        // Creates and registers the broadcast receiver; onDestroyView unregisters it, so each
        // registration is paired with the life of one view.
        updateDrawer();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the restorable list state to outState and copies the same bundle into
        // BundleCache, which onCreateView reads back; the navigation handlers call this method
        // directly with an empty Bundle for that reason.
        super.onSaveInstanceState(outState);

        outState.putIntegerArrayList("networkList", networkIds);
        outState.putIntegerArrayList("checkedIds", checkedIds);
        outState.putBoolean("hasMore", hasMore);
        outState.putLong("offset", offset);
        if (recyclerView != null) {
            // Records the first visible row so showDialogs can scroll back to it once the restored
            // page loads.
            savedListPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            outState.putInt("savedListPosition", savedListPosition);
            LogUtils.log("MessagesFragment  onSaveInstanceState savedListPosition=" + savedListPosition);
        }

        BundleCache.storeBundle(getClass().getSimpleName(), outState);
    }


    protected void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The page number from the listener is not used; loadMore works out the next offset from
        // the number of dialogs already in the adapter.
        scrollListener = new EndlessScrollListener(linearLayoutManager, EndlessScrollListener.Direction.DOWNWARD) {
            @Override
            public void onLoadMore(int page) {
                LogUtils.log(TAG + "  onLoadMore " + page);
                loadMore(page);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        adapter = new DialogsAdapter(getActivity());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected int getFabIcon() {
        return R.drawable.ic_fab_write;
    }

    @Override
    protected void onFabClick() {
        openNewMessage();
    }

    private void setupToolbarHelper() {
        toolbarHelper = new KeyboardAwareScroller(getActivity());
        toolbarHelper.setRecyclerView(recyclerView);
        toolbarHelper.setToolbar(getToolbar());
        toolbarHelper.setFab(getFab());
        toolbarHelper.setExcludedCount(2);
        toolbarHelper.setStateListener(this);
    }


    /**
     * Continues from the current dialog count, so 15 rows on screen give a cache load from offset
     * 15, using the checked networks if any are selected and all networks otherwise.
     */
    private void loadMore(int page) {
        LogUtils.log("MessagesFragment onLoadMore " + page);
        if (checkedIds.size() > 0) {
            loadDialogs(adapter.getDialogCount(), checkedIds);
        } else {
            loadDialogs(adapter.getDialogCount(), networkIds);
        }
    }

    protected void bindViews(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.messagesList);
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        emptyText = (TextView) root.findViewById(R.id.tvEmptyText);
    }

    private void stubSetup() {

    }

    /**
     * Builds the receiver for local broadcasts and registers it; the actions it handles are the
     * ones added in registerBroadcastReceiver.
     */
    protected void updateDrawer() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("new_message")) {
                    LogUtils.log("MessagesFragment onReceive ACTION_NEW_MESSAGE");
                    Message msg = intent.getParcelableExtra("message");
                    // Messages with dialog id "0" cause no reload; any other dialog id refreshes
                    // the list from the cache only.
                    if (!msg.getDialogId().equals("0")) {
                        reloadDialogs(true);
                    }
                } else if (intent.getAction().equals("read_message")) {

                    intent.getStringExtra("messageId");
                    intent.getStringExtra("dialogId");
                    intent.getBooleanExtra("self", false);

                } else if (intent.getAction().equals("user_status_change")) {
                    // A broadcast can arrive before the adapter exists, so the online status
                    // update is skipped in that case.
                    if (adapter != null) {
                        adapter.updateUserOnline(intent.getStringExtra("userId"), intent.getBooleanExtra("isOnline", false));
                    }
                } else if (intent.getAction().equals("auth_success")) {
                    LogUtils.log("MessagesFragment ACTION_AUTH_SUCCESS " + ((Account) intent.getParcelableExtra("account")).getAccId());
                    // After an account signs in, reloads with server and SMS fetches so the new
                    // account's dialogs appear.
                    reloadDialogs(false);
                }
            }
        };
        registerBroadcastReceiver();
    }

    /**
     * The bar is created once per view, since onDestroyView sets it to null, and it replaces
     * everything inside the activity's toolbar_content container.
     */
    private void setupFilterBar() {
        if (filterBar == null) {
            filterBar = new FilterBarMultiCheck(getActivity());
            filterBar.setBackgroundColor(getResources().getColor(R.color.myPrimaryColor));
            // Created with height 0; the branch below sets the real height.
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            LinearLayout lay = (LinearLayout) getActivity().findViewById(R.id.toolbar_content);
            lay.removeAllViews();
            lay.addView(filterBar, layoutParams);
        }
        filterBar.setIdList(networkIds);
        filterBar.setCheckedIds(checkedIds);
        filterBar.setVisibilityButtonGroup(View.VISIBLE);

        // With zero or one network there is nothing to filter, so the buttons are hidden and the
        // bar collapsed; updatePadding then leaves out the filter height.
        if (networkIds.size() <= 1) {
            filterBar.setVisibilityButtonGroup(View.GONE);
            filterBar.getLayoutParams().height = 0;
            updatePadding();
        } else {
            filterBar.getLayoutParams().height = getActivity().getResources().getDimensionPixelSize(R.dimen.filter_bar_height);
            filterBar.setOnMultiCheckedChangeListener(new FilterBarMultiCheck.OnMultiCheckedChangeListener() {
                @Override
                public void onCheckedIdsChanged(ArrayList<Integer> listIds) {
                    // Copies into the existing list instead of swapping the reference, saves the
                    // selection, and reloads from offset 0; unchecking every network falls back to
                    // all networks.
                    checkedIds.clear();
                    checkedIds.addAll(listIds);
                    AppPrefs.saveFilter(listIds, MessagesFragment.class.getName(), getActivity().getApplicationContext());
                    if (checkedIds.size() > 0) {
                        loadDialogs(0, checkedIds);
                    } else {
                        loadDialogs(0, networkIds);
                    }
                }
            });

            updatePadding();
        }
    }

    /**
     * Pads the top of the list by the toolbar height plus the filter bar height and moves the
     * refresh indicator to match. It also sets the refresh listener and color, so calling it once
     * from onCreateView is what wires up pull-to-refresh.
     */
    protected void updatePadding() {
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.myAccentColor);

        int toolbarHeight = KeyboardAwareScroller.measureHeight(getToolbar());
        // A zero measurement means the toolbar has not been laid out yet, so the theme's action
        // bar size is used instead.
        if (toolbarHeight == 0) {

            // Calculate ActionBar height
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }

        int filterHeight = 0;
        if (filterBar == null || networkIds.size() <= 1) {
            filterHeight = 0;
        } else {
            filterHeight = KeyboardAwareScroller.measureHeight(filterBar);
            // Same fallback for the filter bar: an unmeasured bar counts as its configured
            // dimension.
            if (filterHeight == 0) {
                filterHeight = getResources().getDimensionPixelSize(R.dimen.filter_bar_height);
            }
        }

        // For example, a 168px toolbar and a 120px filter bar give 288px of padding; with a 120px
        // indicator the offsets become 168 at the start and 408 at the end.
        int padding = filterHeight + toolbarHeight;

        recyclerView.setPadding(0, padding, 0, 0);

        int startOffset = padding - swipeRefresh.getProgressCircleDiameter();
        int endOffset = swipeRefresh.getProgressCircleDiameter() + padding;
        swipeRefresh.setDistanceToTriggerSync((int) DisplayUtils.dpToPx(84.0F, getActivity()));
        // Skipped when the end offset has not changed since the last call.
        if (endOffset == progressOffset) {
            return;
        }

        // The refreshing state is cleared before the indicator is moved and then restored, so the
        // state it had is kept.
        boolean refreshing = swipeRefresh.isRefreshing();
        swipeRefresh.setRefreshing(false);
        progressOffset = endOffset;
        swipeRefresh.setProgressViewOffset(false, startOffset, progressOffset);
        swipeRefresh.setRefreshing(refreshing);
    }

    /**
     * With fromCache true, only the local cache is re-read. With false, each account the web
     * service reports and the first account with network id 13 are also fetched, and each fetch
     * re-reads the cache when done. Returns early if the fragment is detached, both now and when
     * the accounts arrive later.
     */
    protected void reloadDialogs(final boolean fromCache) {

        LogUtils.log("MessagesFragment reloadAll " + fromCache);
        if (getActivity() == null) {
            return;
        }

        emptyText.setVisibility(View.GONE);

        final FlipsiWebSManager webSManager = FlipsiWebSManager.getInstance(getActivity().getApplicationContext());

        AccountStorage.getInstance(getActivity().getApplicationContext()).getAccountsAsync(true, new AccountStorage.AccountsCallback() {
            @Override
            public void onAccountsLoaded(ArrayList<Account> result) {

                LogUtils.log("MessagesFragment reloadAll onAccountsResult");
                if (getActivity() == null) {
                    return;
                }
                // Collects each network id once, so accounts on networks 3, 3 and 13 give [3, 13].
                networkIds.clear();
                for (Account item : result) {
                    if (!networkIds.contains(item.getNetworkId())) {
                        networkIds.add(item.getNetworkId());
                    }
                }

                // When isSmsEnabled returns true, warnFacebookDown shows its notice dialog on this
                // reload.
                if (isSmsEnabled()) {
                    warnFacebookDown();
                }

                if (networkIds.size() > 0) {

                    //remove unnecessary filter
                    Iterator<Integer> iterator = checkedIds.iterator();
                    while (iterator.hasNext()) {
                        Integer id = iterator.next();
                        if (!networkIds.contains(id)) {
                            iterator.remove();
                        }
                    }

                    // Skipped while not resumed, so a reload started by a broadcast in the
                    // background leaves the toolbar untouched.
                    if (isResumed) {
                        setupFilterBar();
                    }

                    if (checkedIds.size() > 0) {
                        // Shows cached rows at once, starting at the remembered offset.
                        loadDialogs(offset, checkedIds);
                    } else {
                        loadDialogs(offset, networkIds);
                    }


                    // Load dialogs from server
                    if (!fromCache) {

                        // load from FlipsiWebSManager
                        if (webSManager.isServiceConnected()) {
                            // Server fetches always start at offset 0, one for each account the
                            // web service reports.
                            Iterator<Account> iter = webSManager.getAccounts().iterator();
                            while (iter.hasNext()) {
                                Account account = iter.next();
                                loadDialogsForAccount(0, account);
                            }
                        }

                        // Only the first account with network id 13 is fetched.
                        for (Account account : result) {
                            int networkId = account.getNetworkId();
                            if (networkId == 13) {
                                loadDialogsForAccount(0, account);
                                break;
                            }
                        }
                    }

                    isFirstLoad = false;

                } else {
                    // With no accounts the spinner stops and the list is emptied; no cache load
                    // runs, so emptyText stays hidden as set above.
                    swipeRefresh.setRefreshing(false);
                    adapter.clear();
                }
            }
        });
    }

    protected boolean isSmsEnabled() {
        return NetworkManager.getInstance(getActivity().getApplicationContext()).isAccountEnabled(1);
    }

    /**
     * Routes by network id: 8 is skipped, 3 and 0 go to the web service, 13 goes to DialogSource,
     * and any other id is ignored.
     */
    private void loadDialogsForAccount(final long offset, final Account account) {

        if (getActivity() == null) return;

        if (account.getNetworkId() == 8) {
            return;
        } else if (account.getNetworkId() == 3 || account.getNetworkId() == 0) {
            loadDialogsFromNetwork(offset, account);
        } else if (account.getNetworkId() == 13) {
            loadDialogsFromSms(offset, account);
        }
    }

    private void loadDialogsFromNetwork(final long startOffset, final Account account) {

        // Requests 30 dialogs starting at startOffset for this account.
        DialogsRequest dialogsRequest = new DialogsRequest(account, 30L, startOffset, getActivity());

        loadingCount++;
        swipeRefresh.setRefreshing(true);
        LogUtils.log("MessagesFragment getDialogs1 " + account.getAccId());

        // Each account uses its own request key, "dialogs_" followed by its account id.
        FlipsiWebSManager.getInstance(getActivity().getApplicationContext()).execute(dialogsRequest, "dialogs_" + account.getAccId(), -1L, new RequestCallback() {
            @Override
            public void onRequestSuccess(Object result) {
                onDialogsResult((DialogResult) result);
            }

            @Override
            public void onRequestFailure(ServiceException exception) {

                LogUtils.log("MessagesFragment getDialogs4 onRequestFailure " + exception);

                // On failure the footer is hidden and this load is counted as finished; the
                // spinner stops only if no other load is still running.
                adapter.setFooterVisible(false);

                loadingCount--;

                if (loadingCount <= 0) {
                    swipeRefresh.setRefreshing(false);
                    loadingCount = 0;
                }
                String networkError = ErrorFormatter.errorCodeFromMessage(account.getNetworkId(), 1, exception.getLocalizedMessage());
                // Formatted errors containing 109 or 119 are still reported to Flurry, but no
                // toast is shown for them.
                boolean suppress = networkError.contains("109") || networkError.contains("119");

                if (getActivity() != null && !suppress) {
                    Toast.makeText(getActivity(), getString(R.string.connection_error) + networkError, Toast.LENGTH_LONG).show();
                }
                FlurryAgent.onError("ChatsListScreenError", "Error load messages from " + account.getNetworkId() + networkError + ": " + exception.getLocalizedMessage(), exception);
            }

            public void onDialogsResult(DialogResult result) {

                LogUtils.log("MessagesFragment getDialogs4 onRequestSuccess");

                // The count drops for the finished request, but loadDialogs adds one back for the
                // cache re-read, so the spinner keeps running until the list is refreshed.
                loadingCount--;
                if (checkedIds.size() > 0) {
                    loadDialogs(startOffset, checkedIds);
                } else {
                    loadDialogs(startOffset, networkIds);
                }

            }
        });
    }

    /**
     * A null list from DialogSource is treated as failure; an empty list counts as success and
     * still triggers a cache re-read.
     */
    private void loadDialogsFromSms(final long startOffset, final Account account) {

        LogUtils.log("MessagesFragment getDialogsFromSMS " + account.getNetworkId());

        loadingCount++;
        swipeRefresh.setRefreshing(true);
        DialogSource.create(account.getNetworkId(), getActivity().getApplicationContext())
                .loadDialogs(startOffset, 30L, new DialogsCallback() {
                    @Override
                    public void onDialogsLoaded(List<Dialog> dialogs) {

                        if (getActivity() == null) {
                            return;
                        }

                        loadingCount--;
                        if (dialogs != null) {
                            if (checkedIds.size() > 0) {
                                loadDialogs(startOffset, checkedIds);
                            } else {
                                loadDialogs(startOffset, networkIds);
                            }
                        } else {
                            if (loadingCount <= 0) {
                                swipeRefresh.setRefreshing(false);
                                loadingCount = 0;
                            }
                            // The error code shown is formatted from the network id and fixed
                            // values, since no exception is available here.
                            String errorMsg = ErrorFormatter.errorCode(account.getNetworkId(), 1, 6);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.load_data_error) + errorMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * Every list update reads the cache, without paging.
     */
    protected void loadDialogs(final long startOffset, ArrayList<Integer> ids) {

        loadDialogsFromCache(startOffset, ids, false);

    }

    /**
     * Reads one cache page of 15 dialogs from startOffset for the given network ids, and passes
     * the result to showDialogs in the callback.
     */
    protected void loadDialogsFromCache(final long startOffset, ArrayList<Integer> ids, boolean withPaging) {

        if (getActivity() == null) {
            return;
        }
        // Recorded before the read so reloadDialogs and onSaveInstanceState see the latest offset.
        offset = startOffset;

        LogUtils.log("MessagesFragment getDialogsFromCache1 " + ids);

        loadingCount++;
        swipeRefresh.setRefreshing(true);
        FlipsiWebSManager manager = FlipsiWebSManager.getInstance(getActivity());

        // True when ids is the whole current selection: all networks when no filter is set,
        // otherwise all checked ones. With networks [0, 3, 13], no filter and ids [0, 3, 13], it
        // is true. Only such loads update hasMore, so a partial read cannot change the footer.
        final boolean all;
        if (checkedIds.size() == 0) {
            all = ids.size() == networkIds.size();
        } else {
            all = ids.size() == checkedIds.size();
        }

        manager.getDialogsFromCache(15, startOffset, ids, all, withPaging, new Handler.Callback() {

            @Override
            public boolean handleMessage(android.os.Message msg) {

                if (getActivity() == null) {
                    return false;
                }

                LogUtils.log("MessagesFragment getDialogsFromCache2 " + loadingCount);
                if (scrollListener != null) {
                    // A fresh load from offset 0 with no position to restore resets paging and
                    // scrolls to the top.
                    if (startOffset == 0 && savedListPosition == -1) {
                        LogUtils.log("MessagesFragment getDialogsFromCache3 ");
                        scrollListener.reset();
                        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                    }
                }

                if (msg != null && msg.obj != null) {
                    // Copies the cached list before passing it on.
                    ArrayList<Dialog> results = new ArrayList<>((List<Dialog>) msg.obj);

                    if (all) {
                        // An arg1 of 1 marks that more pages exist.
                        hasMore = msg.arg1 == 1;
                        adapter.setFooterVisible(hasMore);
                    }

                    showDialogs(results);
                }
                // If the flag is still set when cached rows arrive, a server reload is started and
                // the flag is cleared so this happens once.
                if (isFirstLoad) {
                    isFirstLoad = false;
                    swipeRefresh.setRefreshing(true);
                    reloadDialogs(false);
                }
                loadingCount--;
                // When this was the last load still running, the spinner stops and the empty text
                // shows whether any rows remain.
                if (loadingCount <= 0) {
                    swipeRefresh.setRefreshing(false);
                    loadingCount = 0;
                    emptyText.setVisibility(adapter.getDialogCount() > 0 ? View.GONE : View.VISIBLE);
                }

                return false;
            }
        });

    }

    /**
     * Replaces the adapter contents with the given page, then applies a pending savedListPosition
     * once; null input is ignored.
     */
    protected void showDialogs(ArrayList<Dialog> dialogs) {

        if (dialogs != null) {


            adapter.setDialogs(dialogs);
            if (scrollListener != null) {
                // The listener's loading flag is set to the inverse of hasMore each time a page is
                // shown.
                scrollListener.setLoading(!hasMore);
            }
            if (savedListPosition != -1) {
                recyclerView.getLayoutManager().scrollToPosition(savedListPosition);
                savedListPosition = -1;
            }
        }
    }

    protected void openChat(Dialog dialog, View itemView) {
        LogUtils.log("MessagesFragment openChat1 ");
        // Unless AppPrefs.isUnreadable is set, the dialog's unread count is zeroed locally before
        // the chat opens.
        if (!AppPrefs.isUnreadable(getActivity())) {
            dialog.setUnread(0);
        }

        ChatFragment chat = createChatFragment(dialog);

        FragmentTransaction transactionChat = getFragmentManager().beginTransaction();
        transactionChat.replace(R.id.container, chat, "ChatFragment");
        transactionChat.addToBackStack(null);
        addSharedElementTransitions(chat, transactionChat, itemView);
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // has been saved.
        transactionChat.commitAllowingStateLoss();
    }


    /**
     * Transitions apply only on API 21 and newer; the photo and name views inside the clicked row
     * are shared under their own transition names, so the row layout must have both ids.
     */
    protected void addSharedElementTransitions(Fragment nextFragment, FragmentTransaction transactionChat, View view) {
        if (Build.VERSION.SDK_INT >= 21) {

            setSharedElementReturnTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.change_image_transform));
            setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.fade));

            nextFragment.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.change_image_transform));
            nextFragment.setEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.fade));

            View photoBox = view.findViewById(R.id.photoBox);
            View tvName = view.findViewById(R.id.tvName);

            transactionChat.addSharedElement(photoBox, photoBox.getTransitionName());
            transactionChat.addSharedElement(tvName, tvName.getTransitionName());
        }
    }

    /**
     * Overridable factory for the chat screen opened from a row.
     */
    protected ChatFragment createChatFragment(Dialog dialog) {
        return ChatFragment.newInstance(dialog);
    }

    private void openNewMessage() {
        FragmentTransaction transactionNewMsg = getFragmentManager().beginTransaction();
        transactionNewMsg.replace(R.id.container, new NewMessageFragment(), "NewMessageFragment");
        transactionNewMsg.addToBackStack(null);
        transactionNewMsg.commit();
    }

    @Override
    public void onDialogClick(final Dialog dialog, View view) {
        LogUtils.log("MessagesFragment onDialogClick " + dialog);
        openChat(dialog, view);
        onSaveInstanceState(new Bundle());
    }

    @Override
    public void onUserClick(User user) {
        // Opens the profile on the back stack and saves list state the same way onDialogClick
        // does.
        LogUtils.log("MessagesFragment onPhotoClick " + user);

        getFragmentManager().beginTransaction().
                replace(R.id.container, ProfileFragment.newInstance(user), "ProfileFragment").
                addToBackStack(null).commit();
        onSaveInstanceState(new Bundle());

    }

    @Override
    public void onDialogAction(final Dialog dialog, DialogsAdapter.DialogAction action) {
        LogUtils.log("MessagesFragment onDialogActionClick " + action);
        // Archive and unarchive apply at once; delete asks for confirmation first; any other
        // action is ignored.
        switch (action) {
            case ARCHIVE:
            case UNARCHIVE:
                applyDialogAction(dialog, action);
                break;
            case DELETE:
                confirmDelete(dialog);
                break;
        }
    }

    private void applyDialogAction(final Dialog dialog, DialogsAdapter.DialogAction action) {
        // The archived flag is true only for ARCHIVE. The row is removed when the callback fires,
        // whatever the message holds, and the empty text is updated.
        FlipsiWebSManager.getInstance(getActivity().getApplicationContext()).setDialogArchived(action == DialogsAdapter.DialogAction.ARCHIVE, dialog.getDialogId(), dialog.getNetworkId(), new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message msg) {
                adapter.removeDialog(dialog);
                emptyText.setVisibility(adapter.getDialogCount() > 0 ? View.GONE : View.VISIBLE);
                return false;
            }
        });
    }


    //region resumed
    @Override
    public void onPause() {
        super.onPause();

        isResumed = false;
        if (toolbarHelper != null) {
            // Detached on pause and attached again in onResume, so the helper works only while the
            // screen is visible.
            toolbarHelper.detach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        isResumed = true;
        FlurryAgent.logEvent("MessagesFragment show", true);
        LogUtils.log("MessagesFragment onResume");

        if (toolbarHelper != null) {
            toolbarHelper.attach();
        }

        // On a first load this also fetches from the server and SMS; otherwise only the cache is
        // re-read.
        reloadDialogs(!isFirstLoad);
    }
    //endregion

    @Override
    protected int getTitleResId() {
        return R.string.messages;
    }

    @Override
    protected boolean hasFab() {
        LogUtils.log("MessagesFragment showFABOnResume ");
        return true;
    }

    @Override
    protected boolean isOpaqueHeader() {
        return false;
    }

    @Override
    protected DrawerItem.DrawerItemType getDrawerSelection() {
        return DrawerItem.DrawerItemType.MESSAGES;
    }

    protected void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("new_message");
        filter.addAction("read_message");
        filter.addAction("user_status_change");
        filter.addAction("auth_success");

        // Registered on the application context's LocalBroadcastManager, so only broadcasts sent
        // inside this app arrive.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onDestroyView() {

        // Clears the scroll listener and filter bar so the next onCreateView builds new ones, and
        // unregisters the receiver registered in onCreateView.
        recyclerView.removeOnScrollListener(scrollListener);
        scrollListener = null;
        filterBar = null;

        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (toolbarHelper != null) {
            toolbarHelper.onDestroy();
        }
        LogUtils.log("MessagesFragment onDestroy");
        super.onDestroy();
        // The fragment is handed to LeakCanary's watcher after destruction, when one is available.
        RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    @Override
    public void onRefresh() {

        LogUtils.log("MessagesFragment onRefresh ");
        // Pull-to-refresh always restarts from offset 0 and fetches from every source.
        offset = 0;
        reloadDialogs(false);
    }

    @Override
    public void onStateChanged(boolean hidden) {
        LogUtils.log("MessagesFragment onViewsUpdateStateChanged " + hidden);
        // Pull-to-refresh is turned off while the helper reports its panel hidden.
        swipeRefresh.setEnabled(!hidden);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The archive entry comes from messages_menu, inflated with the activity's menu inflater.
        getActivity().getMenuInflater().inflate(R.menu.messages_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed;

        switch (item.getItemId()) {
            case R.id.action_in_archive:
                FragmentTransaction transactionArchive = getFragmentManager().beginTransaction();
                transactionArchive.replace(R.id.container, new ArchiveFragment(), "MessagesArchiveFragment");
                transactionArchive.addToBackStack(null);
                transactionArchive.commitAllowingStateLoss();
                // List state is saved for restore when returning from the archive screen.
                onSaveInstanceState(new Bundle());
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);

        }


        return processed;
    }


    /**
     * Overridable hook; by default it shows the information dialog.
     */
    protected void warnFacebookDown() {
        showFacebookDownDialog();
    }

    /**
     * The dialog is deleted only when OK is pressed.
     */
    private void confirmDelete(final Dialog dialog) {
        YesNoDialog confirmDialog = new YesNoDialog(getActivity());
        confirmDialog.setMessage(getString(R.string.warn_delete_dialog));
        confirmDialog.setOkButton(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog(dialog);
            }
        });
        confirmDialog.show();
    }

    private void deleteDialog(final Dialog dialog) {
        DialogSource.create(dialog.getNetworkId(), getActivity().getApplicationContext()).deleteDialog(dialog, new DialogSource.ResultCodeCallback() {
            @Override
            public void onResult(int resultCode) {
                if (getActivity() == null) {
                    return;
                }
                // A result code of 1 means the deletion succeeded.
                if (resultCode == 1) {
                    adapter.removeDialog(dialog);
                    emptyText.setVisibility(adapter.getDialogCount() > 0 ? View.GONE : View.VISIBLE);
                } else {
                    // A failed deletion on network id 13 while this app is not the default SMS app
                    // prompts the user to change that; other failures show a toast.
                    if (dialog.getNetworkId() == 13 && !AppUtils.isDefaultSmsApp(getActivity())) {
                        showSmsDefaultDialog();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.error_delete_dialog, Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
    }

    private void showSmsDefaultDialog() {
        YesNoDialog defaultDialog = new YesNoDialog(getActivity());
        defaultDialog.setMessage(getString(R.string.error_delete_sms_dialog));
        defaultDialog.setOkButton(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system screen for changing the default SMS app, passing this app's
                // package name.
                Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
                intent.putExtra("package", getActivity().getPackageName());
                startActivity(intent);
            }
        });

        defaultDialog.show();
    }

    /**
     * Information-only dialog: OK is enabled and cancel is hidden.
     */
    private void showFacebookDownDialog() {
        YesNoDialog confirmDialog = new YesNoDialog(getActivity());
        confirmDialog.setMessage(getActivity().getString(R.string.facebook_down_msg));
        confirmDialog.setOkEnabled(true);
        confirmDialog.setHideCancel(true);
        confirmDialog.show();
    }


}
