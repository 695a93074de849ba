// Stand-in for android-spinnerwheel's WheelVerticalView (antistatic.spinnerwheel), which no
// registry serves.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The vertical wheel, for use in layouts.
 */
public class WheelVerticalView extends AbstractWheel {

    public WheelVerticalView(Context context) {
        super(context, null);
    }

    /**
     * Unlike the library, wheel attributes go unread.
     */
    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
