/*
 * Shows the store's products in a list that can be filtered by product type and refreshed by
 * swiping. Data comes from ContentRepository: loadProductsFromCache reads stored content, passes
 * the available products to showProducts and the bought ones to StoreManager, while loadProducts
 * asks the server. A content observer on the provider reloads from cache whenever stored content
 * changes. pendingRequests counts open requests, and refreshRequested decides whether a resume, or
 * an empty cache, goes to the network. The filter selection is saved in preferences, and across
 * view rebuilds through BundleCache.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.leakcanary.RefWatcher;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.StoreManager;
import com.cydeno.flipsi.network.requests.ContentRequest;
import com.cydeno.flipsi.objects.Bought;
import com.cydeno.flipsi.objects.Content;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.provider.ProviderContract;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;
import com.cydeno.flipsi.ui.adapters.ProductAdapter;
import com.cydeno.flipsi.ui.custom.FilterBarMultiCheck;
import com.cydeno.flipsi.ui.custom.TextFilterBarMultiCheck;
import com.cydeno.flipsi.ui.drawer.DrawerItem;
import com.cydeno.flipsi.utils.BundleCache;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;

public class StoreFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ProductAdapter.OnProductClickListener, KeyboardAwareScroller.PanelStateListener, FilterBarMultiCheck.OnMultiCheckedChangeListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ProductAdapter adapter;
    private LinearLayout emptyTextLayout;
    /**
     * Raised for each request started and lowered when it ends. It is reset to 0 when it drops
     * below zero or when a cache read fails.
     */
    private int pendingRequests;

    /**
     * Product types the user has selected; an empty list shows every product.
     */
    private ArrayList<Integer> checkedIds;

    private ArrayList<Integer> filterIds;

    private TextFilterBarMultiCheck filterBar;
    private int sortCheckedId;
    /**
     * The last end offset given to the spinner. updateRefreshLayout compares against it, so the
     * spinner is moved only when the padding changes.
     */
    private int refreshOffset;
    private StoreContentObserver contentObserver;
    /**
     * True when the next load should also go to the server. It is set on first creation and on a
     * swipe, and cleared when a server request returns.
     */
    private boolean refreshRequested;
    private KeyboardAwareScroller scrollHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // product type ids of the filter bar, in the order of its names
        filterIds = new ArrayList<>();
        // In line with the names list, type 4 pairs with backgrounds and type 3 with stickers.
        filterIds.add(4);
        filterIds.add(3);
        setHasOptionsMenu(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store, container, false);

        bindViews(view);
        setupRecyclerView();

        // Returns the state that onSaveInstanceState stored under the class's simple name. Without
        // it, the filter saved in preferences is used and a server refresh is marked for the first
        // resume.
        Bundle bundle = BundleCache.takeBundle(getClass().getSimpleName());
        if (bundle != null) {
            checkedIds = bundle.getIntegerArrayList("checkedIds");
            sortCheckedId = bundle.getInt("sortCheckedId");
        } else {
            checkedIds = AppPrefs.loadFilter(StoreFragment.class.getName(), getActivity().getApplicationContext());
            refreshRequested = true;
        }

        setupScrollHelper();
        setupFilterBar();

        try {
            // The constructor declares checked exceptions, hence the catch. If it throws,
            // contentObserver stays null.
            contentObserver = new StoreContentObserver(new Handler());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The second argument, true, also reports changes to URIs below the one built here.
        getActivity().getContentResolver().
                registerContentObserver(ProviderContract.Content.CONTENT_URI.buildUpon().appendPath("#").build(), true, contentObserver);
        return view;
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        emptyTextLayout = (LinearLayout) view.findViewById(R.id.llEmptyText);
    }

    protected void setupRecyclerView() {

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(lm);
        adapter = new ProductAdapter(getActivity());
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void setupScrollHelper() {
        scrollHelper = new KeyboardAwareScroller(getActivity());
        scrollHelper.setRecyclerView(recyclerView);
        scrollHelper.setToolbar(getToolbar());
        scrollHelper.setExcludedCount(2);
        scrollHelper.setStateListener(this);

    }

    protected void setupFilterBar() {
        // filterBar is cleared in onDestroyView, so each new view builds a fresh bar. That bar
        // replaces whatever other screens put into the activity's toolbar_content.
        if (filterBar == null) {
            filterBar = new TextFilterBarMultiCheck(getActivity());

            filterBar.setBackgroundColor(getResources().getColor(R.color.myPrimaryColor));
            filterBar.setBackgroundResourceName("fb_market");
            filterBar.setIdList(filterIds);

            ArrayList<String> nameList = new ArrayList<>();
            nameList.add(getString(R.string.product_type_backgrounds));
            nameList.add(getString(R.string.product_type_stickers));
            filterBar.setNameList(nameList);

            int filterBarHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.filter_bar_height);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, filterBarHeight);

            LinearLayout baseToolbarContent = (LinearLayout) getActivity().findViewById(R.id.toolbar_content);
            baseToolbarContent.removeAllViews();
            baseToolbarContent.addView(filterBar, lp);
        }
        // Runs on every call, so a restored or preference-loaded selection reaches the bar.
        filterBar.setCheckedIds(checkedIds);
        filterBar.setVisibilityButtonGroup(View.VISIBLE);
        filterBar.setOnMultiCheckedChangeListener(this);
        updateRefreshLayout();

    }

    protected void updateRefreshLayout() {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.myAccentColor);

        // The list is padded by the toolbar and filter bar heights so its first row starts below
        // them, and the spinner travels within a band around that edge. For example, a padding of
        // 200 with a 40 px circle gives start 160 and end 240.
        int padding = KeyboardAwareScroller.measureHeight((View) getToolbar()) + KeyboardAwareScroller.measureHeight(filterBar);

        recyclerView.setPadding(0, padding, 0, 0);
        int start = padding - refreshLayout.getProgressCircleDiameter();
        int end = padding + refreshLayout.getProgressCircleDiameter();
        refreshLayout.setDistanceToTriggerSync((int) DisplayUtils.dpToPx(84.0F, getActivity()));

        // The refreshing state is read, cleared and restored around setProgressViewOffset. When
        // end equals the last applied offset, the whole step is skipped.
        if (end != refreshOffset) {
            boolean refreshing = refreshLayout.isRefreshing();
            refreshLayout.setRefreshing(false);
            refreshOffset = end;
            refreshLayout.setProgressViewOffset(false, start, refreshOffset);
            refreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * The cache is always read first; fromCache true skips the server request.
     */
    protected void loadData(boolean fromCache) {
        emptyTextLayout.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        loadProductsFromCache();
        if (!fromCache) {
            loadProducts();
        }
    }

    private void loadProducts() {
        refreshLayout.setRefreshing(true);
        // Matched by a decrement in each of the two callbacks.
        pendingRequests++;
        final Context context = getActivity().getApplicationContext();
        ContentRepository.getInstance(context).execute(new ContentRequest(context), "content", -1L, new RequestListener<Content>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                LogUtils.log("StoreFragment loadProducts onRequestFailure " + spiceException);
                Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
                pendingRequests--;
                // On a server failure, a toast is shown and the cached copy is read again.
                loadProductsFromCache();
                refreshRequested = false;
            }

            @Override
            public void onRequestSuccess(Content content) {
                // Success changes no views here. The spinner stops later, in a cache callback that
                // finds no requests left.
                refreshRequested = false;
                pendingRequests--;
            }
        });
    }

    private void loadProductsFromCache() {
        // Callbacks may arrive after the fragment is detached, so the start and each callback
        // check for an activity.
        if (getActivity() == null) return;
        refreshLayout.setRefreshing(true);
        pendingRequests++;
        LogUtils.log("StoreFragment loadProductsFromCache ");
        ContentRepository.getInstance(getActivity().getApplicationContext()).loadContent(new RequestListener<Content>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                LogUtils.log("StoreFragment loadProductsFromCache onRequestFailure " + spiceException);
                if (getActivity() != null) {
                    refreshLayout.setRefreshing(false);
                    // A failed cache read stops the spinner and clears the count outright, which
                    // also drops any server request still counted.
                    pendingRequests = 0;
                }
            }

            @Override
            public void onRequestSuccess(Content content) {
                LogUtils.log("StoreFragment loadProductsFromCache onComplete1");
                if (getActivity() == null) return;
                pendingRequests--;
                // For example, starting both a cache and a server load gives 2. The cache success
                // brings it to 1, so the spinner keeps turning until a later cache success brings
                // the count to 0 or below.
                if (pendingRequests <= 0) {
                    refreshLayout.setRefreshing(false);
                    pendingRequests = 0;
                }

                // Padding and spinner offset are recomputed after every successful cache read.
                updateRefreshLayout();
                if (content != null) {
                    LogUtils.log("StoreFragment loadProductsFromCache onComplete2 " + content.getCode());
                    // Only code 0 shows products and hands the bought list to StoreManager. Any
                    // other code leaves the list as it was.
                    switch (content.getCode()) {
                        case 0:
                            showProducts((ArrayList<Product>) content.getAvailable());
                            StoreManager.getInstance(getActivity()).loadPackets((ArrayList<Bought>) content.getBought());
                            break;
                        default:
                            break;
                    }
                } else {
                    //no cache
                    if (refreshRequested) {
                        // With no cache, a pending refresh goes on to the server. Without one,
                        // nothing more is loaded.
                        loadProducts();
                    }
                }
            }
        });
    }

    protected void showProducts(ArrayList<Product> products) {

        // A null product list only shows the empty text and keeps the adapter's old contents.
        if (products == null) {
            emptyTextLayout.setVisibility(View.VISIBLE);
        } else {

            // For example, checkedIds of [3] keeps only type 3 products, while an empty selection
            // skips filtering.
            if (checkedIds.size() > 0) {
                ArrayList<Product> filteredProducts = new ArrayList<>();
                for (Product item : products) {
                    if (checkedIds.contains(item.getType())) {
                        filteredProducts.add(item);
                    }
                }
                products = filteredProducts;
            }
            adapter.updateProducts(products);
            // Each new list is shown from its first row.
            recyclerView.scrollToPosition(0);

            // The empty text shows whenever filtering leaves nothing.
            emptyTextLayout.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The add-coins item is consumed without any action.
        if (item.getItemId() == R.id.action_add_coins) {
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedIdsChanged(ArrayList<Integer> ids) {
        // Copies the selection into the existing list, saves it, and filters again from the cache
        // without a server call.
        checkedIds.clear();
        checkedIds.addAll(ids);
        AppPrefs.saveFilter(ids, StoreFragment.class.getName(), getActivity().getApplicationContext());
        loadProductsFromCache();
    }

    @Override
    public void onRefresh() {
        // Starts both cache and server loads, then marks a refresh as requested. The server
        // callback clears the flag when it returns.
        loadData(false);
        refreshRequested = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("checkedIds", checkedIds);
        outState.putInt("sortCheckedId", sortCheckedId);
        // Also kept in BundleCache, so onCreateView can restore the filter when the view is
        // rebuilt within the same process.
        BundleCache.storeBundle(getClass().getSimpleName(), outState);
    }

    @Override
    public void onDestroyView() {
        // Cleared so that setupFilterBar installs a new bar with the next view.
        filterBar = null;

        // Matches the registration made in onCreateView.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        contentObserver = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scrollHelper != null)
            scrollHelper.detach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (scrollHelper != null)
            scrollHelper.attach();
        // Every resume reloads the list. Only the cache is read unless a refresh is pending, as on
        // first creation.
        loadData(!refreshRequested);
    }

    @Override
    protected int getTitleResId() {
        return R.string.market;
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
        return DrawerItem.DrawerItemType.STORE;
    }

    @Override
    public void onDestroy() {
        if (scrollHelper != null)
            scrollHelper.onDestroy();
        LogUtils.log("FriendsFragment onDestroy");
        super.onDestroy();
        RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null)
            refWatcher.watch(this);
    }

    @Override
    public void onItemClick(Product product, View imageView) {
        LogUtils.log("FriendsFragment onProductClick " + product);

        FragmentManager f = getFragmentManager();
        final Fragment fragment = ProductDetailFragment.newInstance(product);
        f.beginTransaction().replace(R.id.container, fragment, "ProductDetailFragment").addToBackStack(null).commit();

    }

    @Override
    public void onStateChanged(boolean isPanelShown) {
        // Swipe-to-refresh is disabled while the panel is shown.
        refreshLayout.setEnabled(!isPanelShown);
    }


    /**
     * Reloads from the cache whenever the observed content URI reports a change. It runs on the
     * Handler passed in, which here is one created on the thread that built the view.
     */
    public class StoreContentObserver extends ContentObserver {
        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public StoreContentObserver(Handler handler) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadProductsFromCache();
            LogUtils.log("StoreScreen MyContentObserver onChange1 " + selfChange);
        }
    }
}
