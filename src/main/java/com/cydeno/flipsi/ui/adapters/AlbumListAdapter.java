/*
 * Shows albums as a scrolling list of cards, each with a square preview, title, relative date,
 * extra-photo count and network icon, followed by one extra row holding a progress footer. Albums
 * live in a SortedList kept newest update date first, and that list reports its own inserts, moves
 * and removals to this adapter through its callback. setAlbums merges a fresh batch into that
 * list, clear empties it, and setFooterVisible shows or hides the trailing row. Taps on a card go
 * to the registered OnAlbumClickListener with the album and the tapped view.
 */
package com.cydeno.flipsi.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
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
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.DateUtils;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

public class AlbumListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Square preview edge in pixels: half of the screen width less 12dp, so two previews fit side
     * by side. For example, a 1080px screen where dpToPx gives 36 yields (1080 - 36) * 0.5 = 522.
     */
    private final int previewSize;

    /**
     * Read once from resources and handed to User.bindNetIcon on every bind.
     */
    private final TypedArray networkIconsSmall, networkIconsColor;

    /**
     * Adapter positions 0 to size-1 map straight onto this list; position size is the footer.
     */
    private final SortedList<Album> albums;

    /**
     * Read only when the footer row is bound, so changes need the notify in setFooterVisible.
     */
    private boolean footerVisible;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(final View itemView) {
            super(itemView);
        }
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {

        public final ImageView preview;
        public final ImageView networkIcon;
        public final TextView title, date, count;

        public AlbumViewHolder(final View view) {
            super(view);
            this.preview = (ImageView) view.findViewById(R.id.ivPreview);
            this.networkIcon = (ImageView) view.findViewById(R.id.ivNetIcon);
            this.title = (TextView) view.findViewById(R.id.tvTitle);
            this.date = (TextView) view.findViewById(R.id.tvDate);
            this.count = (TextView) view.findViewById(R.id.tvCount);
            // Forces the square height here so onBindViewHolder can read it back as the Picasso
            // resize target.
            this.preview.getLayoutParams().height = previewSize;
        }
    }

    public interface OnAlbumClickListener {

        public void onAlbumClick(Album album, View transitionView);
    }

    private OnAlbumClickListener albumClickListener;

    public AlbumListAdapter(final Activity activity) {
        final Resources resources = activity.getResources();
        this.networkIconsSmall = resources.obtainTypedArray(R.array.networkIconSmall);
        this.networkIconsColor = resources.obtainTypedArray(R.array.networkIconColor);
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        // Two previews per row
        this.previewSize = (int) ((size.x - DisplayUtils.dpToPx(12.0f, activity)) * 0.5f);
        this.albums = new SortedList<Album>(Album.class, new SortedListAdapterCallback<Album>(this) {
            @Override
            public int compare(Album o1, Album o2) {
                return compareByDate(o1, o2);
            }

            // Most recently updated albums first
            public int compareByDate(Album o1, Album o2) {
                // A null album counts as date 0, so it sorts after every dated album.
                Long d1 = o1 != null ? o1.getUpdateDate() : 0l;
                Long d2 = o2 != null ? o2.getUpdateDate() : 0l;
                // Reversed comparison puts later dates first. With o1 at 200 and o2 at 100,
                // 100.compareTo(200) is negative, so o1 comes first.
                return d2.compareTo(d1);
            }

            @Override
            public boolean areContentsTheSame(Album item1, Album item2) {
                return contentsEqual(item1, item2);
            }

            public boolean contentsEqual(Album album1, Album album2) {
                // Only the update date and title are compared, so an update that changes anything
                // else does not trigger a rebind.
                return album1.getUpdateDate() == album2.getUpdateDate() &&
                        album1.getTitle().equals(album2.getTitle());
            }

            @Override
            public boolean areItemsTheSame(Album item1, Album item2) {
                return itemsEqual(item1, item2);
            }

            public boolean itemsEqual(Album album1, Album album2) {
                // Identity is the album id, so updateItemAt can swap in a newer copy of the same
                // album.
                return album1.getAid().equals(album2.getAid());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_ITEM) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_list_item, parent, false);
            final AlbumViewHolder albumHolder = new AlbumViewHolder(view);
            albumHolder.itemView.setClickable(true);
            albumHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The position is looked up at click time and is NO_POSITION while the row is
                    // being removed or laid out, hence the guard.
                    final int position = albumHolder.getAdapterPosition();
                    if (albumClickListener != null && position != RecyclerView.NO_POSITION) {
                        albumClickListener.onAlbumClick(albums.get(position), v);
                    }
                }
            });
            holder = albumHolder;
        } else if (viewType == TYPE_FOOTER) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer_progress, parent, false);
            holder = new FooterViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final int type = getItemViewType(position);
        if (type == TYPE_ITEM) {
            final Album album = albums.get(position);
            final Context context = holder.itemView.getContext();
            final AlbumViewHolder albumHolder = (AlbumViewHolder) holder;
            albumHolder.title.setText(album.getTitle());
            // INVISIBLE keeps the badge's space. An album of 5 photos shows "+4", because the
            // first one is the preview.
            albumHolder.count.setVisibility(album.getSize() > 1 ? View.VISIBLE : View.INVISIBLE);
            if (album.getSize() > 1)
                albumHolder.count.setText("+" + String.valueOf(album.getSize() - 1));
            albumHolder.date.setVisibility(album.getUpdateDate() != 0 ? View.VISIBLE : View.INVISIBLE);
            if (album.getUpdateDate() != 0)
                albumHolder.date.setText(DateUtils.getInstance().formatRelativeDate(new Date(album.getUpdateDate() * 1000L), true, false, context));
            // A recycled holder may still have a load pending for an earlier album; cancelling and
            // clearing stops that image from landing here.
            Picasso.with(context.getApplicationContext()).cancelRequest(albumHolder.preview);
            albumHolder.preview.setImageDrawable(null);
            // The first photo in the album's list is used as the preview.
            if (album.getPhotoList() != null && album.getPhotoList().iterator().hasNext()) {
                final Photo photo = album.getPhotoList().iterator().next();
                final String url = photo.getImage(Photo.Size.MEDIUM);
                if (url != null && !url.isEmpty()) {
                    final int size = albumHolder.preview.getLayoutParams().height;
                    Picasso.with(albumHolder.itemView.getContext().getApplicationContext())
                            .load(url)
                            .resize(size, size)
                            .centerCrop()
                            .into(albumHolder.preview);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Transition names built from photo and album ids let a shared-element
                    // transition match these views, and they exist only from Lollipop on.
                    albumHolder.preview.setTransitionName("photo_" + photo.getPid());
                    albumHolder.title.setTransitionName("name_" + album.getAid());
                }
            }
            User.bindNetIcon(album.getNetworkId(), albumHolder.networkIcon, networkIconsSmall, networkIconsColor);
        } else if (type == TYPE_FOOTER) {
            holder.itemView.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
        }
    }

    // The position after the last album holds the progress footer
    @Override
    public int getItemViewType(int position) {
        // Only the index equal to the album count is the footer; every lower index is an album.
        return position == albums.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // The footer row is always counted; it is hidden by visibility, not removed.
        return albums.size() + 1;
    }

    /**
     * Album count without the footer row.
     */
    public int getDataCount() {
        return albums.size();
    }

    /**
     * Inside one batch, albums absent from the incoming list are removed, matching ones by aid are
     * replaced, and new ones are inserted in sorted place. The adapter gets its change
     * notifications when the batch ends.
     */
    public void setAlbums(final ArrayList<Album> incoming) {
        albums.beginBatchedUpdates();
        // Walks backward so removing an item does not shift indices still to be checked.
        for (int i = albums.size() - 1; i >= 0; i--) {
            if (!incoming.contains(albums.get(i))) {
                albums.removeItemAt(i);
            }
        }
        for (final Album album : incoming) {
            int matched = -1;
            // Linear search by aid, so a merge costs roughly incoming size times current size.
            for (int i = 0; i < albums.size(); i++) {
                if (album.getAid().equals(albums.get(i).getAid())) {
                    matched = i;
                    break;
                }
            }
            if (matched != -1) {
                albums.updateItemAt(matched, album);
            } else {
                albums.add(album);
            }
        }
        albums.endBatchedUpdates();
    }

    public void setFooterVisible(final boolean visible) {
        this.footerVisible = visible;
        // Rebinds just the footer row, whose index is the album count.
        notifyItemChanged(albums.size());
    }

    public void clear() {
        albums.beginBatchedUpdates();
        while (albums.size() > 0) {
            // Removes from the end each time, so no remaining index shifts.
            albums.removeItemAt(albums.size() - 1);
        }
        albums.endBatchedUpdates();
    }

    public void setOnAlbumClickListener(final OnAlbumClickListener listener) {
        this.albumClickListener = listener;
    }

    public ArrayList<Album> getAlbums() {
        // Returns a fresh list in the current sorted order; changing it does not touch the
        // adapter.
        final ArrayList<Album> list = new ArrayList<>();
        for (int i = 0; i < albums.size(); i++) {
            list.add(albums.get(i));
        }
        return list;
    }
}
