/*
 * List screen that merges locally cached pages with pages fetched per account from the network. On
 * resume, refreshAccounts loads accounts, builds the network ids offered by the filter bar, prunes
 * stale checked ids, reads the cache from offset 0 and, for a full refresh, starts a network page
 * for each connected account. A finished network page triggers another cache read, and every cache
 * read is answered through onCacheResult; reqCount counts loads still outstanding, and when it
 * reaches zero the spinner stops and the empty text is updated. Filter state is stored in
 * BundleCache under the simple class name and read back in onCreateView; without it, checked ids
 * come from AppPrefs and a full refresh is forced.
 */
package com.cydeno.flipsi.ui.screen;

import android.content.res.Resources;
import android.os.Bundle;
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
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.listener.EndlessScrollListener;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;
import com.cydeno.flipsi.ui.custom.FilterBarMultiCheck;
import com.cydeno.flipsi.utils.BundleCache;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.ErrorFormatter;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, KeyboardAwareScroller.PanelStateListener, FilterBarMultiCheck.OnMultiCheckedChangeListener {

	/**
	 * True when no cached bundle was found; it makes the next onResume do a full network refresh
	 * rather than a cache-only reload.
	 */
	protected boolean isNeedRefresh;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefresh;

	private EndlessScrollListener scrollListener;
	/**
	 * End offset last given to the spinner, so it is only moved when the measured header height
	 * changes.
	 */
	private int refreshOffset;
	/**
	 * Incremented by every cache or network load and decremented only in onNetworkResult,
	 * onCacheResult and onNetworkFailure.
	 */
	protected int reqCount;
	private TextView emptyView;
	private KeyboardAwareScroller toolbarScroller;
	private FilterBarMultiCheck filterBar;
	private boolean hasMore;
	/**
	 * Network ids that have at least one account and are supported by this screen; the filter bar
	 * shows one entry per id.
	 */
	private ArrayList<Integer> filterIds = new ArrayList<>();
	/**
	 * Subset picked in the filter bar; an empty list means all ids in filterIds are loaded.
	 */
	private ArrayList<Integer> checkedIds = new ArrayList<>();
	/**
	 * Lets the async accounts callback rebuild the filter bar only while the fragment is resumed.
	 */
	private boolean resumed;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		emptyView = (TextView) rootView.findViewById(R.id.tvEmptyText);
		// Looked up under the same simple class name that onSaveInstanceState stores under, so any
		// two instances of one subclass share an entry.
		Bundle bundle = BundleCache.takeBundle(this.getClass().getSimpleName());
		LogUtils.log("BaseListFragment onCreateView " + this.getClass().getName());
		if (bundle != null){
			filterIds = bundle.getIntegerArrayList("filterIdList");
			checkedIds = bundle.getIntegerArrayList("checkedIds");
			hasMore = bundle.getBoolean("hasMore");
		} else {
			isNeedRefresh = true;
			// Saved filter is keyed by the full class name, as written by onCheckedIdsChanged.
			checkedIds = AppPrefs.loadFilter(this.getClass().getName(), getActivity()
					.getApplicationContext());
		}
		emptyView.setText(getEmptyTextResId());

		setupList();
		setupToolbarScroll();
		setupFilterBar();
		return rootView;
	}

	private void setupList() {
		LinearLayoutManager layoutManager = createLayoutManager();
		recyclerView.setLayoutManager(layoutManager);
		// Reaching the end of the list asks for the next cached page, starting at the number of
		// items already loaded.
		scrollListener = new EndlessScrollListener(layoutManager, EndlessScrollListener.Direction.DOWNWARD) {
			@Override
			public void onLoadMore(int page) {
				loadNextPage();
			}
		};
		recyclerView.addOnScrollListener(scrollListener);
		recyclerView.setAdapter(createAdapter());
		int bgColor = getBackgroundColor();
		// A color of 0 keeps the list's default background.
		if (bgColor != 0){
			recyclerView.setBackgroundColor(bgColor);
		}
	}

	private void setupToolbarScroll() {
		toolbarScroller = new KeyboardAwareScroller(getActivity());
		toolbarScroller.setRecyclerView(recyclerView);
		toolbarScroller.setToolbar(getToolbar());
		toolbarScroller.setFab(getFab());
		toolbarScroller.setExcludedCount(2);
		// While the keyboard panel is open, onStateChanged disables pull to refresh.
		toolbarScroller.setStateListener(this);
	}

	private void setupFilterBar() {
		// Built once per view; onDestroyView clears it so the next view creates a new bar and puts
		// it into toolbar_content in place of any earlier content.
		if (filterBar == null){
			filterBar = new FilterBarMultiCheck(getActivity());
			filterBar.setBackgroundColor(getResources().getColor(R.color.myPrimaryColor));
			FrameLayout.LayoutParams layoutParams =
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
			LinearLayout toolbarContent =
					(LinearLayout) getActivity().findViewById(R.id.toolbar_content);
			toolbarContent.removeAllViews();
			toolbarContent.addView(filterBar, layoutParams);
		}
		filterBar.setIdList(filterIds);
		filterBar.setCheckedIds(checkedIds);
		filterBar.setVisibilityButtonGroup(View.VISIBLE);
		// With zero or one network there is nothing to choose, so the bar collapses to height 0
		// and no change listener is set.
		if (filterIds.size() <= 1){
			filterBar.setVisibilityButtonGroup(View.GONE);
			filterBar.getLayoutParams().height = 0;
			// Runs after the bar height is set, because setupRefreshLayout measures the bar.
			setupRefreshLayout();
		} else {
			Resources resources = getActivity().getResources();
			int daggerHeight = resources.getDimensionPixelSize(R.dimen.filter_bar_height);
			filterBar.getLayoutParams().height = daggerHeight;
			filterBar.setOnMultiCheckedChangeListener(this);
			setupRefreshLayout();
		}
	}

	protected void setupRefreshLayout() {
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(R.color.myAccentColor);
		int header = KeyboardAwareScroller.measureHeight((View) getToolbar());
		int filter = KeyboardAwareScroller.measureHeight(filterBar);
		int extraHeight = header + filter;
		// Top padding moves the first item below the toolbar and filter bar that sit over the
		// list.
		recyclerView.setPadding(0, extraHeight, 0, 0);
		// The spinner travels one circle diameter either side of the header bottom; heights
		// summing to 104 px with a 40 px circle give start 64 and end 144.
		int start = extraHeight - swipeRefresh.getProgressCircleDiameter();
		int end = extraHeight + swipeRefresh.getProgressCircleDiameter();
		swipeRefresh.setDistanceToTriggerSync((int) DisplayUtils.dpToPx(84f, getActivity()));
		// Refreshing is switched off while the offset is moved and then restored, so the current
		// spinner state is kept.
		if (end != refreshOffset){
			boolean refreshing = swipeRefresh.isRefreshing();
			swipeRefresh.setRefreshing(false);
			refreshOffset = end;
			swipeRefresh.setProgressViewOffset(false, start, refreshOffset);
			swipeRefresh.setRefreshing(refreshing);
		}
	}

	protected void refreshAccounts(final boolean onlyAuth) {
		if (getActivity() != null){
			// Hidden while accounts load; onCacheResult or showEmptyState decides it again.
			emptyView.setVisibility(View.GONE);
			final FlipsiWebSManager webSManager = FlipsiWebSManager
					.getInstance(getActivity().getApplicationContext());
			final AccountStorage accountStorage = AccountStorage
					.getInstance(getActivity().getApplicationContext());
			accountStorage.getAccountsAsync(true, new AccountStorage.AccountsCallback() {
				@Override
				public void onAccountsLoaded(ArrayList<Account> accounts) {
					// The fragment may have been detached while accounts were loading.
					if (getActivity() != null){
						filterIds.clear();
						ArrayList<Integer> supportedNetworks = getSupportedNetworkIds();
						for (Account account: accounts){
							// Keeps each supported network once; accounts on networks 1, 1 and 3
							// with supported ids 1 and 2 give filterIds of just 1.
							if (!filterIds.contains(account.getNetworkId())
									&& supportedNetworks.contains(account.getNetworkId())){
								filterIds.add(account.getNetworkId());
							}
						}
						if (filterIds.size() > 0) {
							// Drops checked ids whose network no longer has an account.
							Iterator<Integer> iterator = checkedIds.iterator();
							while (iterator.hasNext()){
								Integer integer = iterator.next();
								if (!filterIds.contains(integer)){
									iterator.remove();
								}
							}
							// Only rebuilt while resumed, when the view and toolbar strip are in
							// place.
							if (resumed){
								setupFilterBar();
							}
							// The cache is read first so stored items show before network pages
							// arrive.
							loadFromCache(0);

							// A network page is requested for each supported account that the web
							// service manager holds, only for a full refresh and while its service
							// is connected.
							if (!onlyAuth && webSManager.isServiceConnected()) {
								for (Account account: webSManager.getAccounts()){
									if (supportedNetworks.contains(account.getNetworkId())){
										loadFromNetwork(0, account);
									}
								}
							}
							isNeedRefresh = false;
						} else {
							// With no supported accounts the spinner stops and the subclass shows
							// its empty state; isNeedRefresh is left as it was.
							swipeRefresh.setRefreshing(false);
							showEmptyState();
						}
					}
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntegerArrayList("filterIdList", filterIds);
		outState.putIntegerArrayList("checkedIds", checkedIds);
		outState.putBoolean("hasMore", hasMore);
		// Also kept in BundleCache, which onCreateView reads instead of the savedInstanceState
		// argument.
		BundleCache.storeBundle(this.getClass().getSimpleName(), outState);
	}

	@Override
	public void onDestroyView() {
		recyclerView.removeOnScrollListener(scrollListener);
		scrollListener = null;
		// Cleared so the next onCreateView builds a new filter bar for the new view.
		filterBar = null;
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// A resumed flag of false stops the accounts callback from rebuilding the filter bar.
		resumed = false;
		if (toolbarScroller != null) {
			toolbarScroller.detach();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		if (toolbarScroller != null) {
			toolbarScroller.attach();
		}
		// The first resume after a cache miss does a full refresh; later resumes only reload the
		// cache.
		refreshAccounts(!isNeedRefresh);
	}

	@Override
	public void onDestroy() {
		if (toolbarScroller != null) {
			toolbarScroller.onDestroy();
		}
		super.onDestroy();
	}

	protected void loadNextPage(){
		loadFromCache(getLoadedItemCount());
	}

	private void loadFromNetwork(long offset, Account account) {
		if (getActivity() != null){
			// Balanced by onNetworkResult or onNetworkFailure.
			reqCount++;
			LogUtils.log("BaseListFragment loadFromNetwork reqCount=" + reqCount);
			swipeRefresh.setRefreshing(true);
			loadAccountPage(offset, account);
		}
	}


	private void loadFromCache(long offset){
		if (getActivity() != null) {
			reqCount++;
			LogUtils.log("BaseListFragment loadFromCache reqCount=" + reqCount);
			swipeRefresh.setRefreshing(true);
			// An empty selection loads every network the filter bar offers.
			if (checkedIds.size() > 0) {
				loadCachedPage(offset, checkedIds);
			} else {
				loadCachedPage(offset, filterIds);
			}
		}
	}

	protected void onNetworkResult(long offset) {
		reqCount--;
		LogUtils.log("BaseListFragment onResultFromNetwork=" + reqCount);
		// The cache read counts as a new request, so the spinner keeps running until the cache
		// answers.
		loadFromCache(offset);
	}

	protected void onCacheResult(ArrayList<?> items, long offset, boolean hasMore) {
		LogUtils.log("BaseListFragment onResultFromCache offset=" + offset + " hasMore=" + hasMore
				+ " isNeedRefresh=" + isNeedRefresh);
		if (getActivity() != null) {
			// Offset 0 means a fresh first page, so endless scrolling starts over and the list
			// jumps to the top.
			if (scrollListener != null && offset == 0) {
				scrollListener.reset();
				recyclerView.scrollToPosition(0);
			}
			// A null page leaves the list and hasMore untouched but still counts as finished.
			if (items != null) {
				this.hasMore = hasMore;
				setHasMore(hasMore);
				onItemsLoaded(items);
				if (scrollListener != null) {
					// Once no more pages exist, the listener is held in loading state so it stops
					// asking for more.
					scrollListener.setLoading(!hasMore);
				}
			}
			if (isNeedRefresh){
				// Cleared before the refresh so this branch runs once.
				isNeedRefresh = false;
				swipeRefresh.setRefreshing(true);
				refreshAccounts(false);
			}
			reqCount--;
			LogUtils.log("BaseListFragment onResultFromCache reqCount=" + reqCount);
			// Clamped to 0 so extra decrements do not leave the count below zero.
			if (reqCount <= 0) {
				swipeRefresh.setRefreshing(false);
				reqCount = 0;
				emptyView.setVisibility((getLoadedItemCount() > 0 ? View.GONE : View.VISIBLE));
			}
		}
	}

	public void onNetworkFailure(int networkId, ServiceException exception) {
		LogUtils.log("BaseListFragment onRequestNetworkFailure reqCount=" + reqCount);
		// A failed page counts as finished, and the list is told there is nothing more to load.
		setHasMore(false);
		reqCount--;
		if (reqCount <= 0) {
			swipeRefresh.setRefreshing(false);
			reqCount = 0;
		}
		String errorDescription = ErrorFormatter.errorCodeFromMessage(networkId,
				1, exception.getLocalizedMessage());
		if (getActivity() != null){
			Toast.makeText(getActivity(), getString(R.string.connection_error) + errorDescription, Toast.LENGTH_LONG).show();
		}
		// The failure is also reported to Flurry analytics with the network id and message.
		FlurryAgent.onError("ChatsListScreenError", "Error load messages from "
				+ networkId + errorDescription + ": "
				+ exception.getLocalizedMessage(), exception);
	}

	protected abstract int getLoadedItemCount();

	protected abstract void showEmptyState();

	@Override
	public void onStateChanged(boolean opened) {
		// Pull to refresh is off while the keyboard panel is open.
		swipeRefresh.setEnabled(!opened);
	}

	protected abstract void setHasMore(boolean hasMore);

	protected abstract void onItemsLoaded(ArrayList<?> items);

	protected abstract RecyclerView.Adapter createAdapter();

	protected abstract LinearLayoutManager createLayoutManager();

	/**
	 * reqCount is only lowered through onNetworkResult or onNetworkFailure, so each call needs one
	 * of them for the spinner to stop.
	 */
	protected abstract void loadAccountPage(long offset, Account account);


	/**
	 * Each call needs a matching onCacheResult for reqCount to return to zero.
	 */
	protected abstract void loadCachedPage(long offset, ArrayList<Integer> filterIds);

	protected abstract ArrayList<Integer> getSupportedNetworkIds();

	protected abstract int getEmptyTextResId();



	protected abstract int getBackgroundColor();

	@Override
	public void onCheckedIdsChanged(ArrayList<Integer> aCheckedList) {
		// Copied into the existing list rather than replacing it.
		checkedIds.clear();
		checkedIds.addAll(aCheckedList);
		AppPrefs.saveFilter(aCheckedList, this.getClass().getName(),
				getActivity().getApplicationContext());
		// Saved under the full class name for the next cache miss, then the list reloads from
		// offset 0.
		loadFromCache(0);
	}

	@Override
	public void onRefresh() {
		// Pull to refresh always does a full refresh that includes network pages.
		refreshAccounts(false);
	}

}
