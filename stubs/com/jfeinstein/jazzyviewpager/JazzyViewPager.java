// Stand-in for JazzyViewPager (com.jfeinstein.jazzyviewpager), which no registry serves.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * A ViewPager that animates the pages while they are swiped (Standard: none; Tablet: the pages
 * turn about their vertical axis), optionally fading them, and keeps each page's object by
 * position for the adapter.
 */
public class JazzyViewPager extends ViewPager {
    private static final float TABLET_MAX_ROTATION = 30f;

    /**
     * Only two effects here; the library's enum also lists others, such as CubeIn, FlipHorizontal
     * and Accordion.
     */
    public enum TransitionEffect {
        Standard,
        Tablet
    }

    private final HashMap<Integer, Object> objects = new HashMap<>();
    private TransitionEffect effect = TransitionEffect.Standard;
    private boolean fadeEnabled;

    public JazzyViewPager(Context context) {
        this(context, null);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                transform(page, position);
            }
        });
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect;
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setObjectForPosition(Object obj, int position) {
        objects.put(position, obj);
    }

    /**
     * The page view whose adapter object was set for the position, or null.
     */
    public View findViewFromObject(int position) {
        Object obj = objects.get(position);
        PagerAdapter adapter = getAdapter();
        if (obj == null || adapter == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, obj)) {
                return child;
            }
        }
        return null;
    }

    /**
     * position is the page's place relative to the current one: 0 centred, -1 one page left.
     */
    private void transform(View page, float position) {
        boolean moving = position > -1 && position < 1 && position != 0;
        if (effect == TransitionEffect.Tablet) {
            page.setPivotX(position < 0 ? page.getWidth() : 0);
            page.setPivotY(page.getHeight() * 0.5f);
            page.setRotationY(moving ? -TABLET_MAX_ROTATION * position : 0);
        }
        page.setAlpha(fadeEnabled && moving ? 1 - Math.abs(position) : 1);
    }
}
