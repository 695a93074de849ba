/*
 * ArrayAdapter for the horizontal thumbnail strip, built on the same photo list as the pager. Each
 * row loads the attached file or MEDIUM URL center-cropped to a square of the list-size dimension,
 * and its selector layout is marked selected when the row's position equals selectedPosition.
 * setSelectedPosition redraws the rows so the highlight follows the current page.
 */
package com.cydeno.flipsi.ui.imageviewer;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Photo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class PhotoThumbnailAdapter extends ArrayAdapter<Photo> {
    private ArrayList<Photo> photos;
    /**
     * Pixel size from the same dimension the activity uses to centre the selected thumbnail.
     */
    private int thumbSize;
    /**
     * Defaults to 0, so the first row is highlighted until the activity sets the position.
     */
    private int selectedPosition;

    public PhotoThumbnailAdapter(Context context, ArrayList<Photo> photos) {
        super(context, R.layout.photo_horizontal_list_item, photos);
        this.photos = photos;
        Resources res = context.getResources();
        thumbSize = res.getDimensionPixelSize(R.dimen.album_horizontal_list_size);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View convert = inflater.inflate(R.layout.photo_horizontal_list_item, parent, false);
        ImageView image = (ImageView) convert.findViewById(R.id.imageView1);
        RelativeLayout layout = (RelativeLayout) convert.findViewById(R.id.rlSelector);
        Photo photo = photos.get(position);

        Picasso picasso = Picasso.with(convert.getContext());
        RequestCreator requestCreator = null;
        if (photo.getAttachFile() != null) {
            requestCreator = picasso.load(photo.getAttachFile());
        } else {
            requestCreator = picasso.load(photo.getImage(Photo.Size.MEDIUM));
        }
        // Both sides are forced to thumbSize and cropped, so every thumbnail is square whatever
        // the photo's shape.
        requestCreator.resize(thumbSize, thumbSize).centerCrop().into(image);
        // The selected state on the selector layout marks the page the pager is showing.
        layout.setSelected(position == selectedPosition);
        return convert;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Rebinds the visible rows so the highlight moves to the new position.
        notifyDataSetChanged();
    }

}
