/*
 * Lets a RecyclerView wrap its content by measuring its items itself in onMeasure; the base layout
 * manager measures only when both dimensions are exact. Items are fetched one by one through the
 * recycler, their sizes summed along the orientation and maxed across it until the parent's bound
 * is reached, and the total plus padding becomes the measured size. The two-element childSize
 * array carries the latest item size from measureChild back to onMeasure and between passes. When
 * built with a RecyclerView, the manager also switches that view's over-scroll mode depending on
 * whether the content fits.
 */
package com.cydeno.flipsi.ui.custom;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

/**
 * A subclass of LinearLayoutManager which measures its children itself, so that the
 * RecyclerView can wrap its content.
 */
public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
        // Without a RecyclerView the layout params are null and the over-scroll mode is never
        // changed.
        recyclerView = null;
    }

    public LinearLayoutManager(RecyclerView recyclerView) {
        super(recyclerView.getContext());
        this.recyclerView = recyclerView;
        // Only a captured value of OVER_SCROLL_IF_CONTENT_SCROLLS lets onMeasure later switch the
        // view's mode.
        overScrollMode = ViewCompat.getOverScrollMode(recyclerView);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        recyclerView = null;
    }

    public LinearLayoutManager(RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(recyclerView.getContext(), orientation, reverseLayout);
        this.recyclerView = recyclerView;
        overScrollMode = ViewCompat.getOverScrollMode(recyclerView);
    }

    /**
     * Zero size with UNSPECIFIED lets a child take its preferred size along the scrolling axis.
     */
    public static int makeUnspecifiedSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
                          int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        // AT_MOST and EXACTLY both carry an upper bound; only UNSPECIFIED means no limit.
        final boolean hasWidthSize = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean hasHeightSize = heightMode != View.MeasureSpec.UNSPECIFIED;
        final boolean exactWidth = widthMode == View.MeasureSpec.EXACTLY;
        final boolean exactHeight = heightMode == View.MeasureSpec.EXACTLY;
        final int unspecified = makeUnspecifiedSpec();
        if (exactWidth && exactHeight) {
            // We can return here, and let super.onMeasure to do all the stuff
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        final boolean vertical = getOrientation() == VERTICAL;
        // Seeds childSize before the first measurement so an item that is not measured still adds
        // a size.
        initDefaultSize(widthSize, heightSize, vertical);
        int width = 0;
        int height = 0;
        recycler.clear();
        final int stateItemCount = state.getItemCount();
        final int layoutItemCount = getItemCount();
        // Positions at or beyond the state's item count are not measured, so the previous item's
        // size, or the seeded default, is added for them.
        for (int i = 0; i < layoutItemCount; i++) {
            if (vertical) {
                if (!childMeasureDisabled) {
                    if (i < stateItemCount) {
                        // Vertical lists bound the item's width by the parent width and leave its
                        // height unspecified.
                        measureChild(recycler, i, widthSize, unspecified, childSize);
                    } else {
                        onPositionMeasured(i);
                    }
                }
                // Example: items of height 40 under an AT_MOST height of 100 give 40, 80, then
                // 120, so the loop stops at the third item and the height is later clamped to 100.
                height += childSize[1];
                width = Math.max(width, childSize[0]);

                // If we are wrapping content, we have filled the space.
                if (hasHeightSize && height >= heightSize) {
                    break;
                }
            } else {
                if (!childMeasureDisabled) {
                    if (i < stateItemCount) {
                        measureChild(recycler, i, unspecified, heightSize, childSize);
                    } else {
                        onPositionMeasured(i);
                    }
                }
                width += childSize[0];
                height = Math.max(height, childSize[1]);

                // If we are wrapping content, we have filled the space.
                if (hasWidthSize && width >= widthSize) {
                    break;
                }
            }
        }

        int widthResult;
        if (exactWidth) {
            // We do not need to calculate width, if we already know it.
            widthResult = widthSize;
        } else {
            // Padding is added only to computed sizes, and an AT_MOST bound still caps the total.
            widthResult = width + getPaddingLeft() + getPaddingRight();
            if (hasWidthSize) {
                widthResult = Math.min(widthResult, widthSize);
            }
        }

        int heightResult;
        if (exactHeight) {
            // We do not need to calculate height, if we already know it.
            heightResult = heightSize;
        } else {
            heightResult = height + getPaddingTop() + getPaddingBottom();
            if (hasHeightSize) {
                heightResult = Math.min(heightResult, heightSize);
            }
        }

        setMeasuredDimension(widthResult, heightResult);

        // Example: vertical, AT_MOST 500 and content 300 gives 300 < 500, so over-scroll becomes
        // NEVER; content 600 is clamped to 500, which is not below the bound, so it becomes
        // ALWAYS.
        if (recyclerView != null && overScrollMode == ViewCompat.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            // The content fits, so there is nothing to over-scroll
            boolean scrollingDisabled = (vertical && (!hasHeightSize || heightResult < heightSize))
                    || (!vertical && (!hasWidthSize || widthResult < widthSize));
            ViewCompat.setOverScrollMode(recyclerView, scrollingDisabled ?
                    ViewCompat.OVER_SCROLL_NEVER : ViewCompat.OVER_SCROLL_ALWAYS);
        }
    }

    private void onPositionMeasured(int position) {
        // Nothing to do
    }

    private void initDefaultSize(int widthSize, int heightSize, boolean vertical) {
        // Runs only while both values are zero, before the first measurement or after an
        // orientation reset; a vertical list of width 720 then starts at 720 by 100.
        if (childSize[0] == 0 && childSize[1] == 0) {
            if (vertical) {
                childSize[0] = widthSize;
                childSize[1] = defaultSize;
            } else {
                childSize[0] = defaultSize;
                childSize[1] = heightSize;
            }
        }
    }

    /**
     * Resets the cached child size when the orientation changes.
     */
    @Override
    public void setOrientation(int orientation) {
        // The null check is needed because the base constructor can call setOrientation before
        // this class's field initializers have created childSize.
        if (childSize != null && getOrientation() != orientation) {
            childSize[0] = 0;
            childSize[1] = 0;
        }
        super.setOrientation(orientation);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSize, int heightSize,
                              int[] result) {
        final View view;
        try {
            // A position the recycler cannot supply leaves result untouched, so the caller reuses
            // the previous size.
            view = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            return;
        }

        final ViewGroup.LayoutParams p = getRecyclerLayoutParams();
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        final int hMargin = lp.leftMargin + lp.rightMargin;
        final int vMargin = lp.topMargin + lp.bottomMargin;

        // Sets RecyclerView's private mInsetsDirty flag so decoration insets are recomputed for
        // this view; it is set again after measuring so the next layout pass does not reuse the
        // values from this measurement.
        forceInsetsDirty(lp);

        // Get correct generated spec for child view
        calculateItemDecorationsForChild(view, childDecorRect);
        final int hDecoration = getRightDecorationWidth(view) + getLeftDecorationWidth(view);
        final int vDecoration = getTopDecorationHeight(view) + getBottomDecorationHeight(view);

        // Padding, margins and decoration are taken from the parent size before the child's own
        // width rule is applied.
        final int childWidthSpec = getChildMeasureSpecFor(widthSize, hDecoration + hPadding + hMargin,
                lp.width, canScrollHorizontally(), p);
        final int childHeightSpec = getChildMeasureSpecFor(heightSize, vPadding + vMargin + vDecoration,
                lp.height, canScrollVertically(), p);
        view.measure(childWidthSpec, childHeightSpec);

        // Each stored size includes the item's decorations and margins, the full space it takes in
        // the list.
        result[0] = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
        result[1] = getDecoratedMeasuredHeight(view) + lp.bottomMargin + lp.topMargin;

        forceInsetsDirty(lp);
        // Hands the view back so the real layout pass can reuse it.
        recycler.recycleView(view);
    }

    private ViewGroup.LayoutParams getRecyclerLayoutParams() {
        return recyclerView != null ? recyclerView.getLayoutParams() : null;
    }

    private int getChildMeasureSpecFor(int parentSize, int padding, int size, boolean canScroll, ViewGroup.LayoutParams p) {
        // A negative size (MATCH_PARENT or WRAP_CONTENT) along a scrollable axis becomes
        // unbounded, but only when the RecyclerView has layout params; otherwise the standard
        // child spec is used.
        if (p != null && canScroll && size < 0) {
            return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        return getChildMeasureSpec(parentSize, padding, size, canScroll);
    }

    /**
     * Looked up once and shared by every instance.
     */
    private static Field insetsDirtyField = null;
    private static boolean reflectionEnabled = true;

    private static void forceInsetsDirty(RecyclerView.LayoutParams layoutParams) {
        // After one failure reflection stays off for the rest of the process, and insets are no
        // longer marked dirty.
        if (reflectionEnabled) {
            try {
                if (insetsDirtyField == null) {
                    insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                    insetsDirtyField.setAccessible(true);
                }
                insetsDirtyField.set(layoutParams, true);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                disableReflection();
            }
        }
    }

    private static void disableReflection() {
        reflectionEnabled = false;
    }

    /**
     * When true, onMeasure measures no items and adds the current childSize once for each
     * position.
     */
    private boolean childMeasureDisabled;
    /**
     * Width and height of the latest measured item, decorations and margins included.
     */
    private final int[] childSize = new int[2];
    /**
     * Size in pixels along the scrolling axis used before any item has been measured.
     */
    private int defaultSize = 100;
    private final RecyclerView recyclerView;
    private int overScrollMode = ViewCompat.OVER_SCROLL_ALWAYS;
    private final Rect childDecorRect = new Rect();
}
