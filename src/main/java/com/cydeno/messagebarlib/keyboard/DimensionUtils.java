/*
 * Converts density-independent pixels to pixels for the message bar with the context's display
 * metrics, returning a float that callers cast.
 */
package com.cydeno.messagebarlib.keyboard;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
