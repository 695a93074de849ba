// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif): the served AAR's native
// decoder cannot load under Robolectric.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Shows the first frame of a GIF, decoded with BitmapFactory, at the GIF's own pixel size.
 */
public class GifDrawable extends BitmapDrawable {

    public GifDrawable(FileDescriptor fd) throws IOException {
        // The library's GifDrawable is an animated plain Drawable, not a BitmapDrawable.
        super(null, decodeFirstFrame(fd));
        setTargetDensity(getBitmap().getDensity());
    }

    private static Bitmap decodeFirstFrame(FileDescriptor fd) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd);
        if (bitmap == null) {
            throw new IOException("Cannot decode GIF");
        }
        return bitmap;
    }
}
