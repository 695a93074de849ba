// Stand-in for ImageChooser's ImageChooserManager (com.kbeanie.imagechooser), which no registry serves.
package com.kbeanie.imagechooser.api;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts the system picker (REQUEST_PICK_PICTURE) or camera (REQUEST_CAPTURE_PICTURE) from a
 * fragment, with the chooser type as request code. The result goes to submit: a picked image is
 * copied into the folder (relative to external storage), a captured one is already written there;
 * the listener then gets the file's path, from a background thread.
 */
public class ImageChooserManager {
    private final Fragment fragment;
    private final int type;
    private final String folderName;
    private ImageChooserListener listener;
    private String filePathOriginal;

    /**
     * shouldCreateThumbnails is ignored and no thumbnails are ever made, whereas the library
     * writes smaller copies of the image when it is true.
     */
    public ImageChooserManager(Fragment fragment, int type, String folderName, boolean shouldCreateThumbnails) {
        this.fragment = fragment;
        this.type = type;
        this.folderName = folderName;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the picker. For a capture it returns the path the camera writes to, which is to be
     * passed to reinitialize if this manager is rebuilt; for a pick it returns null.
     */
    public String choose() {
        Intent intent;
        if (type == ChooserType.REQUEST_CAPTURE_PICTURE) {
            filePathOriginal = new File(getFolder(), "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePathOriginal)));
        } else {
            filePathOriginal = null;
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        fragment.startActivityForResult(intent, type);
        return filePathOriginal;
    }

    /**
     * Restores the capture path returned by choose, for a manager built after recreation.
     */
    public void reinitialize(String path) {
        filePathOriginal = path;
    }

    public void submit(int requestCode, final Intent data) {
        final Context context = fragment.getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = type == ChooserType.REQUEST_CAPTURE_PICTURE
                            ? filePathOriginal : copyPicked(context, data);
                    if (path == null || !new File(path).isFile()) {
                        listener.onError("Image file not found");
                    } else {
                        listener.onImageChosen(new ChosenImage(path));
                    }
                } catch (IOException e) {
                    listener.onError(e.getMessage());
                }
            }
        }).start();
    }

    private String copyPicked(Context context, Intent data) throws IOException {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File file = new File(getFolder(), "IMG_" + System.currentTimeMillis() + "." + (extension != null ? extension : "jpg"));
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file.getAbsolutePath();
    }

    private File getFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), folderName);
        folder.mkdirs();
        return folder;
    }
}
