/*
 * Paging scroll listener for a RecyclerView with a LinearLayoutManager. On each scroll it checks
 * whether the list is near its end (DOWNWARD) or its start (UPWARD), and if no load is in progress
 * it raises the page number and calls onLoadMore. The subclass calls setLoading(false) when a page
 * has arrived. loading starts true, so no load fires until that first call.
 */
package com.cydeno.flipsi.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public static String TAG = EndlessScrollListener.class.getSimpleName();

    public enum Direction{
        DOWNWARD, UPWARD
    }

    int firstVisibleItem;
    int visibleItemCount;
    int totalItemCount;
    private int previousTotal = 0;
    private boolean loading = true;
    /**
     * How many items from the edge trigger a load: with 2, loading starts once the third item from
     * the edge is first visible.
     */
    private int visibleThreshold = 2;
    /**
     * Page 1 is treated as already loaded, so the first onLoadMore call receives 2.
     */
    private int currentPage = 1;

    private LinearLayoutManager layoutManager;
    private Direction direction;

    public EndlessScrollListener(LinearLayoutManager layoutManager, Direction direction) {
        this.layoutManager = layoutManager;
        this.direction = direction;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        visibleItemCount = recyclerView.getChildCount();
        // One is subtracted from the item count. Example, DOWNWARD: 20 items give 19, 5 visible
        // and first visible 12 give 19 - 5 = 14 <= 12 + 2, so a load starts.
        totalItemCount = layoutManager.getItemCount() - 1;
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        if (!loading) {
            if ((direction == Direction.DOWNWARD) && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                loadMore();
            } else if ((direction == Direction.UPWARD) && (firstVisibleItem <= visibleThreshold)) {
                loadMore();
            }
        }
    }

    public void setLoading(boolean loading)
    {
        this.loading = loading;
    }

    /**
     * Sets loading to true after calling onLoadMore, so further scrolling cannot fire again until
     * the subclass calls setLoading(false).
     */
    private void loadMore()
    {
        currentPage++;
        onLoadMore(currentPage);
        loading = true;
    }

    /**
     * Returns to page 1 and to the loading state, so setLoading(false) is needed again before the
     * next page can be requested.
     */
    public void reset()
    {
        this.previousTotal = 0;
        this.loading = true;
        this.currentPage = 1;
    }

    public abstract void onLoadMore(int page);
}
