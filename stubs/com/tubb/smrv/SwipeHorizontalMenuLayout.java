// Stand-in for SwipeHorizontalMenuLayout (com.tubb.smrv, SwipeMenuRecyclerView), which no
// registry serves.
package com.tubb.smrv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A row whose first child is the content and whose second child is a menu hidden beyond its
 * right edge. Swiping the row left reveals the menu; on release it snaps open when more than half
 * shown, else closed.
 */
public class SwipeHorizontalMenuLayout extends FrameLayout {
    private final OverScroller scroller;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;

    public SwipeHorizontalMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeHorizontalMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void smoothCloseMenu() {
        smoothScrollTo(0);
    }

    /**
     * The menu here is simply the second child, and only a menu on the right is supported, unlike
     * the SwipeMenuRecyclerView library, which finds its content and menu views by their view ids
     * and can also show a menu on the left.
     */
    private View getMenuView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getMenuWidth() {
        View menu = getMenuView();
        return menu != null ? menu.getMeasuredWidth() : 0;
    }

    private void smoothScrollTo(int x) {
        scroller.forceFinished(true);
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
        postInvalidateOnAnimation();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childLeft = i == 0 ? getPaddingLeft() : width;
            child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
            downY = event.getY();
            dragging = false;
            scroller.forceFinished(true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startDragIfSwiped(event);
        }
        return dragging;
    }

    /**
     * Taps go to the row's own click handling; a sideways swipe drags the menu instead, and a tap
     * while the menu is open closes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                dragging = false;
                super.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startDragIfSwiped(event)) {
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    int x = getScrollX() + (int) (lastX - event.getX());
                    scrollTo(Math.max(0, Math.min(x, getMenuWidth())), 0);
                    lastX = event.getX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    smoothScrollTo(getScrollX() > getMenuWidth() / 2 ? getMenuWidth() : 0);
                    return true;
                }
                if (getScrollX() > 0 && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    smoothCloseMenu();
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            default:
                break;
        }
        super.onTouchEvent(event);
        return true;
    }

    private boolean startDragIfSwiped(MotionEvent event) {
        float dx = event.getX() - downX;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
            dragging = true;
            lastX = event.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }
}
