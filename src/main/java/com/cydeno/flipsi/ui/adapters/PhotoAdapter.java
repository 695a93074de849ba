/*
 * Shows photo thumbnails newest first from a SortedList keyed by photo id. Each thumbnail is
 * square and sized the same way as background thumbnails. Picasso loads the medium-size image,
 * cropped to that square. On newer platforms each image gets a transition name built from the
 * photo id. A click hands a copy of the whole ordered list and the tapped position to the
 * listener. setPhotos merges a new list in one batch, and the constructor runs it when a list is
 * given.
 */
package com.cydeno.flipsi.ui.adapters;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter {
    public interface PhotoClickListener {
        void onPhotoClick(ArrayList<Photo> photos, int position, View view);
    }

    private final SortedList<Photo> photos;
    private PhotoClickListener listener;
    private final int thumbSize;

    public PhotoAdapter(ArrayList<Photo> photos, Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Same formula as BackgroundAdapter: about a third of the screen width left after 16 dp.
        thumbSize = (int) ((point.x - DisplayUtils.dpToPx(16.0F, activity)) * 0.33f);

        this.photos = new SortedList<>(Photo.class, new SortedListAdapterCallback<Photo>(this) {
            @Override
            public int compare(Photo a, Photo b) {
                return compareByDate(a, b);
            }

            public int compareByDate(Photo a, Photo b) {
                // A null photo counts as date 0. Date 2 is compared against date 1, so larger
                // dates come first: a photo dated 200 sorts before one dated 100.
                Long date1 = 0L;
                Long date2 = 0L;
                if (a!=null) date1 = a.getDate();
                if (b!=null) date2 = b.getDate();
                return date2.compareTo(date1);
            }

            @Override
            public boolean areContentsTheSame(Photo c1, Photo c2) {
                return sameImage(c1, c2);
            }

            @Override
            public boolean areItemsTheSame(Photo item1, Photo item2) {
                return samePid(item1, item2);
            }

            public boolean sameImage(Photo a, Photo b) {
                String imageA = a.getImage(Photo.Size.MEDIUM);
                String imageB = b.getImage(Photo.Size.MEDIUM);
                // Null-safe: two missing images count as the same, one missing does not.
                return imageA == null ? imageB == null : imageA.equals(imageB);
            }

            public boolean samePid(Photo a, Photo b) {
                return a.getPid().equals(b.getPid());
            }
        });
        if (photos != null) {
            setPhotos(photos);
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_list_item, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final PhotoViewHolder vh = (PhotoViewHolder) holder;
        final Photo photo = photos.get(position);
        String image = photo.getImage(Photo.Size.MEDIUM);
        // Null and empty URLs both take the clearing branch below.
        if (image != null && !image.isEmpty()) {
            int size = vh.photo.getLayoutParams().height;
            Picasso.with(vh.itemView.getContext().getApplicationContext())
                    .load(image).resize(size, size).centerCrop()
                    .into(vh.photo);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                vh.photo.setTransitionName("photo_" + photo.getPid());
            }
        } else {
            // Cancels any load still aimed at this recycled view and clears it, so an earlier
            // photo does not appear in this row.
            Picasso.with(vh.itemView.getContext().getApplicationContext()).cancelRequest(vh.photo);
            vh.photo.setImageDrawable(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Set in both branches so a shared-element transition can still find the view when
                // it has no image.
                vh.photo.setTransitionName("photo_" + photo.getPid());
            }
        }
        // A new listener is set on each bind; it reads the position at click time, so moved rows
        // report their current index.
        vh.itemView.setClickable(true);
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int viewPosition = vh.getAdapterPosition();
                if (listener != null && viewPosition != RecyclerView.NO_POSITION) {
                    // The list is rebuilt on each click, so the position always indexes the same
                    // order the adapter shows.
                    listener.onPhotoClick(getPhotos(), viewPosition, view);
                }
            }
        });
    }

    @Override public int getItemCount() {
        return photos.size();
    }


    public void setPhotos(ArrayList<Photo> photos) {
        this.photos.beginBatchedUpdates();
        //remove items that are nowhere to be found in the new data
        for (int i = this.photos.size() - 1; i >= 0; i--) {
            final Photo model = this.photos.get(i);
            if (!photos.contains(model)) {
                this.photos.removeItemAt(i);
            }
        }
        //now update items that are still in the data and add new ones
        for (final Photo photo : photos) {
            int index = -1;
            // Matched by photo id; an id already present is replaced and may move if its date
            // changed.
            for (int j = 0; j < this.photos.size(); j++) {
                Photo oldPhoto = this.photos.get(j);
                if (photo.getPid().equals(oldPhoto.getPid())) {
                    index = j;
                    break;
                }
            }
            if (index != -1) {
                this.photos.updateItemAt(index, photo);
            } else {
                this.photos.add(photo);
            }
        }
        // Ending the batch sends the grouped notifications to the adapter.
        this.photos.endBatchedUpdates();
    }

    /**
     * Copies the SortedList in display order into a new list, so the caller can't change the
     * adapter's data through it.
     */
    private ArrayList<Photo> getPhotos() {
        ArrayList<Photo> list = new ArrayList<>();
        for (int i=0; i<photos.size(); i++) {
            list.add(photos.get(i));
        }
        return list;
    }

    public void setListener(PhotoClickListener l) {
        this.listener = l;
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {
        public final ImageView photo;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.ivPhoto);
            // Height fixed once per holder to the computed thumbnail size, which onBindViewHolder
            // reads back for resizing.
            photo.getLayoutParams().height = thumbSize;
        }
    }
}
