/*
 * Shows background thumbnails, each a square about a third of the screen width, from a SortedList
 * that is seeded with one entry at construction. A click passes the tapped Background to the
 * listener. Loading an image is left to Background.loadInto.
 */
package com.cydeno.flipsi.ui.adapters;

import android.app.Activity;
import android.graphics.Point;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Background;
import com.cydeno.flipsi.utils.DisplayUtils;

import java.util.ArrayList;

public class BackgroundAdapter extends RecyclerView.Adapter {
    public interface BackgroundClickListener {
        void onBackgroundClick(Background background);
    }

    private final SortedList<Background> backgrounds;
    private BackgroundClickListener listener;
    private final int thumbSize;

    public BackgroundAdapter(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Screen width less 16 dp, times 0.33: at 1080 px wide and density 3, (1080 - 48) * 0.33 =
        // 340.56, cast to 340 px.
        thumbSize = (int) ((point.x - DisplayUtils.dpToPx(16.0F, activity)) * 0.33f);

        backgrounds = new SortedList<>(Background.class, new SortedListAdapterCallback<Background>(this) {
            @Override
            public int compare(Background a, Background b) {
                return keepOrder(a, b);
            }

            public int keepOrder(Background a, Background b) {
                // Returns -1 for every pair, so no two items ever compare as equal and no ordering
                // by content is applied.
                return -1;
            }

            @Override
            public boolean areContentsTheSame(Background c1, Background c2) {
                return samePath(c1, c2);
            }

            @Override
            public boolean areItemsTheSame(Background item1, Background item2) {
                return sameItem(item1, item2);
            }

            public boolean samePath(Background a, Background b) {
                // Both identity and content come down to path equality; getPath() must be non-null
                // on the first argument.
                return a.getPath().equals(b.getPath());
            }

            public boolean sameItem(Background a, Background b) {
                return a.getPath().equals(b.getPath());
            }
        });
        // Seed entry built from null and 0, added before any other background.
        backgrounds.add(new Background(null, 0));
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_list_item, parent, false);
        return new BackgroundViewHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BackgroundViewHolder vh = (BackgroundViewHolder) holder;
        final Background background = backgrounds.get(position);
        // The height set in the holder is reused as the square size of the load.
        int size = vh.image.getLayoutParams().height;
        background.loadInto(vh.image, size, vh.itemView.getContext().getApplicationContext());
    }


    @Override public int getItemCount() {
        return backgrounds.size();
    }

    public void addBackground(Background background) {
        backgrounds.add(background);
    }

    public void addBackgrounds(ArrayList<Background> backgrounds) {
        this.backgrounds.beginBatchedUpdates();
        for (Background background: backgrounds) {
            this.backgrounds.add(background);
        }
        this.backgrounds.endBatchedUpdates();
    }

    public void setListener(BackgroundClickListener l) {
        this.listener = l;
    }

    class BackgroundViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;

        public BackgroundViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.ivPhoto);
            // Fixed once per holder, so every recycled row keeps the same thumbnail height.
            image.getLayoutParams().height = thumbSize;

            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onBackgroundClick(backgrounds.get(getAdapterPosition()));
                    }
                }
            });
        }
    }
}
