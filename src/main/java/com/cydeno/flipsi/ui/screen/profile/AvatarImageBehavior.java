/*
 * Moves and resizes the profile avatar inside a CoordinatorLayout as the app bar scrolls. Any
 * AppBarLayout counts as a dependency, and each change calls updateAvatarLayout, which caches the
 * avatar, photo, icon, badge, info and title views on first use. The app bar's bottom edge,
 * clamped to at least the action bar height, is the offset the rest works from. applyScrollOffset
 * scales and moves the avatar, updateInfoVisibility fades the info block in and updateTitleAlpha
 * fades the title out. All sizes come from the theme's action bar height and fixed dp values read
 * once in the constructor.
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

public class AvatarImageBehavior extends CoordinatorLayout.Behavior {

    /**
     * Stays 0 if the theme does not resolve actionBarSize.
     */
    private int actionBarHeight;
    private int maxAvatarSize;
    private int minAvatarSize;
    private int margin;
    /**
     * Horizontal translation of the avatar when the bar is fully collapsed. startMargin is the one
     * used when fully expanded.
     */
    private int collapsedMargin;
    private int startMargin;
    /**
     * The app bar's measured height, used by updateInfoVisibility as the end of the fade range.
     */
    private int dependentHeight;
    /**
     * Lower bound for the icon and badge sides in setAvatarSize.
     */
    private int minIconSize;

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

    public AvatarImageBehavior(Context context, AttributeSet attrs) {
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
        // margin also pads the full-visible threshold on both sides, adding 2 × 16 dp to it.
        startMargin = margin = (int) DisplayUtils.dpToPx(16f, context);
        collapsedMargin = (int) DisplayUtils.dpToPx(56f, context);
        minIconSize = (int) DisplayUtils.dpToPx(20f, context);
    }

    public boolean isDependent(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        // Any AppBarLayout in the parent counts, so the avatar follows its every move.
        return dependency instanceof AppBarLayout;
    }

    public boolean updateAvatarLayout(CoordinatorLayout parent, RelativeLayout child, View appBar) {
        dependentHeight = appBar.getMeasuredHeight();
        dependentView = appBar;

        if (infoView == null) {
            // Looked up once in the parent and cached, so later calls reuse the first view found.
            infoView = parent.findViewById(R.id.llInfo);
        }

        if (titleView == null) {
            titleView = (TextView) parent.findViewById(R.id.tvTitleName);
        }

        bindViews(child);
        // The bottom edge shrinks as the bar collapses. Clamping at actionBarHeight keeps the
        // scale factor in applyScrollOffset from going below 0.
        int offset = appBar.getBottom();
        if (offset < actionBarHeight)
            offset = actionBarHeight;
        applyScrollOffset(offset);
        updateInfoVisibility(offset);
        updateTitleAlpha(offset);
        // Applies the layout-param changes made by setAvatarSize.
        child.invalidate();
        child.requestLayout();
        return true;
    }

    private void bindViews(View avatarView) {
        // Each view is bound only the first time, so the behavior stays tied to the first child it
        // receives.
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
        // Example at density 1 with actionBarHeight 56: the threshold is 56 + 120 + 32 = 208.
        // Offset 132 gives scale 76/152 = 0.5, size 36 + 48 = 84, horMargin (16 − 56) × 0.5 + 56 =
        // 36 and verMargin (132 − 84 − 16) × 0.5 = 16.
        int fullVisibleOffset = actionBarHeight + maxAvatarSize + margin * 2;
        float scrollPercentage = 1f;
        int avatarSize;
        int horMargin;
        int verMargin;
        if (offset < fullVisibleOffset) {
            scrollPercentage = (float) (offset - actionBarHeight) / (float) (fullVisibleOffset - actionBarHeight);
            avatarSize = (int) (((float) (maxAvatarSize - minAvatarSize)) * scrollPercentage) + minAvatarSize;
            horMargin = (int) (((float) (startMargin - collapsedMargin)) * scrollPercentage);
            horMargin += collapsedMargin;
            verMargin = (int) (((float) (offset - avatarSize - margin)) * scrollPercentage);
        } else {
            avatarSize = maxAvatarSize;
            horMargin = startMargin;
            // At or past the threshold the avatar keeps full size and its bottom sits margin above
            // the bar's bottom edge.
            verMargin = offset - avatarSize - margin;
        }

        // The avatar is hidden only at exactly 0, that is, when the offset is clamped to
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
        // Returns early when the width already matches, so repeated events at the same size leave
        // the params alone.
        if (avatarView.getLayoutParams().width == sz)
            return;

        // The photo takes 92% of the size and the icon 33%, with the icon raised to minIconSize.
        // For example, size 48 at density 1 gives photo 44 and icon 15, raised to 20, with padding
        // 2.
        int px = (int) ((float) sz * 0.92f);
        int isize = (int) ((float) sz * 0.33f);

        if (isize < minIconSize) {
            isize = minIconSize;
        }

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

    private void updateInfoVisibility(int offset) {
        // Alpha runs from 0 at the threshold to 1 when offset equals the app bar height. For
        // example, threshold 208 with height 308 gives alpha 0.5 at offset 258.
        int scrollRange = dependentHeight;
        int fullVisibleOffset = actionBarHeight + maxAvatarSize + margin * 2;
        if (offset > fullVisibleOffset) {
            infoView.setVisibility(View.VISIBLE);
            infoView.setAlpha((float) (offset - fullVisibleOffset) / (float) (scrollRange - fullVisibleOffset));
        } else {
            infoView.setVisibility(View.GONE);
        }
    }

    private void updateTitleAlpha(int offset) {
        int fullVisibleOffset = actionBarHeight + maxAvatarSize + margin * 2;
        // Alpha is 1 at the clamped minimum offset and 0 at the threshold. With the numbers above,
        // offset 132 gives 0.5.
        int height = actionBarHeight;
        if (offset < fullVisibleOffset) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setAlpha(1f - (float) (offset - height) / (float) (fullVisibleOffset - height));
        } else {
            titleView.setVisibility(View.GONE);
        }
    }
}
