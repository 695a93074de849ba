// Stand-in for uCrop's UCropActivity (com.yalantis.ucrop), which no registry serves.
package com.yalantis.ucrop;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the input image at once, without user adjustment: the largest centred rectangle with the
 * requested aspect ratio, scaled down to fit the maximum size, is written to the output Uri in
 * the requested format. The result is RESULT_OK with the output Uri, or UCrop.RESULT_ERROR with
 * the exception. The title and bar colours are applied to the window while it shows; there is
 * no crop widget, so the active widget colour is not used.
 */
public class UCropActivity extends Activity {
    private static final int COMPRESS_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        applyBarOptions(extras);
        Uri output = extras.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        try {
            crop(extras.<Uri>getParcelable(UCrop.EXTRA_INPUT_URI), output, extras);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (IOException | RuntimeException e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private void applyBarOptions(Bundle extras) {
        String title = extras.getString(UCrop.Options.EXTRA_TOOLBAR_TITLE);
        if (title != null) {
            SpannableString text = new SpannableString(title);
            if (extras.containsKey(UCrop.Options.EXTRA_TOOLBAR_WIDGET_COLOR)) {
                text.setSpan(new ForegroundColorSpan(extras.getInt(UCrop.Options.EXTRA_TOOLBAR_WIDGET_COLOR)),
                        0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            setTitle(text);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null && extras.containsKey(UCrop.Options.EXTRA_TOOLBAR_COLOR)) {
            actionBar.setBackgroundDrawable(new ColorDrawable(extras.getInt(UCrop.Options.EXTRA_TOOLBAR_COLOR)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && extras.containsKey(UCrop.Options.EXTRA_STATUS_BAR_COLOR)) {
            getWindow().setStatusBarColor(extras.getInt(UCrop.Options.EXTRA_STATUS_BAR_COLOR));
        }
    }

    private void crop(Uri input, Uri output, Bundle extras) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(input, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot decode " + input);
        }
        float aspectX = extras.getFloat(UCrop.EXTRA_ASPECT_X);
        float aspectY = extras.getFloat(UCrop.EXTRA_ASPECT_Y);
        int[] crop = cropSize(options.outWidth, options.outHeight, aspectX, aspectY);
        int[] result = resultSize(crop[0], crop[1],
                extras.getInt(UCrop.EXTRA_MAX_WIDTH), extras.getInt(UCrop.EXTRA_MAX_HEIGHT));

        // The largest power-of-two subsampling that still leaves the crop at least the result size.
        int sampleSize = 1;
        while (crop[0] / (sampleSize * 2) >= result[0] && crop[1] / (sampleSize * 2) >= result[1]) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap source = decode(input, options);
        if (source == null) {
            throw new IOException("Cannot decode " + input);
        }
        crop = cropSize(source.getWidth(), source.getHeight(), aspectX, aspectY);
        Matrix matrix = new Matrix();
        matrix.setScale((float) result[0] / crop[0], (float) result[1] / crop[1]);
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - crop[0]) / 2,
                (source.getHeight() - crop[1]) / 2, crop[0], crop[1], matrix, true);

        String formatName = extras.getString(UCrop.Options.EXTRA_COMPRESS_FORMAT);
        Bitmap.CompressFormat format = formatName != null
                ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.JPEG;
        OutputStream out = getContentResolver().openOutputStream(output);
        if (out == null) {
            throw new IOException("Cannot write " + output);
        }
        try {
            cropped.compress(format, COMPRESS_QUALITY, out);
        } finally {
            out.close();
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * The largest width and height with the aspect ratio x:y inside width x height; a ratio that
     * is not set keeps the whole image. For example 400x300 at 1:1 gives 300x300.
     */
    private static int[] cropSize(int width, int height, float x, float y) {
        if (x <= 0 || y <= 0) {
            return new int[]{width, height};
        }
        if (width * y > height * x) {
            return new int[]{Math.max(1, Math.round(height * x / y)), height};
        }
        return new int[]{width, Math.max(1, Math.round(width * y / x))};
    }

    /**
     * The crop scaled down, never up, to fit maxWidth x maxHeight (when set).
     */
    private static int[] resultSize(int width, int height, int maxWidth, int maxHeight) {
        float scale = 1f;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        }
        return new int[]{Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale))};
    }
}
