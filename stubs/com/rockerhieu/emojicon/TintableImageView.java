// Stand-in for Emojicon's TintableImageView (com.rockerhieu.emojicon), which no registry serves.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView tinted from a ColorStateList: the colour for the current drawable state is laid
 * over the image, and follows state changes. A colour of 0 leaves the image as it is.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tint;

    public TintableImageView(Context context) {
        super(context);
    }

    /**
     * Reads no tint from attrs, whereas the library's view takes its tint from a layout attribute.
     */
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        updateTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tint != null) {
            updateTint();
        }
    }

    private void updateTint() {
        setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }
}
