// Stand-in for JazzyViewPager's OutlineContainer (com.jfeinstein.jazzyviewpager), which no registry serves.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A frame that a page can be wrapped in; its first child is the page.
 */
public class OutlineContainer extends FrameLayout {

    /**
     * Draws no outline, unlike the library's container.
     */
    public OutlineContainer(Context context) {
        super(context);
    }
}
