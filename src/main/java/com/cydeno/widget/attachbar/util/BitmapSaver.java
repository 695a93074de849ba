/*
 * Saves a bitmap as a JPEG file in the public Pictures directory. It creates the directory when it
 * is missing and returns the file's path, or null on failure.
 */
package com.cydeno.widget.attachbar.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap as a JPEG into the shared Pictures folder.
 */
public class BitmapSaver {

    /**
     * Saves bitmap as "name.jpg" and returns the file's absolute path, or null when it could not
     * be written.
     */
    public static String save(Bitmap bitmap, String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // An existing file with this name is overwritten.
        File file = new File(dir, name + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 90 on the 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    // Closed in finally on every path. A close failure is only printed, and the
                    // path already returned still stands.
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
