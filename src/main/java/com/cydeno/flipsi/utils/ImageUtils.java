/*
 * Image helpers for Android bitmaps: decoding asset or file images scaled down to requested
 * bounds, reading an image's size with EXIF rotation applied, writing a bitmap as a JPEG under
 * external storage, and drawing solid or network-logo tiles. Both loaders feed the shared
 * decodeSampledBitmap, which decodes bounds first and then decodes pixels from the same stream
 * after rewinding it. The other helpers are independent and keep no state.
 */
package com.cydeno.flipsi.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;

import com.cydeno.flipsi.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageUtils {
    public static Bitmap loadAssetBitmap(Context context, String fileName, int maxW, int maxH) throws IOException {
        return decodeSampledBitmap(context.getAssets().open(fileName), maxW, maxH);
    }

    public static Bitmap loadFileBitmap(String fileName, int maxW, int maxH) throws IOException {
        return decodeSampledBitmap(new FileInputStream(fileName), maxW, maxH);
    }

    /**
     * Passing -1 for either limit decodes at full size; otherwise the image is subsampled so it
     * fits the limits more closely.
     */
    public static Bitmap decodeSampledBitmap(InputStream sourceInputStream, int maxW, int maxH) throws IOException {
        Bitmap result = null;
        InputStream cleanInputStream = new BufferedInputStream(sourceInputStream);
        // The bounds pass reads the header, so the mark lets reset() rewind the buffered stream
        // for the second, real decode.
        cleanInputStream.mark(cleanInputStream.available());
        if (maxW != -1 && maxH != -1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(cleanInputStream, null, options);
            int oW = options.outWidth;
            int oH = options.outHeight;
            // Integer division picks the smaller shrink factor, e.g. 4000x3000 with limits
            // 1000x1000 gives min(4, 3) = 3, so neither side is shrunk below its limit.
            int sampleRatio = Math.min(oW / maxW, oH / maxH);

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleRatio;
            options.inPurgeable = true;
            cleanInputStream.reset();
            result = BitmapFactory.decodeStream(cleanInputStream, null, options);
            cleanInputStream.close();
        } else {
            result = BitmapFactory.decodeStream(cleanInputStream);
        }
        return result;
    }

    /**
     * Fills a new w by h ARGB_8888 bitmap entirely with the given colour by painting one rectangle
     * over the whole canvas.
     */
    public static Bitmap createSolidBitmap(int ARGB, int w, int h) {
        Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);
        Paint colorPaint = new Paint();
        colorPaint.setColor(ARGB);
        resultCanvas.drawRect(0, 0, w, h, colorPaint);

        return resultBitmap;
    }

    /**
     * Returns {width, height, rotatedFlag}; when EXIF says the image is turned 90 or 270 degrees,
     * width and height are swapped and the flag is 1, e.g. a 4000x3000 photo tagged ROTATE_90
     * gives {3000, 4000, 1}.
     */
    public static int[] getImageSize(String absolutePath) {
        int[] result = new int[3];
        boolean rotate = false;
        try {
            ExifInterface exif = new ExifInterface(absolutePath);
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;
            rotate = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270;
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        bmpFactoryOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(absolutePath, bmpFactoryOptions);
        result[0] = rotate ? bmpFactoryOptions.outHeight : bmpFactoryOptions.outWidth;
        result[1] = rotate ? bmpFactoryOptions.outWidth : bmpFactoryOptions.outHeight;
        result[2] = rotate ? 1 : 0;
        return result;
    }

    /**
     * Saves the given bitmap in jpg format in folder Flipsi/Flipsi Saved on external storage
     *
     * @param image    bitmap to save
     * @param fileName name of the file, to save as
     * @return absolute path of the saved jpg file or null if saving failed
     */
    public static String saveBitmapAsJpeg(Bitmap image, String fileName) {
        File storageLocation = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "Flipsi" + File.separator + "Flipsi Saved");
        if(!storageLocation.isDirectory()) {
            storageLocation.mkdirs();
        }
        File file = null;
        String resultFileName = fileName + ".jpg";
        file = new File(storageLocation, resultFileName);
        // An existing file with the same name is deleted first, so saving under a name overwrites
        // it.
        if (file.exists()) {
            file.delete();
        }
        String targetPath = null;
        try {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            // The bitmap is compressed at quality 100 into memory first, then written to the file
            // in one call.
            image.compress(Bitmap.CompressFormat.JPEG, 100, in);
            byte[] byteArray = in.toByteArray();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(byteArray);
            fileOutputStream.close();
            targetPath = file.getAbsolutePath();
        } catch (IOException e) {
            targetPath = null;
            e.printStackTrace();
        }
        return targetPath;
    }

    /**
     * Constructs a bitmap of certain size that has network logo on solid background of network color
     *
     * @param netID    id of network
     * @param size     desired size (width=height) of result bitmap
     * @param iconSize none/big/small (0/1/2)
     * @param context  context
     * @return bitmap created of given size with network icon
     */
    public static Bitmap getNetworkIcon(int netID, float size, int iconSize, Context context) {
        Resources res = context.getResources();
        TypedArray iconsId = null;
        switch (iconSize) {
            case 1:
                iconsId = res.obtainTypedArray(R.array.networkIconBig);
                break;
            case 2:
                iconsId = res.obtainTypedArray(R.array.networkIconSmall);
                break;
        }
        // Background colours and icons are both indexed by netID; a missing colour falls back to
        // transparent.
        TypedArray colorsId = res.obtainTypedArray(R.array.networkIconColor);
        Bitmap result = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(colorsId.getColor(netID, Color.TRANSPARENT));
        colorsId.recycle();
        // If the icon array has no entry for netID, the net_ico_vk drawable is used instead.
        Drawable resDrawable = res.getDrawable(iconsId.getResourceId(netID, R.drawable.net_ico_vk));
        iconsId.recycle();
        Bitmap logo = null;
        // Bitmap icons are drawn centred at their own size; other drawables are stretched to fill
        // the whole square.
        if (resDrawable instanceof BitmapDrawable) {
            logo = ((BitmapDrawable) resDrawable).getBitmap();
        } else {
            resDrawable.setBounds(0, 0, (int) size, (int) size);
            resDrawable.draw(canvas);
        }
        if (logo != null) {
            // Offsets centre the logo, e.g. size 100 with a 60 px logo gives x = y = 20.
            float x = (size - logo.getWidth()) * 0.5f;
            float y = (size - logo.getHeight()) * 0.5f;
            canvas.drawBitmap(logo, x, y, null);
        }
        return result;
    }
    /**
     * True only for names with no whitespace anywhere that end in .jpg, .png or .bmp in any letter
     * case, e.g. "a.PNG" matches but "my photo.jpg" does not.
     */
    public static boolean isImageFile(String name){
        Pattern imgPattern = Pattern.compile("([^\\s]+(\\.(?i)(jpg|png|bmp))$)");
        Matcher matcher = imgPattern.matcher(name);
        return matcher.matches();
    }
}
