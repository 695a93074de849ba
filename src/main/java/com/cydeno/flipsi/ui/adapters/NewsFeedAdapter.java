/*
 * Backs a news feed list: NewsItem rows are kept in a SortedList ordered newest creation date
 * first, followed by one progress footer row. Callers build items with fromCursor and merge them
 * in with setItems, or use addItem, updateItem and clear. Binding fills in the name, relative
 * date, text cut at 350 characters, an avatar loaded by Picasso, like/repost/comment counts with
 * tinted icons, and attachments, taken either from the repost history string or from the local
 * database by wall id. Row taps go to OnItemClickListener and the like, share and comment buttons
 * to OnNewsActionListener. Both listeners are called without a null check, so they must be set
 * before the user can tap.
 */
package com.cydeno.flipsi.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.database.FlipsDatabaseHelper;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.ui.AttachInjector;
import com.cydeno.flipsi.utils.AvatarTransformation;
import com.cydeno.flipsi.utils.DateUtils;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must be an Activity, because the constructor casts it to reach the window manager. It is
     * also used for inflating rows and formatting dates.
     */
    private final Context context;
    private final Resources resources;
    /**
     * Avatar edge in pixels. The avatar transformation gets half of it and 4% of it; for 96px that
     * is 48 and 3, since 3.84 truncates.
     */
    private final int avatarSize;

    /**
     * One shared builder for all rows. Its width is the screen width less 48dp, so 1080px less
     * 144px gives 936 when dpToPx returns 144.
     */
    private AttachInjector attachmentsBuilder;
    /**
     * Adapter positions 0 to size-1 map onto this list; position size is the footer.
     */
    private SortedList<NewsItem> items;

    private final static int TYPE_ITEM = 0;
    private final static int TYPE_FOOTER = 1;

    /**
     * Read only when the footer is bound; setShowFooter rebinds that row after changing it.
     */
    private boolean showFooter;
    private OnItemClickListener itemClickListener;
    private OnNewsActionListener actionListener;

    public interface OnItemClickListener {
        /**
         * id is the row's database _ID from fromCursor, and pos is the adapter position at click
         * time.
         */
        void onItemClick(int id, int pos);
    }

    /**
     * LIKE_ADD or LIKE_REMOVE is picked from the item's current liked flag when the like button is
     * tapped.
     */
    public enum NewsActionType {
        COMMENT, REPOST, LIKE_ADD, LIKE_REMOVE
    }

    public interface OnNewsActionListener {
        void onAction(String objectId, int id, NewsActionType type, int pos);
    }

    class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up every child view once, so binding does no view searches.
     */
    public static class NewsViewHolder extends RecyclerView.ViewHolder {

        TextView name, date, body, commentCount, shareCount, likeCount;
        ImageView photo, likeIcon, commentIcon, shareIcon;
        LinearLayout attachmentsView, likeButton, shareButton, commentButton;

        public NewsViewHolder(View view) {
            super(view);
            body = (TextView) view.findViewById(R.id.tvBody);
            name = (TextView) view.findViewById(R.id.tvName);
            date = (TextView) view.findViewById(R.id.tvDate);
            commentCount = (TextView) view.findViewById(R.id.tvCommCount);
            shareCount = (TextView) view.findViewById(R.id.tvShareCount);
            likeCount = (TextView) view.findViewById(R.id.tvLikeCount);
            photo = (ImageView) view.findViewById(R.id.ivPhoto);
            commentIcon = (ImageView) view.findViewById(R.id.ivCommIcon);
            likeIcon = (ImageView) view.findViewById(R.id.ivLikeIcon);
            shareIcon = (ImageView) view.findViewById(R.id.ivShareIcon);
            attachmentsView = (LinearLayout) view.findViewById(R.id.llAttachView);
            likeButton = (LinearLayout) view.findViewById(R.id.llLikeBtn);
            shareButton = (LinearLayout) view.findViewById(R.id.llShareBtn);
            commentButton = (LinearLayout) view.findViewById(R.id.llCommBtn);
        }
    }

    public NewsFeedAdapter(Context context) {
        this.context = context;
        this.resources = context.getResources();
        this.avatarSize = resources.getDimensionPixelSize(R.dimen.new_message_contact_item_height);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = (int) (size.x - DisplayUtils.dpToPx(48.0f, context));
        this.attachmentsBuilder = new AttachInjector(width, context);
        // The callback forwards every change in this list to the adapter as an insert, remove,
        // move or change.
        items = new SortedList<NewsItem>(NewsItem.class, new SortedListAdapterCallback<NewsItem>(this) {
            @Override
            public int compare(NewsItem o1, NewsItem o2) {
                return compareByDate(o1, o2);
            }

            // Newest items first
            public int compareByDate(NewsItem o1, NewsItem o2) {
                // A null item counts as date 0 and sorts after all dated items. Reversing the
                // comparison puts larger, newer dates first.
                Long d1 = o1 != null ? o1.getCreateDate() : 0L;
                Long d2 = o2 != null ? o2.getCreateDate() : 0L;
                return d2.compareTo(d1);
            }

            @Override
            public boolean areContentsTheSame(NewsItem item1, NewsItem item2) {
                return contentsEqual(item1, item2);
            }

            public boolean contentsEqual(NewsItem item1, NewsItem item2) {
                // Only these fields decide whether a row's content changed.
                return stringsEqual(item1.getBody(), item2.getBody()) &&
                        stringsEqual(item1.getName(), item2.getName()) &&
                        stringsEqual(item1.getPhoto(), item2.getPhoto()) &&
                        item1.getComments() == item2.getComments() &&
                        item1.getLikes() == item2.getLikes() &&
                        item1.getReposts() == item2.getReposts() &&
                        item1.liked == item2.liked &&
                        item1.reposted == item2.reposted &&
                        stringsEqual(item1.getRepostHistory(), item2.getRepostHistory());
            }

            private boolean stringsEqual(String s1, String s2) {
                // Two nulls count as equal; null and a non-null string do not.
                if (s1 == null) {
                    return s2 == null;
                } else {
                    return s1.equals(s2);
                }
            }

            @Override
            public boolean areItemsTheSame(NewsItem item1, NewsItem item2) {
                return itemsEqual(item1, item2);
            }

            public boolean itemsEqual(NewsItem item1, NewsItem item2) {
                // Identity is nid alone, so nid must be non-null for every item in the list.
                return item1.getNid().equals(item2.getNid());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_ITEM) {
            final View view = LayoutInflater.from(context).inflate(R.layout.news_item, parent, false);
            final NewsViewHolder newsHolder = new NewsViewHolder(view);
            newsHolder.itemView.setClickable(true);
            newsHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION appears while the row is being removed or laid out; a stale tap
                    // is dropped.
                    int pos = newsHolder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(items.get(pos).getId(), pos);
                    }
                }
            });
            holder = newsHolder;
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer_progress, parent, false);
            holder = new ProgressViewHolder(view);
        } else {
            // Only the two types returned by getItemViewType are expected here.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final int type = getItemViewType(position);
        if (type == TYPE_ITEM) {
            final NewsItem item = items.get(position);
            final NewsViewHolder newsHolder = ((NewsViewHolder) holder);
            // Zero counts show as empty text rather than "0".
            newsHolder.commentCount.setText(item.getComments() > 0 ? String.valueOf(item.getComments()) : "");
            newsHolder.shareCount.setText(item.getReposts() > 0 ? String.valueOf(item.getReposts()) : "");
            newsHolder.likeCount.setText(item.getLikes() > 0 ? String.valueOf(item.getLikes()) : "");

            Drawable likeIcon = resources.getDrawable(item.liked ? R.drawable.ic_news_like_act : R.drawable.ic_news_like);
            // Accent color marks a liked item and grey an unliked one; the count text uses the
            // same color as the icon.
            int likeIconColor = resources.getColor(item.liked ? R.color.myAccentColor : R.color.greyTextColor);
            likeIcon.setColorFilter(likeIconColor, PorterDuff.Mode.MULTIPLY);
            newsHolder.likeIcon.setImageDrawable(likeIcon);
            newsHolder.likeCount.setTextColor(likeIconColor);

            // mutate() gives this drawable its own state, so the color filter does not carry over
            // to other drawables loaded from the same resource.
            Drawable repostIcon = resources.getDrawable(R.drawable.ic_news_share).mutate();
            int repostIconColor = resources.getColor(item.reposted ? R.color.myAccentColor : R.color.greyTextColor);
            repostIcon.setColorFilter(repostIconColor, PorterDuff.Mode.MULTIPLY);
            newsHolder.shareIcon.setImageDrawable(repostIcon);
            newsHolder.shareCount.setTextColor(repostIconColor);

            Drawable commentIcon = resources.getDrawable(R.drawable.ic_news_comment);
            commentIcon.setColorFilter(resources.getColor(R.color.greyTextColor), PorterDuff.Mode.MULTIPLY);
            newsHolder.commentIcon.setImageDrawable(commentIcon);

            String body = item.getBody();
            // A null or empty body hides the text view entirely with GONE.
            if (body != null && !body.isEmpty()) {
                SpannableStringBuilder str = new SpannableStringBuilder();
                // Long bodies are cut and followed by a highlighted "more" label
                if (body.length() > 350) {
                    // A 500-character body keeps its first 350 characters, then "...", a line
                    // break and the "more" label.
                    str.append(body.substring(0, 350));
                    str.append("...\n");
                    String show_more = newsHolder.body.getContext().getString(R.string.more);
                    str.append(show_more);
                    // The span covers only the trailing "more" label, from its length back from
                    // the end.
                    str.setSpan(new ForegroundColorSpan(Color.BLUE), str.length() - show_more.length(), str.length(), 0);
                } else {
                    str.append(body);
                }
                newsHolder.body.setText(str);
                newsHolder.body.setVisibility(View.VISIBLE);
            } else {
                newsHolder.body.setText("");
                newsHolder.body.setVisibility(View.GONE);
            }
            newsHolder.name.setText(item.getName() != null ? item.getName() : "");
            // createDate is stored in seconds and scaled to milliseconds for Date.
            newsHolder.date.setText(DateUtils.getInstance().formatRelativeDate(new Date(item.getCreateDate() * 1000L), false, true, context));
            Picasso picasso = Picasso.with(context.getApplicationContext());
            // Cancels any load still pending from this holder's earlier item. A missing or empty
            // photo URL falls back to the bundled round avatar, which also serves as the
            // placeholder.
            picasso.cancelRequest(newsHolder.photo);
            (item.getPhoto() != null && !item.getPhoto().isEmpty() ? picasso.load(item.getPhoto()) : picasso.load(R.drawable.ava_round))
                    .resize(avatarSize, avatarSize)
                    .transform(new AvatarTransformation((int) (avatarSize * 0.5f), (int) (avatarSize * 0.04f)))
                    .centerCrop()
                    .placeholder(R.drawable.ava_round)
                    .into(newsHolder.photo);

            // Clears attachment views left over from the item this holder showed before.
            newsHolder.attachmentsView.removeAllViews();
            LogUtils.log("NewsFeedListAdapter bindView repostHistoryIds " + item.getRepostHistory());
            // With a repost history string, attachments come from that string; otherwise they are
            // looked up in the database by the item's wall id.
            if (item.getRepostHistory() != null) {
                attachmentsBuilder.insertRepostHistory(item.getRepostHistory(), newsHolder.attachmentsView, 0, null);
            } else {
                loadAttachments(item.getWid(), newsHolder.attachmentsView);
            }

            // Listeners are replaced on every bind and capture this item and the position it was
            // bound at.
            newsHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is the opposite of the current state: a liked item sends
                    // LIKE_REMOVE, an unliked one LIKE_ADD.
                    actionListener.onAction(item.getObjectId(), item.getId(), item.liked ?
                            NewsActionType.LIKE_REMOVE : NewsActionType.LIKE_ADD, position);
                }
            });
            newsHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onAction(item.getObjectId(), item.getId(), NewsActionType.REPOST, position);
                }
            });
            newsHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onAction(item.getObjectId(), item.getId(), NewsActionType.COMMENT, position);
                }
            });
        } else if (type == TYPE_FOOTER) {
            holder.itemView.setVisibility(showFooter ? View.VISIBLE : View.GONE);
        }
    }

    // The position after the last item holds the progress footer
    @Override
    public int getItemViewType(int position) {
        // Only the index equal to the item count is the footer.
        return position == items.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // The footer row is always counted and is hidden by visibility instead.
        return items.size() + 1;
    }

    public int getDataCount() {
        // Item count without the footer row.
        return items.size();
    }

    /**
     * Fetches attachments from the local database whose wall_id equals the given id and whose
     * att_type is not 1, and adds them to the layout. With no match the layout is set to GONE; a
     * SQLException is printed and the layout is left as it is.
     */
    private void loadAttachments(int id, LinearLayout layoutView) {
        Context context = layoutView.getContext().getApplicationContext();
        FlipsDatabaseHelper dbHelper = FlipsiWebSManager.getInstance(context).getDbHelper();
        try {
            List<Attachment> list = dbHelper.getDao(Attachment.class).queryBuilder().where().eq("wall_id", id).and().not().eq("att_type", 1).query();
            if (list != null && list.size() > 0) {
                // Copies the query result into an ArrayList for insertAttachments.
                attachmentsBuilder.insertAttachments(new ArrayList<Attachment>(list), layoutView, 0);
            } else {
                layoutView.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a fresh batch in one set of updates. Removal uses NewsItem.equals, which compares nid
     * and objectId, but the later match uses nid alone, so an item whose nid is unchanged but
     * whose objectId differs is first removed and then added again. All change notifications reach
     * the adapter when the batch ends.
     */
    public void setItems(ArrayList<NewsItem> news) {
        items.beginBatchedUpdates();
        // Walks backward so removals do not shift indices still to be checked.
        for (int i = items.size() - 1; i >= 0; i--) {
            final NewsItem news_old = items.get(i);
            if (!news.contains(news_old)) {
                items.removeItemAt(i);
            }
        }
        for (NewsItem news_loaded : news) {
            int pos = -1;
            // Linear search by nid, so merging costs roughly incoming size times current size.
            for (int i = 0; i < items.size(); i++) {
                final NewsItem news_old = items.get(i);
                if (news_loaded.getNid().equals(news_old.getNid())) {
                    pos = i;
                    break;
                }
            }
            if (pos != -1) {
                updateItem(pos, news_loaded);
            } else {
                addItem(news_loaded);
            }
        }
        items.endBatchedUpdates();
    }

    /**
     * pos must be below getDataCount; the footer index is not in the SortedList and is out of
     * range there.
     */
    public NewsItem getItem(int pos) {
        return items.get(pos);
    }

    /**
     * Non-static inner class, so instances are created through an adapter, as fromCursor does.
     */
    public class NewsItem {

        /**
         * Database _ID, passed to both listeners.
         */
        private int id;
        /**
         * Wall id used as the wall_id key when loading attachments.
         */
        private int wid;
        /**
         * Identity key for matching in the SortedList callback and in setItems.
         */
        private String nid;
        private String objectId;
        private String body;
        private String name;
        private String photo;
        /**
         * Seconds; the sort order and the displayed date both read it.
         */
        private long createDate;
        /**
         * When non-null, attachments are built from this string instead of the database.
         */
        private String repostHistory;

        private int reposts;
        private int comments;
        private int likes;

        /**
         * Read directly by the adapter to choose icon colors and the like action.
         */
        private boolean reposted;
        private boolean liked;
        private boolean canRepost;
        private boolean canLike;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getWid() {
            return wid;
        }

        public void setWid(int wid) {
            this.wid = wid;
        }

        public String getNid() {
            return nid;
        }

        public void setNid(String nid) {
            this.nid = nid;
        }

        public String getObjectId() {
            return objectId;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhoto() {
            return photo;
        }

        public void setPhoto(String photo) {
            this.photo = photo;
        }

        public long getCreateDate() {
            return createDate;
        }

        public void setCreateDate(long createDate) {
            this.createDate = createDate;
        }

        public String getRepostHistory() {
            return repostHistory;
        }

        public void setRepostHistory(String repostHistory) {
            this.repostHistory = repostHistory;
        }

        public int getReposts() {
            return reposts;
        }

        public void setReposts(int reposts) {
            this.reposts = reposts;
        }

        public int getComments() {
            return comments;
        }

        public void setComments(int comments) {
            this.comments = comments;
        }

        public int getLikes() {
            return likes;
        }

        public void setLikes(int likes) {
            this.likes = likes;
        }

        public void setReposted(boolean reposted) {
            this.reposted = reposted;
        }

        public void setLiked(boolean liked) {
            this.liked = liked;
        }

        public void setCanRepost(boolean canRepost) {
            this.canRepost = canRepost;
        }

        public void setCanLike(boolean canLike) {
            this.canLike = canLike;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NewsItem item = (NewsItem) o;
            // nid must be non-null here; objectId may be null on both sides.
            if (!nid.equals(item.nid)) return false;
            if (objectId != null ? !objectId.equals(item.objectId) : item.objectId != null)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal items hash alike.
            int result = nid.hashCode();
            result = 31 * result + (objectId != null ? objectId.hashCode() : 0);
            return result;
        }
    }

    public int addItem(NewsItem item) {
        // Inserts in date order and returns the index the item landed at.
        return items.add(item);
    }

    public void updateItem(int pos, NewsItem item) {
        // Replaces the item at pos; SortedList moves it if its creation date changed, and rebinds
        // it only when areContentsTheSame reports a change.
        items.updateItemAt(pos, item);
    }

    public void clear() {
        items.beginBatchedUpdates();
        while (items.size() > 0) {
            // Removing from the end avoids shifting any remaining index.
            items.removeItemAt(items.size() - 1);
        }
        items.endBatchedUpdates();
    }

    public void setShowFooter(boolean show) {
        this.showFooter = show;
        // Rebinds just the footer row, whose index is the item count.
        notifyItemChanged(items.size());
    }

    public void setOnItemClickListener(OnItemClickListener newsItemClickListener) {
        this.itemClickListener = newsItemClickListener;
    }

    public void setAttachmentClickListener(AttachInjector.AttachClickListener listener) {
        // The builder is shared by all rows, so this listener applies to every row's attachments.
        attachmentsBuilder.setClickListener(listener);
    }

    public void setActionListener(OnNewsActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Reads the cursor's current row into a new item. getColumnIndexOrThrow throws
     * IllegalArgumentException if a named column is missing. For each flag column, 1 means true
     * and any other value false.
     */
    public NewsItem fromCursor(Cursor cursor) {
        final NewsItem item = new NewsItem();
        item.setId(cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
        item.setWid(cursor.getInt(cursor.getColumnIndexOrThrow("wid")));
        item.setNid(cursor.getString(cursor.getColumnIndexOrThrow("nid")));
        item.setObjectId(cursor.getString(cursor.getColumnIndexOrThrow("object_id")));
        item.setBody(cursor.getString(cursor.getColumnIndexOrThrow("body")));
        item.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        item.setPhoto(cursor.getString(cursor.getColumnIndexOrThrow("photo")));
        item.setCreateDate(cursor.getLong(cursor.getColumnIndexOrThrow("create_date")));
        item.setRepostHistory(cursor.getString(cursor.getColumnIndexOrThrow("repost_history")));
        item.setReposts(cursor.getInt(cursor.getColumnIndexOrThrow("reposts")));
        item.setComments(cursor.getInt(cursor.getColumnIndexOrThrow("comments")));
        item.setLikes(cursor.getInt(cursor.getColumnIndexOrThrow("likes")));
        item.setReposted(cursor.getInt(cursor.getColumnIndexOrThrow("reposted")) == 1);
        item.setLiked(cursor.getInt(cursor.getColumnIndexOrThrow("liked")) == 1);
        item.setCanRepost(cursor.getInt(cursor.getColumnIndexOrThrow("can_repost")) == 1);
        item.setCanLike(cursor.getInt(cursor.getColumnIndexOrThrow("can_like")) == 1);
        return item;
    }
}
