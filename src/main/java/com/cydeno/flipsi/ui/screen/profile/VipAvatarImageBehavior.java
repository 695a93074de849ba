/*
 * Moves and resizes the avatar on app bar scrolls, like AvatarImageBehavior, but keeps it centered
 * horizontally while expanded. On each change to any AppBarLayout dependency, it records the
 * parent width and the app bar height, caches the child views on first use and clamps the bar's
 * bottom edge to the action bar height. applyScrollOffset then scales the avatar between its
 * maximum and minimum sizes and slides it toward collapsedMargin as the bar collapses. Only the
 * avatar is adjusted; the info block and title are not faded, and the icon size has no lower
 * bound.
 */
package com.cydeno.flipsi.ui.screen.profile;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.utils.DisplayUtils;

public class VipAvatarImageBehavior extends CoordinatorLayout.Behavior {

    private int actionBarHeight;
    private int maxAvatarSize;
    private int minAvatarSize;
    private int margin;
    private int collapsedMargin;
    private int startMargin;
    private int dependentHeight;

    /**
     * Used to center the expanded avatar horizontally.
     */
    private int parentWidth;

    private View dependentView;
    private View avatarView;
    private View infoView;
    private ImageView photoView;
    private ImageView iconView;
    private ImageView vipBadgeView;
    private TextView titleView;

    private final Context context;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return isDependent(parent, (RelativeLayout) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateAvatarLayout(parent, (RelativeLayout) child, dependency);
    }

    public VipAvatarImageBehavior(Context context, AttributeSet attrs) {
        this.context = context;
        loadDimensions();
    }

    private void loadDimensions() {
        TypedValue actionBarTypedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarTypedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(actionBarTypedValue.data, context.getResources().getDisplayMetrics());
        }

        maxAvatarSize = (int) DisplayUtils.dpToPx(120f, context);
        minAvatarSize = (int) DisplayUtils.dpToPx(48f, context);
        startMargin = margin = (int) DisplayUtils.dpToPx(16f, context);
        collapsedMargin = (int) DisplayUtils.dpToPx(56f, context);
    }

    public boolean isDependent(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    public boolean updateAvatarLayout(CoordinatorLayout parent, RelativeLayout child, View appBar) {
        // Read on every change, so the centering follows the current parent width.
        parentWidth = parent.getMeasuredWidth();
        dependentHeight = appBar.getMeasuredHeight();
        dependentView = appBar;

        if (infoView == null) {
            infoView = parent.findViewById(R.id.llInfo);
        }

        if (titleView == null) {
            titleView = (TextView) parent.findViewById(R.id.tvTitleName);
        }

        bindViews(child);
        int offset = appBar.getBottom();
        if (offset < actionBarHeight)
            offset = actionBarHeight;
        applyScrollOffset(offset);
        child.invalidate();
        child.requestLayout();
        return true;
    }

    private void bindViews(View avatarView) {
        if (this.avatarView == null)
            this.avatarView = avatarView;
        if (photoView == null)
            photoView = (ImageView) avatarView.findViewById(R.id.ivPhoto);
        if (iconView == null)
            iconView = (ImageView) avatarView.findViewById(R.id.ivIcon);
        if (vipBadgeView == null)
            vipBadgeView = (ImageView) avatarView.findViewById(R.id.ivVip);
    }

    private void applyScrollOffset(int offset) {
        // Example at density 1 with actionBarHeight 56 and parentWidth 360: the threshold is 116
        // and the centered horMargin is 120. Offset 86 gives scale 0.5, size 84, horMargin (120 −
        // 56) × 0.5 + 56 = 88 and verMargin (86 − 60) × 0.5 = 13.
        int fullVisibleOffset = actionBarHeight + (int) (maxAvatarSize * 0.5f);
        float scrollPercentage = 1f;

        int horMargin = (int) ((parentWidth - maxAvatarSize) * 0.5f);
        int verMargin;
        int avatarSize;

        // Puts the avatar's top half the maximum size above the bar's bottom edge, so the expanded
        // avatar straddles that edge.
        verMargin = offset - (int) (maxAvatarSize * 0.5f);
        if (offset < fullVisibleOffset) {
            scrollPercentage = (float) (offset - actionBarHeight) / (float) (fullVisibleOffset - actionBarHeight);
            avatarSize = (int) (((float) (maxAvatarSize - minAvatarSize)) * scrollPercentage) + minAvatarSize;

            horMargin = (int) (((float) (horMargin - collapsedMargin)) * scrollPercentage);
            horMargin += collapsedMargin;
            verMargin = (int) (((float) (verMargin)) * scrollPercentage);

        } else {
            // At or past the threshold, horMargin and verMargin keep the centered values computed
            // above.
            avatarSize = maxAvatarSize;
        }

        // Hidden only when the scale is exactly 0, that is, when the offset is clamped to
        // actionBarHeight.
        avatarView.setVisibility(scrollPercentage > 0 ? View.VISIBLE : View.INVISIBLE);

        setAvatarSize(avatarSize);
        setPosition(horMargin, verMargin);
    }

    private void setPosition(int x, int y) {
        avatarView.setTranslationX(x);
        avatarView.setTranslationY(y);
    }

    private void setAvatarSize(int sz) {
        if (avatarView.getLayoutParams().width == sz)
            return;

        int px = (int) ((float) sz * 0.92f);
        // Uses the same proportions as AvatarImageBehavior, but the icon has no minimum. For
        // example, size 48 gives a 15 px icon with 1 px padding.
        int isize = (int) ((float) sz * 0.33f);

        avatarView.getLayoutParams().width = sz;
        avatarView.getLayoutParams().height = sz;
        photoView.getLayoutParams().width = px;
        photoView.getLayoutParams().height = px;

        iconView.getLayoutParams().width = isize;
        iconView.getLayoutParams().height = isize;
        int iPad = (int) ((float) isize * .125f);
        iconView.setPadding(iPad, iPad, iPad, iPad);
        vipBadgeView.getLayoutParams().width = isize;
        vipBadgeView.getLayoutParams().height = isize;

    }
}
