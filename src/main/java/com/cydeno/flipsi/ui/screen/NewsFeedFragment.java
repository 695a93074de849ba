/*
 * Shows a merged news feed that is always drawn from the local SQLite cache, while network
 * requests only trigger fresh reads of that cache. On resume, reloadAll loads the accounts, builds
 * the list of networks that have a news feed and rebuilds the filter bar. It then reads the cache
 * through loadFromCache and, unless the call is cache-only, sends one loadNewsPage request per
 * news-capable account. Each network response re-reads the cache, and scrolling near the end calls
 * loadMore, which widens the cached window and sometimes asks the network for the next page. A
 * shared pendingRequests counter covers both network calls and cache reads, and the refresh
 * spinner stops only when it reaches zero. Feed state (offset, list position, paging token,
 * filters) is kept in AppPrefs across onDestroy/onCreate and in BundleCache across view
 * recreation.
 */
package com.cydeno.flipsi.ui.screen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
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
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonParser;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.listener.EndlessScrollListener;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.LikeRequest;
import com.cydeno.flipsi.network.requests.NewsFeedRequest;
import com.cydeno.flipsi.network.results.NewsFeedResult;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Ability;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Audio;
import com.cydeno.flipsi.objects.Document;
import com.cydeno.flipsi.objects.Link;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.objects.WallPost;
import com.cydeno.flipsi.ui.AttachInjector;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;
import com.cydeno.flipsi.ui.adapters.NewsFeedAdapter;
import com.cydeno.flipsi.ui.custom.FilterBarMultiCheck;
import com.cydeno.flipsi.ui.drawer.DrawerItem;
import com.cydeno.flipsi.ui.imageviewer.GifActivity;
import com.cydeno.flipsi.ui.news.NewsUpdatesChecker;
import com.cydeno.flipsi.utils.BundleCache;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.ErrorFormatter;
import com.cydeno.flipsi.utils.ImageUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.squareup.leakcanary.RefWatcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as its own listener for pull-to-refresh, item actions from the adapter, header offset and
 * panel state from KeyboardAwareScroller, and new-update notices from NewsUpdatesChecker.
 */
public class NewsFeedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        NewsFeedAdapter.OnNewsActionListener, KeyboardAwareScroller.OffsetListener, KeyboardAwareScroller.PanelStateListener,
        NewsUpdatesChecker.Listener {
    private RecyclerView feedList;
    private SwipeRefreshLayout refreshLayout;
    private NewsFeedAdapter adapter;
    private EndlessScrollListener scrollListener;
    private FilterBarMultiCheck filterBar;

    /**
     * Number of rows past the first 10 that the cache query asks for. queryNewsCursor writes each
     * requested value back here, so it holds the last window requested; it is persisted as an int
     * through AppPrefs.
     */
    private long offset;

    /**
     * Counts outstanding network requests and cache reads together; the spinner is hidden only
     * when this drops to zero or below, and it is then clamped back to 0.
     */
    private int pendingRequests;
    /**
     * True when the last cache read filled its whole LIMIT, i.e. returned exactly offset + 10
     * rows, so more rows may exist.
     */
    private boolean hasMore;
    private View updateBanner;
    private TextView emptyText;

    /**
     * Distinct network ids of accounts whose network supports a news feed; rebuilt on every
     * reloadAll.
     */
    private ArrayList<Integer> networkIds = new ArrayList<>();
    /**
     * Networks ticked in the filter bar; an empty list means every entry of networkIds is used.
     * reloadAll drops ids that are no longer available.
     */
    private ArrayList<Integer> checkedNetworkIds = new ArrayList<>();
    /**
     * True only on a start with no saved offset and no saved position; onResume then does a
     * network fetch instead of a cache-only load.
     */
    private boolean initialLoad;
    /**
     * Adapter position to restore after the next cache load; -1 means nothing to restore.
     */
    private int savedListPosition = -1;
    /**
     * Last end offset given to the refresh spinner, so it is repositioned only when the header
     * height changes.
     */
    private int lastSyncOffset;

    private KeyboardAwareScroller headerHelper;
    /**
     * Set when updates were deferred; the scroll listener reloads from offset 0 once the list
     * reaches the top.
     */
    private boolean hasPendingUpdates;
    private NewsUpdatesChecker headerWidget;
    /**
     * One-shot switch: false stops the next cache load from jumping to the top, and every load
     * sets it back to true.
     */
    private boolean scrollToTopOnLoad = true;
    /**
     * Set by pull-to-refresh so that the next cache load clears the adapter before filling it.
     */
    private boolean refreshRequested;
    /**
     * Paging token from the last network response that carried one; loadNextPage sends it to fetch
     * older news.
     */
    private String pagingNext;
    /**
     * Set in onPause and cleared when the view is created, so onResume reloads only after a fresh
     * view and not after a plain pause.
     */
    private boolean wasPaused;
    /**
     * Updated when the banner animation ends; while true, onOffsetChanged keeps the banner under
     * the moving toolbar.
     */
    private boolean bannerVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored state is an array holding the offset (Integer), the list position (Integer)
        // and the paging token (String), in that order.
        Object[] data = AppPrefs.getNewsState(getActivity().getApplicationContext());
        offset = (Integer) data[0];
        savedListPosition = (Integer) data[1];
        // Positions 0–2 count as already at the top, so nothing is restored and the first load may
        // scroll to the top. For example, a saved 2 becomes -1, while a saved 7 is kept.
        if (savedListPosition <= 2) {
            savedListPosition = -1;
        }
        pagingNext = (String) data[2];
        LogUtils.log("NewsFeedFragment onCreate savedListPosition=" + savedListPosition + " offset=" + offset);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root =
                inflater.inflate(com.cydeno.flipsi.R.layout.fragment_news_feed, container, false);
        // A bundle left by onSaveInstanceState means the view is being rebuilt, for example on
        // return from the back stack, so the in-memory feed state is taken from it.
        Bundle members = BundleCache.takeBundle(getClass().getSimpleName());
        if (members != null) {
            LogUtils.log("NewsFeedFragment onCreateView1 ");
            networkIds = members.getIntegerArrayList("networkList");
            checkedNetworkIds = members.getIntegerArrayList("checkedIds");
            hasMore = members.getBoolean("hasMore");
            offset = members.getLong("offset");
            savedListPosition = members.getInt("savedListPosition");
            pagingNext = members.getString("pagingNext");
        } else {
            // Without a cached bundle, only the filter comes from preferences; offset and position
            // were already loaded in onCreate.
            checkedNetworkIds = AppPrefs.loadFilter(NewsFeedFragment.class.getName(), getActivity().getApplicationContext());
            LogUtils.log("NewsFeedFragment onCreateView2 ");
            initialLoad = offset == 0 && savedListPosition == -1;
        }
        LogUtils.log("NewsFeedFragment onCreateView3 savedListPosition=" + savedListPosition + " offset=" + offset);
        // Order matters: bindViews supplies feedList and refreshLayout, which updateDrawer,
        // setupHeader and setupFilterBar (through updateListPadding) all use.
        bindViews(root);
        updateDrawer();
        setupHeader();
        setupFilterBar();
        headerWidget = new NewsUpdatesChecker();
        headerWidget.init(this, getActivity().getApplicationContext());

        // Reaching position 0 hides the banner. If updates were deferred, it reloads from offset 0
        // without forcing a scroll, so the user's position at the top is left alone.
        feedList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int f = (((LinearLayoutManager)feedList.getLayoutManager()).findFirstVisibleItemPosition());
                if (f == 0) {
                    animateUpdateBanner(false);
                    if (hasPendingUpdates) {
                        hasPendingUpdates = false;
                        scrollToTopOnLoad = false;
                        if (checkedNetworkIds.size() > 0) {
                            loadFromCache(0, checkedNetworkIds);
                        } else {
                            loadFromCache(0, networkIds);
                        }
                    }
                }
            }
        });
        // Starts the banner hidden above the screen; no update has been announced yet.
        animateUpdateBanner(false);
        wasPaused = false;
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.log("NewsFeedFragment onSaveInstanceState ");
        outState.putIntegerArrayList("networkList", networkIds);
        outState.putIntegerArrayList("checkedIds", checkedNetworkIds);
        outState.putBoolean("hasMore", hasMore);
        outState.putLong("offset", offset);
        outState.putInt("savedListPosition", savedListPosition);
        outState.putString("pagingNext", pagingNext);

        // The bundle is also stored in BundleCache, which onCreateView reads back. That is why the
        // navigation methods call this with a throwaway Bundle just to refresh the cache.
        BundleCache.storeBundle(getClass().getSimpleName(), outState);
    }

    private void bindViews(View root) {
        feedList = (RecyclerView) root.findViewById(com.cydeno.flipsi.R.id.newsList);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(com.cydeno.flipsi.R.id.swipe_container);
        emptyText = (TextView) root.findViewById(com.cydeno.flipsi.R.id.tvEmptyText);
        updateBanner = root.findViewById(com.cydeno.flipsi.R.id.hasUpdateView);
        // Tapping the banner jumps to the top; the scroll listener then sees position 0 and loads
        // any deferred updates.
        updateBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateUpdateBanner(false);
                feedList.scrollToPosition(0);
            }
        });
    }

    private void updateDrawer() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        feedList.setLayoutManager(linearLayoutManager);

        // The endless-scroll callback ignores the page number in effect: loadMore works from the
        // adapter's current item count.
        scrollListener = new EndlessScrollListener(linearLayoutManager, EndlessScrollListener.Direction.DOWNWARD) {
            @Override
            public void onLoadMore(int page) {
                LogUtils.log("NewsFeedFragment onLoadMore " + page);
                loadMore(page);
            }
        };
        feedList.addOnScrollListener(scrollListener);

        adapter = new NewsFeedAdapter(getActivity());
        adapter.setActionListener(this);
        // The clicked position is passed on so that openWallPost can restore it after the user
        // comes back.
        adapter.setOnItemClickListener(new NewsFeedAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int item, int pos) {
                LogUtils.log("NewsFeedFragment onNewsClick " + item);
                openWallPost(item, false, pos);
            }
        });
        adapter.setAttachmentClickListener(new AttachInjector.AttachClickListener() {
            @Override
            public void onAttachClick(ArrayList<Attachment> attachment, int index, View view) {
                openAttachment(attachment, index, view);
            }
        });
        feedList.setAdapter(adapter);
    }

    private void setupHeader() {
        headerHelper = new KeyboardAwareScroller(getActivity());
        headerHelper.setRecyclerView(feedList);
        headerHelper.setToolbar(getToolbar());
        headerHelper.setFab(getFab());
        headerHelper.setExcludedCount(2);
        // Panel state drives onStateChanged and header translation drives onOffsetChanged.
        headerHelper.setStateListener(this);
        headerHelper.setOffsetListener(this);
    }

    private void setupFilterBar() {
        // The bar is created once per fragment instance and replaces whatever is in the activity's
        // toolbar_content; it starts with height 0 until the network count is known.
        if (filterBar == null) {
            filterBar = new FilterBarMultiCheck(getActivity());
            filterBar.setBackgroundColor(getResources().getColor(com.cydeno.flipsi.R.color.myPrimaryColor));
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
            LinearLayout toolbarContent = (LinearLayout) getActivity().findViewById(com.cydeno.flipsi.R.id.toolbar_content);
            toolbarContent.removeAllViews();
            toolbarContent.addView(filterBar, params);
        }

        filterBar.setIdList(networkIds);
        filterBar.setCheckedIds(checkedNetworkIds);
        filterBar.setVisibilityButtonGroup(View.VISIBLE);
        // With zero or one network there is nothing to filter, so the bar is hidden and collapsed,
        // and the list padding covers only the toolbar.
        if (networkIds.size() <= 1) {
            filterBar.setVisibilityButtonGroup(View.GONE);
            filterBar.getLayoutParams().height = 0;
            updateListPadding();
        } else {
            filterBar.getLayoutParams().height =
                    getActivity().getResources().getDimensionPixelSize(R.dimen.filter_bar_height);
            // Changing the selection saves it, clears the list and reloads from offset 0 with the
            // checked ids, or with all ids when none are checked.
            filterBar.setOnMultiCheckedChangeListener(new FilterBarMultiCheck.OnMultiCheckedChangeListener() {
                @Override
                public void onCheckedIdsChanged(ArrayList<Integer> ids) {
                    checkedNetworkIds.clear();
                    checkedNetworkIds.addAll(ids);
                    AppPrefs.saveFilter(ids, NewsFeedFragment.class.getName(), getActivity().getApplicationContext());
                    adapter.clear();
                    if (checkedNetworkIds.size() > 0) {
                        loadFromCache(0, checkedNetworkIds);
                    } else {
                        loadFromCache(0, networkIds);
                    }
                }
            });
            updateListPadding();
        }
    }

    private void updateListPadding() {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.myAccentColor);
        final int toolbarSize = KeyboardAwareScroller.measureHeight(getToolbar());
        // Top padding equals the toolbar height plus the filter bar height, so the first item
        // starts below the overlaid header.
        final int listTopPadding = toolbarSize + KeyboardAwareScroller.measureHeight(filterBar);
        feedList.setPadding(0, listTopPadding, 0, 0);
        // The spinner travels from one circle diameter above the padding edge to one below it. For
        // example, padding 200 and diameter 40 give the range 160–240.
        final int startOffset = listTopPadding - refreshLayout.getProgressCircleDiameter();
        int endOffset = listTopPadding + refreshLayout.getProgressCircleDiameter();
        refreshLayout.setDistanceToTriggerSync((int) DisplayUtils.dpToPx(84, getActivity()));
        // Refreshing is switched off and then restored around setProgressViewOffset, so a spinner
        // that is already showing is redrawn at the new position.
        if (endOffset != lastSyncOffset) {
            boolean showing = refreshLayout.isRefreshing();
            refreshLayout.setRefreshing(false);
            lastSyncOffset = endOffset;
            refreshLayout.setProgressViewOffset(false, startOffset, lastSyncOffset);
            refreshLayout.setRefreshing(showing);
        }
    }

    /**
     * fromCacheOnly skips the network requests; the spinner is turned on at once and later stopped
     * through pendingRequests.
     */
    private void reloadAll(final boolean fromCacheOnly) {
        refreshLayout.setRefreshing(true);
        emptyText.setVisibility(View.GONE);
        LogUtils.log("NewsFeedFragment reloadAll " + fromCacheOnly);
        if (getActivity() != null) {
            final FlipsiWebSManager webSManager = FlipsiWebSManager.getInstance(getActivity().getApplicationContext());
            AccountStorage accountStorage = AccountStorage.getInstance(getActivity().getApplicationContext());
            // The callback checks getActivity() because it can arrive after the fragment is
            // detached.
            accountStorage.getAccountsAsync(true, new AccountStorage.AccountsCallback() {
                @Override
                public void onAccountsLoaded(ArrayList<Account> list) {
                    if (getActivity() != null) {
                        networkIds.clear();
                        for (Account account : list) {
                            // Only networks with news-feed ability are kept, and each network id
                            // appears once even if several accounts share it.
                            if (Ability.getNewsFeed(account.getNetworkId()) && !networkIds.contains(account.getNetworkId())) {
                                networkIds.add(account.getNetworkId());
                            }
                        }
                        LogUtils.log("NewsFeedFragment reloadAll3 " + String.valueOf(networkIds));
                        if (networkIds.size() > 0) {
                            // Checked ids whose network disappeared are removed, so a stale filter
                            // cannot hide the whole feed.
                            for (Iterator<Integer> iterator = checkedNetworkIds.iterator(); iterator.hasNext(); ) {
                                int id = iterator.next();
                                if (!networkIds.contains(id)) {
                                    iterator.remove();
                                }
                            }
                            setupFilterBar();
                            // During a pull-to-refresh that fetches from the network the cache is
                            // not read here, so the adapter is cleared only when the network result
                            // triggers a read (see refreshRequested in loadFromCache).
                            if (fromCacheOnly || !webSManager.isServiceConnected()) {
                                refreshRequested = false;
                            }
                            // A network refresh reads the cache only after its response, so the
                            // list is not cleared and refilled twice.
                            if (!refreshRequested) {
                                if (checkedNetworkIds.size() > 0) {
                                    loadFromCache(offset, checkedNetworkIds);
                                } else {
                                    loadFromCache(offset, networkIds);
                                }
                            }

                            // One request goes out per news-capable account known to the service
                            // manager; each response calls loadFromCache again.
                            if (!fromCacheOnly && webSManager.isServiceConnected()) {
                                for (Account account : webSManager.getAccounts()) {
                                    if (Ability.getNewsFeed(account.getNetworkId())) {
                                        loadNewsPage(null, account);
                                    }
                                }
                            }
                            initialLoad = false;
                        } else {
                            // No news-capable accounts: the empty text is shown, the spinner
                            // stopped and the list emptied without a footer.
                            emptyText.setVisibility(View.VISIBLE);
                            refreshLayout.setRefreshing(false);
                            adapter.clear();
                            adapter.setShowFooter(false);
                        }
                    }
                }
            });
        }
    }


    private void loadNewsPage(String pagingNext, final Account account) {
        // Asks for 20 items; a null pagingNext requests the newest page.
        NewsFeedRequest request = new NewsFeedRequest(account, 20, pagingNext);
        // The counter is raised before the request goes out, so a cache read that finishes earlier
        // cannot stop the spinner.
        pendingRequests++;
        refreshLayout.setRefreshing(true);
        LogUtils.log("NewsFeedFragment getNews1 " + account.getAccId() + " " + pagingNext);
        FlipsiWebSManager.getInstance(getActivity().getApplicationContext()).execute(request, "news_" + account.getAccId(), -1L, new RequestCallback() {
            @Override
            public void onRequestSuccess(Object result) {
                onNewsResult((NewsFeedResult) result);
            }

            @Override
            public void onRequestFailure(ServiceException exception) {
                LogUtils.log("NewsFeedFragment getNews4 onRequestFailure " + exception);
                pendingRequests--;
                // Clamped at 0 so that extra decrements cannot leave the counter negative.
                if (pendingRequests <= 0) {
                    refreshLayout.setRefreshing(false);
                    pendingRequests = 0;
                }
                String eCodeMessage = ErrorFormatter.errorCodeFromMessage(account.getNetworkId(), 1, exception.getLocalizedMessage());
                // Errors whose formatted code contains 109 or 119 get no toast, but every failure
                // is still reported through Flurry.
                boolean ignored = eCodeMessage.contains("109") || eCodeMessage.contains("119");
                if (getActivity() != null && !ignored) {
                    Toast.makeText(getActivity(), getString(R.string.connection_error) + eCodeMessage, Toast.LENGTH_LONG).show();
                }
                FlurryAgent.onError("NewsFeedScreenError",
                        "Error load messages from " + account.getNetworkId() + eCodeMessage + ": " + exception.getLocalizedMessage(),
                        exception);
            }

            public void onNewsResult(NewsFeedResult response) {
                LogUtils.log("NewsFeedFragment getNews4 onRequestSuccess");
                // A response without a token keeps the previous one, so a later next-page fetch
                // still has a starting point.
                if (response != null && response.getPagingNext() != null) {
                    NewsFeedFragment.this.pagingNext = response.getPagingNext();
                }
                // The decrement is followed by loadFromCache, which increments again, so the
                // spinner stays on until that cache read ends.
                pendingRequests--;
                if (checkedNetworkIds.size() > 0) {
                    loadFromCache(offset, checkedNetworkIds);
                } else {
                    loadFromCache(offset, networkIds);
                }
            }
        });
    }

    /**
     * The parameters shadow the fields of the same names. The database query and cursor conversion
     * run on a new thread, and the adapter is changed only on the UI thread.
     */
    private void loadFromCache(final long offset, final ArrayList<Integer> networkIds) {
        pendingRequests++;
        refreshLayout.setRefreshing(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                Cursor cursor = queryNewsCursor(offset);
                // A null cursor (query error) is handled like an empty result: the counter drops
                // and the spinner is stopped through a post to the view's thread.
                if (cursor == null || !cursor.moveToFirst()) {
                    pendingRequests--;
                    if (pendingRequests <= 0) {
                        refreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                                pendingRequests = 0;
                            }
                        });
                    }
                    return;
                }
                final ArrayList<NewsFeedAdapter.NewsItem> list = new ArrayList<NewsFeedAdapter.NewsItem>();
                // The query returns every row from the newest up to the LIMIT, so the whole list
                // is rebuilt and setItems replaces the adapter contents rather than appending a
                // page.
                do {
                    NewsFeedAdapter.NewsItem item = adapter.fromCursor(cursor);
                    list.add(item);
                } while (cursor.moveToNext());
                cursor.close();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        if (refreshRequested) {
                            adapter.clear();
                            refreshRequested = false;
                        }
                        // The list jumps to the top only for a first-window load with no position
                        // to restore and no suppression requested.
                        if (offset == 0 && savedListPosition == -1 && scrollToTopOnLoad) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) feedList.getLayoutManager();
                            layoutManager.scrollToPositionWithOffset(0, 0);
                        }
                        scrollToTopOnLoad = true;
                        adapter.setItems(list);
                        if (savedListPosition != -1) {
                            feedList.getLayoutManager().scrollToPosition(savedListPosition);
                            savedListPosition = -1;
                        }
                        // Filling the LIMIT means more rows may exist. For example, offset 10 with
                        // 20 rows gives true, while 17 rows gives false.
                        hasMore = list.size() == offset + 10;
                        LogUtils.log("NewsFeedFragment getNewsFromCache " + hasMore + " "
                                + list.size() + " " + offset);
                        // The listener's loading flag is set to the opposite of hasMore, so no
                        // further onLoadMore is expected once the cache is exhausted.
                        if (scrollListener != null)
                            scrollListener.setLoading(!hasMore);
                        // The newest loaded item's nid becomes the update checker's baseline.
                        if (headerWidget != null && list.size() > 0) {
                            headerWidget.setLastNid(list.get(0).getNid());
                        }

                        pendingRequests--;
                        // Empty text and footer are updated only when the last outstanding load
                        // finishes, so they reflect the final list.
                        if (pendingRequests <= 0) {
                            refreshLayout.setRefreshing(false);
                            pendingRequests = 0;
                            emptyText.setVisibility(adapter.getDataCount() > 0 ? View.GONE : View.VISIBLE);
                            adapter.setShowFooter(hasMore);
                        }
                    }
                });
            }
        }).start();
    }

    private void openWallPost(int id, boolean needFocus, int itemPos) {
        WallPostScreen scr = WallPostScreen.newInstanceForNews(id, needFocus);
        getFragmentManager().beginTransaction()
                .replace(R.id.container, scr, "WallPostScreen")
                .addToBackStack(null)
                .commit();
        // The position is saved, and the bundle cache refreshed, before the feed view is destroyed
        // by the replace, so coming back restores the place.
        savedListPosition = itemPos;
        onSaveInstanceState(new Bundle());
    }

    private void openAttachment(ArrayList<Attachment> attach, int index, final View v) {
        LogUtils.log("NewsFeedFragment openAttach ");
        // State is cached first because the viewers opened below may take the user away from this
        // fragment.
        onSaveInstanceState(new Bundle());
        Attachment attachment = attach.get(index);
        switch (attachment.getType()) {
            case Attachment.TYPE_PHOTO: // photo
                ArrayList<Photo> photos = new ArrayList<>();
                // Each attachment contributes its photo so the viewer can page through them,
                // starting at the tapped index.
                for (Attachment a : attach) {
                    photos.add(a.getPhoto());
                }
                Photo.openPhoto(index, v, photos, getActivity());
                break;
            case Attachment.TYPE_LINK: // link
                Link link = attachment.getLink();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl())));
                break;
            case Attachment.TYPE_DOC: // document
                final Document doc = attachment.getDoc();
                // GIF documents get their own viewer, other image extensions open in the photo
                // viewer as a single photo, and everything else goes to an ACTION_VIEW intent.
                if (doc.getExt().equals("gif")) {
                    Intent i = new Intent(getActivity(), GifActivity.class);
                    i.putExtra("gifUrl", doc.getFileUrl());
                    startActivity(i);
                } else if (ImageUtils.isImageFile("file." + doc.getExt())) {
                    ArrayList<Photo> pl = new ArrayList<>();
                    Photo p = new Photo();
                    p.setImage_m(doc.getFileUrl());
                    pl.add(p);
                    Photo.openPhoto(0, v, pl, getActivity());
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(doc.getFileUrl())));
                }
                break;
            case Attachment.TYPE_AUDIO: // audio
                ArrayList<Audio> audios = new ArrayList<>();
                for (Attachment a : attach) {
                    audios.add(a.getAudio());
                }
                Audio.playAudio(index, audios, getActivity());
                break;
            case Attachment.TYPE_VIDEO: // video
                Video.openVideo(attachment.getVideo(), getActivity());
                break;
        }
    }

    private Cursor queryNewsCursor(long offset) {
        Cursor cursor = null;
        // Side effect: the requested offset is stored in the field, which is how the fragment
        // remembers how far the cached window reaches; this runs on the worker thread.
        NewsFeedFragment.this.offset = offset;
        LogUtils.logDebug("NewsFeedFragment getNewsCursor " + offset);
        SQLiteDatabase db = FlipsiWebSManager.getInstance(FlipsApp.getAppContext()).getDbHelper().getWritableDatabase();
        try {
            // Each news row is joined to its wall post (only for type 1) and then to the group or
            // user that wrote it, chosen by is_group, to get the display name and photo. Rows are
            // ordered newest post first, and LIMIT 10 + offset returns the whole window from the
            // top; offset 20 gives LIMIT 30.
            cursor = db.rawQuery(
                    "SELECT n._id, n.nid, n.type, (CASE w.is_group " +
                            " WHEN 1 THEN g.name " +
                            " ELSE u.first_name || ' ' || u.last_name END)" +
                            " as name, " +
                            "(CASE w.is_group " +
                            " WHEN 1 THEN g.image_m " +
                            " ELSE u.photo_url END) as photo, " +
                            "w.body, " +
                            "w.reposts, w.repost_history, " +
                            "w.comments, w.likes, " +
                            "w.liked, w.reposted, w.can_like, w.can_repost," +
                            " n.create_date, n.network_id, w.wpid AS object_id," +
                            " w._id AS wid FROM 'news' AS n " +
                            "LEFT JOIN 'wallPost' AS w " +
                            "ON n.wall_id = w._id AND n.type = 1 " +
                            "LEFT JOIN 'group' AS g " +
                            "ON w.author = g.gid AND w.is_group = 1 " +
                            "LEFT JOIN 'user' AS u " +
                            "ON w.author = u.uid AND w.is_group = 0 " +
                            "ORDER BY w.date DESC LIMIT " + (10L + offset)
                    , null);
        } catch (SQLiteException e) {
            // On error the cursor stays null, which loadFromCache treats as an empty result.
            e.printStackTrace();
        }
        LogUtils.logError("NewsFeedFragment getNewsCursor");
        return cursor;
    }

    private void openRepostTarget(String objectId, int itemPos) {
        // The wall attachment for the post's object id supplies both the network id and the
        // content shown on the repost screen.
        Attachment attachment = Attachment.queryWallAttachment(objectId, getActivity());

        getFragmentManager().beginTransaction()
                .replace(R.id.container,
                        RepostTargetFragment.newInstance(attachment.getNetId(), attachment),
                        "RepostTargetFragment")
                .addToBackStack(null)
                .commit();
        savedListPosition = itemPos;
        onSaveInstanceState(new Bundle());
    }

    private void toggleLike(final String objectId, final LikeRequest.LikeAction action) {
        FlipsiWebSManager webSManager = FlipsiWebSManager.getInstance(getActivity().getApplicationContext());
        Account vkAccount = null;
        for (Account account : webSManager.getAccounts()) {
            // Uses the first account whose network id is 3; if there is none, no request is sent.
            if (account.getNetworkId() == 3) {
                vkAccount = account;
                break;
            }
        }
        if (vkAccount != null) {
            final LikeRequest request = new LikeRequest(objectId, action, vkAccount);
            webSManager.execute(request, new RequestCallback() {
                @Override
                public void onRequestSuccess(Object result) {
                    onLikeResult((Result) result);
                }

                @Override
                public void onRequestFailure(ServiceException exception) {
                    LogUtils.log("NewsFeedFragment likeNews onRequestFailure " + exception);
                }

                public void onLikeResult(Result response) {
                    LogUtils.log("NewsFeedFragment likeNews onRequestSuccess " + response.getResult());
                    JsonParser parser = new JsonParser();
                    // The result's JSON "response" field is read as the new like count.
                    int likesCount = parser.parse(response.getResult()).getAsJsonObject().get("response").getAsInt();

                    // The like state written to the cache is true for ADD and false for REMOVE.
                    updateLikesInCache(objectId, likesCount, action == LikeRequest.LikeAction.ADD);
                }
            });
        }
    }

    protected void updateLikesInCache(final String objectId, final int likesCount, final boolean likeState) {
        LogUtils.log("NewsFeedFragment updateNewsLikesInCache");
        new Thread(new Runnable() {
            @Override
            public void run() {

                FlipsiWebSManager webSManager = FlipsiWebSManager.getInstance(FlipsApp.getAppContext());
                try {
                    // ORMLite update: sets likes and liked on every WallPost row whose wpid equals
                    // the object id.
                    UpdateBuilder ub = webSManager.getDbHelper().getDao(WallPost.class).updateBuilder();
                    ub.updateColumnValue("likes", likesCount);
                    ub.updateColumnValue("liked", likeState);
                    ub.where().eq("wpid", objectId);
                    ub.update();
                    final Activity activity = getActivity();
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The reload keeps the current scroll position, so a like does not
                                // throw the user back to the top.
                                scrollToTopOnLoad = false;
                                if (checkedNetworkIds.size() > 0) {
                                    loadFromCache(offset, checkedNetworkIds);
                                } else {
                                    loadFromCache(offset, networkIds);
                                }
                            }
                        });
                } catch (SQLException e) {
                    // If the update fails, the cache is not reloaded and the list keeps its old
                    // counts.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void loadNextPage() {
        LogUtils.log("NewsFeedFragment loadNextPage1 ");
        AccountStorage accountStorage = AccountStorage.getInstance(getActivity().getApplicationContext());
        // Next pages are fetched only for the network-3 account, continuing from the stored paging
        // token.
        accountStorage.getAccountByNetIdAsync(3, new AccountStorage.AccountCallback() {
            @Override
            public void onAccountResult(Account account) {
                if (getActivity() != null && account != null) {
                    LogUtils.log("NewsFeedFragment loadNextPage2 " + pagingNext);
                    loadNewsPage(pagingNext, account);
                }
            }
        });
    }

    @Override
    protected int getTitleResId() {
        return com.cydeno.flipsi.R.string.newsfeed;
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
        return DrawerItem.DrawerItemType.NEWS;
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.log("NewsFeedFragment onPause");
        if (headerHelper != null) {
            headerHelper.detach();
        }
        // headerWidget is created in onCreateView, so it exists whenever the fragment can be
        // paused.
        headerWidget.stop();
        wasPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.log("NewsFeedFragment onResume");
        if (headerHelper != null) {
            headerHelper.attach();
        }
        // Reloads only after a fresh view. fromCacheOnly is !initialLoad, so only a start with no
        // saved state goes to the network.
        if (!wasPaused) {
            reloadAll(!initialLoad);
            wasPaused = false;
        }
        // The checker starts from the newest shown nid, or from null when the list is empty.
        headerWidget.start(adapter.getDataCount() > 0 ? adapter.getItem(0).getNid() : null);
        getToolbar().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedList.scrollToPosition(0);
            }
        });
    }

    @Override
    public void onDestroy() {
        // The first visible position is saved along with the offset (narrowed to int) and the
        // token; onCreate reads them back and drops positions of 2 or less.
        savedListPosition =
                (((LinearLayoutManager)feedList.getLayoutManager()).findFirstVisibleItemPosition());
        LogUtils.log("NewsFeedFragment onDestroy savedListPosition=" +savedListPosition + " offset=" + offset);
        AppPrefs.saveNewsState((int) offset, savedListPosition, pagingNext, getActivity().getApplicationContext());
        if (headerHelper != null) {
            headerHelper.onDestroy();
        }
        super.onDestroy();
        RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the endless-scroll listener and nulling it stops loadFromCache results that
        // arrive later from touching it.
        feedList.removeOnScrollListener(scrollListener);
        scrollListener = null;
        if (headerWidget != null) {
            headerWidget.destroy();
        }
        super.onDestroyView();
    }

    private void loadMore(int page) {
        // The offset equals the number of items already shown, so the next cache window ends 10
        // rows further down.
        int offset = adapter.getDataCount();
        LogUtils.log("NewsFeedFragment onLoadMore offset=" + offset);
        if (checkedNetworkIds.size() > 0) {
            loadFromCache(offset, checkedNetworkIds);
        } else {
            loadFromCache(offset, networkIds);
            // k rounds the offset down to a multiple of 20 and adds 10, so the network is asked
            // only at offsets 10, 30, 50 and so on. For example, offset 30 gives 1*20+10 = 30, so
            // it loads, while offset 20 gives 30, so it does not.
            int k = offset / 20 * 20 + 10;
            if (offset == k) {
                loadNextPage();
            }
        }

    }

    @Override
    public void onRefresh() {
        LogUtils.log("NewsFeedFragment onRefresh");
        // Sets offset 0 and marks the refresh, so the cache read that follows the network result
        // replaces the list instead of merging into it.
        refreshRequested = true;
        offset = 0;
        reloadAll(false);
    }

    @Override
    public void onAction(String objectId, int id, NewsFeedAdapter.NewsActionType actionType, int pos) {
        switch (actionType) {
            case COMMENT:
                openWallPost(id, true, pos);
                break;
            case REPOST:
                openRepostTarget(objectId, pos);
                break;
            case LIKE_ADD:
                toggleLike(objectId, LikeRequest.LikeAction.ADD);
                break;
            case LIKE_REMOVE:
                toggleLike(objectId, LikeRequest.LikeAction.REMOVE);
                break;
        }
    }

    @Override
    public void onStateChanged(boolean slideOffset) {
        // Pull-to-refresh is disabled while the header helper reports true, so the two gestures do
        // not conflict.
        refreshLayout.setEnabled(!slideOffset);
    }

    @Override
    public void onNewUpdates(int count) {
        LogUtils.log("NewsFeedFragment hasNewsUpdates count=" + count);
        // The banner is shown only when the user has scrolled past position 1. In that case the
        // next load does not jump to the top, so the reading position is kept.
        boolean needScrollToTop = (((LinearLayoutManager)feedList.getLayoutManager()).findFirstVisibleItemPosition()) > 1;
        animateUpdateBanner(needScrollToTop);
        scrollToTopOnLoad = !needScrollToTop;
        // More than 20 updates, or updates already waiting, are deferred until the list reaches
        // the top, where the scroll listener reloads from offset 0.
        if (count > 20 || hasPendingUpdates) {
            hasPendingUpdates = true;
            return;
        }
        if (checkedNetworkIds.size() > 0) {
            loadFromCache(offset, checkedNetworkIds);
        } else {
            loadFromCache(offset, networkIds);
        }
    }

    private void animateUpdateBanner(final boolean show) {
        // Shown means 16dp below the toolbar's measured height; hidden means 50dp above the top
        // edge.
        float fromY = show ?
                KeyboardAwareScroller.measureHeight(getToolbar()) + DisplayUtils.dpToPx(16, getActivity())
                : - DisplayUtils.dpToPx(50, getActivity());
        ObjectAnimator oa = ObjectAnimator.ofFloat(
                updateBanner,
                "translationY",
                fromY);
        oa.setDuration(500);
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The flag changes only when the animation ends, so onOffsetChanged does not fight
                // the animation while it runs.
                bannerVisible = show;
            }
        });
        oa.start();
    }

    @Override
    public void onOffsetChanged(float trans) {
        // While shown, the banner follows the toolbar's translation and keeps the same 16dp gap
        // below it.
        if (bannerVisible) {
            updateBanner.setTranslationY(
                    KeyboardAwareScroller.measureHeight(getToolbar()) + trans + DisplayUtils.dpToPx(16, getActivity())
            );
        }
    }
}
