// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif): the served AAR's native
// decoder cannot load under Robolectric.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a GifDrawable.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        // Only ImageView reads these attributes here, unlike the library's GifImageView, which
        // also decodes a GIF named in src or background into a GifDrawable.
        super(context, attrs);
    }
}
