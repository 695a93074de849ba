/*
 * Names a new image file in the app's cache folder without creating it on disk. Locale.US keeps
 * the digits ASCII in every device language, and the millisecond part keeps apart names made in
 * different milliseconds.
 */
package com.cydeno.flipsi.utils;

import com.cydeno.flipsi.FlipsApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    /**
     * A new, not yet existing JPEG file in the app's cache folder, named by the current time, e.g.
     * IMG_20240131_154501_123.jpg.
     */
    public static File createImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(FlipsApp.getAppContext().getCacheDir(), "IMG_" + timeStamp + ".jpg");
    }
}
