/*
 * Picks how to load a background picture from its path and folder type, and puts it into an
 * ImageView through Picasso. Both loadInto overloads share createRequest; when it returns null
 * they show a plain chat_default_bg colour instead of a picture.
 */
package com.cydeno.flipsi.objects;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.cydeno.flipsi.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * A chat or profile background picture. The folder type tells where the path points:
 * 0 no picture (the default chat colour), 1 a file in the app's assets, 2 a file of a downloaded
 * packet, 3 a file on external storage; -1 marks the "add" item of a chooser.
 */
public class Background {

    private final String path;
    private final int folderType;

    public Background(String path, int folderType) {
        this.path = path;
        this.folderType = folderType;
    }

    public String getPath() {
        return path;
    }

    public int getFolderType() {
        return folderType;
    }

    /**
     * Loads the picture into the view, scaled to fill it.
     */
    public void loadInto(ImageView imageView, Context context) {
        RequestCreator creator = createRequest(context);
        if (creator == null) {
            // Reached for an empty or null path, for folder type 0 or -1, and for any other
            // unknown type.
            imageView.setImageDrawable(new ColorDrawable(context.getResources().getColor(R.color.chat_default_bg)));
        } else {
            // fit() makes Picasso wait until the view has a measured size and decode the picture
            // to that size.
            creator.fit().centerCrop().into(imageView);
        }
    }

    /**
     * Loads the picture into the view as a size x size thumbnail.
     */
    public void loadInto(ImageView imageView, int size, Context context) {
        RequestCreator creator = createRequest(context);
        if (creator == null) {
            imageView.setImageDrawable(new ColorDrawable(context.getResources().getColor(R.color.chat_default_bg)));
        } else {
            // For size 96 the picture is decoded to 96 x 96 and cropped from the centre, whatever
            // the view measures.
            creator.resize(size, size).centerCrop().into(imageView);
        }
    }

    /**
     * Null when there is no picture to load (folder type 0 or no path).
     */
    private RequestCreator createRequest(Context context) {
        // A null or empty path yields no request, so the folder type is not even looked at.
        if (path == null || path.isEmpty()) {
            return null;
        }
        Picasso picasso = Picasso.with(context);
        if (folderType == 1) {
            return picasso.load("file:///android_asset/" + path);
        } else if (folderType == 2 || folderType == 3) {
            // Packet and storage files are both treated as absolute file paths.
            return picasso.load(new File(path));
        }
        return null;
    }
}
