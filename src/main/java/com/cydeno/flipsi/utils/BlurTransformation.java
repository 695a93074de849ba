/*
 * Picasso transformation that scales the source down and copies it into a mutable ARGB bitmap. It
 * then runs three passes of a horizontal and a vertical box blur over the pixel array, writes the
 * pixels back and paints translucent black over the result. Shrinking first keeps the blur cheap,
 * because boxBlur reads up to 2r+1 pixels for every output pixel in every pass. key() includes all
 * three settings, so Picasso caches each style apart.
 */
package com.cydeno.flipsi.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.squareup.picasso.Transformation;

/**
 * Blurs a picture for a background: it is shrunk by scale, box-blurred with the given radius (in
 * pixels of the shrunk picture, three passes) and darkened with black at the given opacity
 * (0 to 1).
 */
public class BlurTransformation implements Transformation {

    private final float scale;
    private final float radius;
    private final float dim;

    public BlurTransformation(float scale, float radius, float dim) {
        this.scale = scale;
        this.radius = radius;
        this.dim = dim;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The size is rounded and kept at least 1 pixel, so a tiny scale cannot ask for an empty
        // bitmap; e.g. a width of 1080 at scale 0.1 gives 108.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        // setPixels needs a mutable bitmap, so the blur works on a mutable ARGB_8888 copy of the
        // scaled bitmap.
        Bitmap output = small.copy(Bitmap.Config.ARGB_8888, true);
        // The scaled bitmap is recycled only when it is neither the source, which is recycled
        // below, nor the returned output.
        if (small != source && small != output) {
            small.recycle();
        }

        int[] pixels = new int[width * height];
        output.getPixels(pixels, 0, width, 0, 0, width, height);
        // A radius under 0.5 rounds to 0 and skips the blur; the dim layer still applies.
        int r = Math.round(radius);
        if (r > 0) {
            int[] buffer = new int[pixels.length];
            // Each pass blurs rows from pixels into buffer and then columns back into pixels, so
            // the result always ends in pixels. Three box passes approach a Gaussian blur.
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, buffer, width, height, r, true);
                boxBlur(buffer, pixels, width, height, r, false);
            }
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height);

        if (dim > 0) {
            // A dim above 1 is capped at opaque black; e.g. dim 0.4 gives alpha 102.
            new Canvas(output).drawColor(Color.argb(Math.round(Math.min(dim, 1f) * 255), 0, 0, 0));
        }

        if (source != output) {
            source.recycle();
        }
        return output;
    }

    /**
     * One pass of a box blur along rows (horizontal) or columns, from in to out.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, green = 0, blue = 0, count = 0;
                // The window is clipped at the line's ends, and count records how many pixels it
                // held, so edge pixels average fewer neighbours instead of reading outside the
                // line. E.g. r 2 at i 0 averages pixels 0 to 2.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int color = horizontal ? in[line * width + k] : in[k * width + line];
                    a += Color.alpha(color);
                    red += Color.red(color);
                    green += Color.green(color);
                    blue += Color.blue(color);
                    count++;
                }
                int index = horizontal ? line * width + i : i * width + line;
                // Each channel is averaged on its own with integer division, so the means round
                // down.
                out[index] = Color.argb(a / count, red / count, green / count, blue / count);
            }
        }
    }

    @Override
    public String key() {
        return "blur(scale=" + scale + ", radius=" + radius + ", dim=" + dim + ")";
    }
}
