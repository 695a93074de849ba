// Stand-in for android-spinnerwheel's AbstractWheel (antistatic.spinnerwheel), which no registry
// serves.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;

/**
 * A vertical wheel of adapter items with the current item in the middle and the others fading
 * above and below it. Dragging or flinging turns it; on release it settles on the nearest item,
 * which becomes the current one, and the scrolling listeners are told.
 */
public abstract class AbstractWheel extends ViewGroup {
    private static final int SETTLE_DURATION_MS = 300;

    private final ArrayList<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    /**
     * For each child, its row relative to the current item: 0 is the middle, -1 the row above.
     */
    private final ArrayList<Integer> childRows = new ArrayList<>();
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private AbstractWheelTextAdapter adapter;
    private int currentItem;
    private int visibleItems = 5;
    private boolean cyclic;
    private int itemHeight;
    /**
     * How far the items are moved down from their resting places, in pixels.
     */
    private int scrollingOffset;
    private int lastScrollerY;
    private boolean scrolling;
    private boolean flinging;
    private boolean settling;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                flinging = false;
                settling = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scrolling) {
                    scrolling = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(AbstractWheel.this);
                    }
                }
                moveBy((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (scrolling) {
                    flinging = true;
                    lastScrollerY = 0;
                    scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                    postInvalidateOnAnimation();
                }
                return true;
            }
        });
    }

    /**
     * The library's setViewAdapter takes any WheelViewAdapter; this stub accepts only an
     * AbstractWheelTextAdapter.
     */
    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        addItemViews();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        addItemViews();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        addItemViews();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // An index outside the items of a non-cyclic wheel is clamped to the first or last item
        // here; the library's setCurrentItem returns without any change for such an index.
        currentItem = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        scrollingOffset = 0;
        addItemViews();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter != null ? adapter.getItemsCount() : 0;
    }

    /**
     * Moves the items down by dy pixels (up when negative); each half item passed changes the
     * current item. A wheel that is not cyclic stops at its first and last items.
     */
    private void moveBy(int dy) {
        int count = getItemsCount();
        if (count == 0 || itemHeight == 0) {
            return;
        }
        scrollingOffset += dy;
        int oldItem = currentItem;
        while (scrollingOffset > itemHeight / 2) {
            scrollingOffset -= itemHeight;
            currentItem--;
        }
        while (scrollingOffset < -itemHeight / 2) {
            scrollingOffset += itemHeight;
            currentItem++;
        }
        if (cyclic) {
            currentItem = ((currentItem % count) + count) % count;
        } else if (currentItem < 0 || (currentItem == 0 && scrollingOffset > 0)) {
            currentItem = 0;
            scrollingOffset = 0;
        } else if (currentItem >= count - 1 && (currentItem > count - 1 || scrollingOffset < 0)) {
            currentItem = count - 1;
            scrollingOffset = 0;
        }
        if (currentItem != oldItem) {
            addItemViews();
        } else {
            requestLayout();
        }
    }

    private void settle() {
        flinging = false;
        settling = true;
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, -scrollingOffset, SETTLE_DURATION_MS);
        postInvalidateOnAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrolling && !flinging) {
            settle();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            moveBy(y - lastScrollerY);
            lastScrollerY = y;
            postInvalidateOnAnimation();
        } else if (flinging) {
            settle();
        } else if (settling) {
            settling = false;
            scrolling = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }

    /**
     * The views of the visible items, one more above and below, from top to bottom; a gap in a
     * wheel that is not cyclic is left empty.
     */
    private void addItemViews() {
        removeAllViews();
        childRows.clear();
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            View child = adapter.getItem(index, null, this);
            childRows.add(i);
            addView(child);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        itemHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
            itemHeight = Math.max(itemHeight, getChildAt(i).getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(
                itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int center = (b - t - itemHeight) / 2 + scrollingOffset;
        float fadeDistance = (visibleItems / 2 + 1) * (float) itemHeight;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int top = center + childRows.get(i) * itemHeight;
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + itemHeight);
            float distance = Math.abs(top + itemHeight / 2f - (b - t) / 2f);
            child.setAlpha(Math.max(0f, 1f - distance / fadeDistance));
        }
    }
}
