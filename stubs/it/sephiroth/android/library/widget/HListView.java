// Stand-in for it.sephiroth.android.library.widget.HListView (HListView library), which no
// registry serves.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A horizontal list: every adapter item is laid out left to right at its measured width and the
 * row scrolls sideways by drag or fling. A tap reports the item under it. The views are made
 * again whenever the adapter's data changes, so it suits short lists.
 */
public class HListView extends AdapterView<ListAdapter> {
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            addItemViews();
        }

        @Override
        public void onInvalidated() {
            addItemViews();
        }
    };
    private ListAdapter adapter;
    private int contentWidth;
    private int pendingSelection = -1;
    private int pendingOffset;

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollTo(clampScroll(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        return performItemClick(child, i, adapter.getItemId(i));
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        addItemViews();
    }

    /**
     * Scrolls the item at the position to the left edge (as far as the row allows).
     */
    public void setSelection(int position) {
        if (position < 0 || position >= getChildCount() || isLayoutRequested()) {
            pendingSelection = position;
            pendingOffset = getPaddingLeft();
            return;
        }
        scroller.forceFinished(true);
        scrollTo(clampScroll(getChildAt(position).getLeft() - getPaddingLeft()), 0);
    }

    /**
     * Scrolls smoothly until the item at the position starts offset pixels from the left edge
     * (at once, if the row is not laid out yet).
     */
    public void smoothScrollToPositionFromLeft(int position, int offset) {
        if (position < 0 || position >= getChildCount() || isLayoutRequested()) {
            pendingSelection = position;
            pendingOffset = offset;
            return;
        }
        int target = clampScroll(getChildAt(position).getLeft() - offset);
        scroller.forceFinished(true);
        scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
        postInvalidateOnAnimation();
    }

    private void addItemViews() {
        // Android's AdapterView, which the library's follows, throws on addView and
        // removeAllViews. This stub allows both, and it rebuilds every child on each data change
        // instead of recycling views.
        removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // convertView is always null here, so the adapter inflates every item anew. The
                // library passes back recycled views.
                View child = adapter.getView(i, null, this);
                addView(child, child.getLayoutParams() != null ? child.getLayoutParams() : generateDefaultLayoutParams());
            }
        }
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int childWidthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(), lp.height);
            child.measure(childWidthSpec, childHeightSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x + getPaddingRight();
        if (pendingSelection >= 0 && pendingSelection < getChildCount()) {
            scrollTo(clampScroll(getChildAt(pendingSelection).getLeft() - pendingOffset), 0);
        } else {
            scrollTo(clampScroll(getScrollX()), 0);
        }
        pendingSelection = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    private int maxScroll() {
        return Math.max(0, contentWidth - getWidth());
    }

    private int clampScroll(int x) {
        return Math.max(0, Math.min(x, maxScroll()));
    }
}
