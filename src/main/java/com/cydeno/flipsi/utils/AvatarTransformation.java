/*
 * Picasso transformation that paints the source, through a bitmap shader, into a rounded rectangle
 * on a new ARGB bitmap of the same size, optionally over a filled rounded rectangle of
 * borderColor. key() folds all three settings into Picasso's cache key, so copies of one image in
 * different styles are cached apart.
 */
package com.cydeno.flipsi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the picture's corners with the given radius (half the size gives a round avatar). The
 * picture is drawn inside a margin; the margin is transparent, or a ring of borderColor.
 */
public class AvatarTransformation implements Transformation {

    private final int radius;
    private final int margin;
    private final int borderColor;

    public AvatarTransformation(int radius, int margin) {
        this(radius, margin, Color.TRANSPARENT);
    }

    public AvatarTransformation(int radius, int margin, int borderColor) {
        this.radius = radius;
        this.margin = margin;
        this.borderColor = borderColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // The border fills the whole bitmap, and the picture drawn on top leaves only a
        // margin-wide ring of it visible.
        if (borderColor != Color.TRANSPARENT && margin > 0) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(borderColor);
            canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, borderPaint);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader is not offset by margin, so the margin crops the picture's edges rather than
        // scaling it into the inner rectangle.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The inner corner is the outer one inset by margin, e.g. radius 50 and margin 4 give 46,
        // and is floored at 0 when margin exceeds radius.
        int innerRadius = Math.max(radius - margin, 0);
        canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), innerRadius, innerRadius, paint);

        // Picasso's Transformation contract asks for the source to be recycled when a new bitmap
        // is returned.
        if (source != output) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "avatar(radius=" + radius + ", margin=" + margin + ", borderColor=" + borderColor + ")";
    }
}
