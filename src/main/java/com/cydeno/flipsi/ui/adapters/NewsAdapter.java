/*
 * Renders news-feed rows from a Cursor whose columns match the names looked up in newView. newView
 * inflates a row and caches both its views and the column indices in a tag holder. bindView reads
 * the current row, sets counters, like and repost colors, a shortened body, the avatar, and either
 * repost history or attachments. Attachments come from a database query by wall id, run during the
 * bind. Clicks go to NewsActionListener and NewsItemClickListener. bindView dereferences
 * resources, listener, itemClickListener and attachmentsBinder, so they need values before rows
 * bind.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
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
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsAdapter extends CursorAdapter {

    public enum NewsAction {
        COMMENT, REPOST, LIKE_ADD, LIKE_REMOVE
    }

    public interface NewsActionListener {
        void onAction(String objectId, int id, NewsAction action);
    }

    public interface NewsItemClickListener {
        void onItemClick(int id);
    }

    private int avatarSize;
    private Resources resources;
    private NewsActionListener listener;
    private NewsItemClickListener itemClickListener;
    private AttachInjector attachmentsBinder;

    private static class NewsViewHolder {
        int idColumn;
        int wallIdColumn;
        int networkIdColumn;
        int objectIdColumn;
        int bodyColumn;
        int nameColumn;
        int photoColumn;
        int dateColumn;
        int repostsColumn;
        int repostHistoryColumn;
        int commentsColumn;
        int likesColumn;
        int repostedColumn;
        int likedColumn;
        int canRepostColumn;
        int canLikeColumn;
        TextView bodyView;
        TextView nameView;
        TextView dateView;
        TextView commentCount;
        TextView repostCount;
        TextView likeCount;
        ImageView photoView;
        ImageView commentIcon;
        ImageView likeIcon;
        ImageView repostIcon;
        LinearLayout attachmentsLayout;
        LinearLayout likeButton;
        LinearLayout repostButton;
        LinearLayout commentButton;
    }

    /**
     * Built with no context or cursor, so instances come from subclasses and a cursor must be
     * supplied later.
     */
    protected NewsAdapter() {
        super(null, null);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.news_item, parent, false);

        NewsViewHolder holder = new NewsViewHolder();
        holder.bodyView = (TextView) v.findViewById(R.id.tvBody);
        holder.nameView = (TextView) v.findViewById(R.id.tvName);
        holder.dateView = (TextView) v.findViewById(R.id.tvDate);
        holder.commentCount = (TextView) v.findViewById(R.id.tvCommCount);
        holder.repostCount = (TextView) v.findViewById(R.id.tvShareCount);
        holder.likeCount = (TextView) v.findViewById(R.id.tvLikeCount);
        holder.photoView = (ImageView) v.findViewById(R.id.ivPhoto);
        holder.commentIcon = (ImageView) v.findViewById(R.id.ivCommIcon);
        holder.likeIcon = (ImageView) v.findViewById(R.id.ivLikeIcon);
        holder.repostIcon = (ImageView) v.findViewById(R.id.ivShareIcon);

        holder.attachmentsLayout = (LinearLayout) v.findViewById(R.id.llAttachView);

        holder.likeButton = (LinearLayout) v.findViewById(R.id.llLikeBtn);
        holder.repostButton = (LinearLayout) v.findViewById(R.id.llShareBtn);
        holder.commentButton = (LinearLayout) v.findViewById(R.id.llCommBtn);


        // getColumnIndexOrThrow throws if a column is missing. The cached indices assume every
        // cursor later bound to this view has the same column layout.
        holder.idColumn = cursor.getColumnIndexOrThrow("_id");
        holder.wallIdColumn = cursor.getColumnIndexOrThrow("wid");
        holder.networkIdColumn = cursor.getColumnIndexOrThrow("nid");
        holder.objectIdColumn = cursor.getColumnIndexOrThrow("object_id");
        holder.bodyColumn = cursor.getColumnIndexOrThrow("body");
        holder.nameColumn = cursor.getColumnIndexOrThrow("name");
        holder.photoColumn = cursor.getColumnIndexOrThrow("photo");
        holder.dateColumn = cursor.getColumnIndexOrThrow("create_date");
        holder.repostsColumn = cursor.getColumnIndexOrThrow("reposts");
        holder.repostHistoryColumn = cursor.getColumnIndexOrThrow("repost_history");
        holder.commentsColumn = cursor.getColumnIndexOrThrow("comments");
        holder.likesColumn = cursor.getColumnIndexOrThrow("likes");
        holder.repostedColumn = cursor.getColumnIndexOrThrow("reposted");
        holder.likedColumn = cursor.getColumnIndexOrThrow("liked");
        holder.canRepostColumn = cursor.getColumnIndexOrThrow("can_repost");
        holder.canLikeColumn = cursor.getColumnIndexOrThrow("can_like");


        v.setTag(holder);


        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {

        final NewsViewHolder holder = (NewsViewHolder) v.getTag();

        final int id = cursor.getInt(holder.idColumn);
        final int wallId = cursor.getInt(holder.wallIdColumn);
        cursor.getString(holder.networkIdColumn);
        final String objectId = cursor.getString(holder.objectIdColumn);
        String body = cursor.getString(holder.bodyColumn);
        String name = cursor.getString(holder.nameColumn);
        String photo = cursor.getString(holder.photoColumn);
        long date = cursor.getLong(holder.dateColumn);
        String reposts = cursor.getString(holder.repostHistoryColumn);
        int repostCount = cursor.getInt(holder.repostsColumn);
        int commentCount = cursor.getInt(holder.commentsColumn);
        int likeCount = cursor.getInt(holder.likesColumn);
        int reposted = cursor.getInt(holder.repostedColumn);
        final int liked = cursor.getInt(holder.likedColumn);
        cursor.getInt(holder.canRepostColumn);
        cursor.getInt(holder.canLikeColumn);



        // A count of zero shows as blank rather than "0".
        holder.commentCount.setText(commentCount > 0 ? String.valueOf(commentCount) : "");
        holder.repostCount.setText(repostCount > 0 ? String.valueOf(repostCount) : "");
        holder.likeCount.setText(likeCount > 0 ? String.valueOf(likeCount) : "");

        // A liked value of exactly 1 gives the active icon and main color; any other value gets
        // the gray-tinted icon.
        if (liked == 1) {
            holder.likeIcon.setImageResource(R.drawable.ic_like_act);
            holder.likeCount.setTextColor(resources.getColor(R.color.color_main2));
        } else {
            Drawable d = resources.getDrawable(R.drawable.ic_like);
            d.setColorFilter(Color.LTGRAY, Mode.MULTIPLY);
            holder.likeIcon.setImageDrawable(d);
            holder.likeCount.setTextColor(Color.LTGRAY);
        }

        Drawable d = resources.getDrawable(R.drawable.ic_share);
        // The same color tints both the repost icon and its count.
        int colorFilter = reposted == 1 ? resources.getColor(R.color.color_main2) : Color.LTGRAY;
        d.setColorFilter(colorFilter, Mode.MULTIPLY);
        holder.repostIcon.setImageDrawable(d);
        holder.repostCount.setTextColor(colorFilter);

        d = resources.getDrawable(R.drawable.ic_comment);
        d.setColorFilter(Color.LTGRAY, Mode.MULTIPLY);
        holder.commentIcon.setImageDrawable(d);

        if (!TextUtils.isEmpty(body)) {
            SpannableStringBuilder strBuilder = new SpannableStringBuilder();
            // Bodies over 350 characters keep the first 350, then add "...\n" and the "more"
            // label. The blue span covers exactly the label: it starts at length minus
            // more.length() after the label is appended.
            if (body.length() > 350) {
                strBuilder.append(body.substring(0, 350));
                strBuilder.append("...\n");
                String more = holder.bodyView.getContext().getString(R.string.more);
                strBuilder.append(more);
                strBuilder.setSpan(new ForegroundColorSpan(Color.BLUE),
                        strBuilder.length() - more.length(), strBuilder.length(), 0);
            } else {
                strBuilder.append(body);
            }
            holder.bodyView.setText(strBuilder);
            holder.bodyView.setVisibility(View.VISIBLE);
        } else {
            holder.bodyView.setText("");
            holder.bodyView.setVisibility(View.GONE);
        }
        name = name != null ? name : "";
        holder.nameView.setText(name);

        // Stored date is in seconds, so 60 becomes 60000 ms.
        Date newsDate = new Date(date * 1000);
        holder.dateView.setText(DateUtils.getInstance().formatRelativeDate(newsDate, true, true, context));

        Picasso picasso = Picasso.with(context.getApplicationContext());
        // Cancelling first keeps a request started for this recycled view's earlier row from
        // landing after the new one. An empty photo loads the placeholder resource through the
        // same resize and transform. With avatarSize 100, AvatarTransformation gets 50 and 4.
        picasso.cancelRequest(holder.photoView);
        (!TextUtils.isEmpty(photo) ? picasso.load(photo) : picasso.load(R.drawable.ava_round))
            .resize(avatarSize, avatarSize)
            .transform(new AvatarTransformation((int) (avatarSize * 0.5f), (int) (avatarSize * 0.04f)))
            .centerCrop().placeholder(R.drawable.ava_round).into(holder.photoView);


        // Cleared first so attachments from the row this view showed before do not pile up.
        holder.attachmentsLayout.removeAllViews();

        LogUtils.log("NewsFeedListAdapter bindView repostHistoryIds " + reposts);

        // A non-null repost history is shown instead of the wall's own attachments.
        if (reposts != null) {
            attachmentsBinder.insertRepostHistory(reposts, holder.attachmentsLayout, 0, null);
        } else {
            loadAttachments(wallId, holder.attachmentsLayout);
        }
        holder.likeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Liked is captured at bind time, so a tap removes the like if the row was bound
                // as liked and adds it otherwise.
                listener.onAction(objectId, id, liked == 1 ? NewsAction.LIKE_REMOVE
                        : NewsAction.LIKE_ADD);
            }
        });

        holder.repostButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onAction(objectId, id, NewsAction.REPOST);
            }
        });

        holder.commentButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onAction(objectId, id, NewsAction.COMMENT);
            }
        });

        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(id);
            }
        });


    }

    /**
     * Queries Attachment rows whose wall_id is wallId, excluding att_type 1, on the calling
     * thread. Found rows are handed to attachmentsBinder. An empty result hides the layout, and a
     * SQLException is printed and leaves the layout empty.
     */
    private void loadAttachments(int wallId, LinearLayout attachmentsLayout) {
        FlipsiWebSManager webMgr = FlipsiWebSManager.getInstance(attachmentsLayout.getContext()
                .getApplicationContext());
        FlipsDatabaseHelper dbHelper = webMgr.getDbHelper();
        try {
            Dao<Attachment, Integer> attachDao = dbHelper.getDao(Attachment.class);
            Where<Attachment, Integer> attachWhere = attachDao.queryBuilder().where().eq("wall_id",
                    wallId);
            attachWhere.and().not().eq("att_type", 1);
            List<Attachment> results = attachWhere.query();
            if (results != null && results.size() > 0) {
                attachmentsBinder.insertAttachments(new ArrayList<Attachment>(results),
                        attachmentsLayout, 0);
            } else {
                attachmentsLayout.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
