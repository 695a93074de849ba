/*
 * Shows one wall post with its author, date, body, attachments or repost history, like and share
 * controls, and a comment thread with a message bar for writing new comments. The post comes from
 * one of three fragment arguments: a parcelled post, a news row id, or a wall row id. The two id
 * cases query the local SQLite database on a background thread and hand the cursor to
 * bindPostCursor on the UI thread. Binding looks up the account for the post's network, which then
 * starts a network refresh of the post and a request for its comments. Likes are sent to the
 * server, and the returned count is written back to the WallPost table before the icon is redrawn.
 * A new comment appears in the list at once and is then sent, and its temporary id is replaced
 * from the server's reply.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.database.FlipsDatabaseHelper;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.CommentSendRequest;
import com.cydeno.flipsi.network.requests.CommentsGetRequest;
import com.cydeno.flipsi.network.requests.LikeRequest;
import com.cydeno.flipsi.network.requests.WallGetRequest;
import com.cydeno.flipsi.network.results.CommentsResult;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.network.results.WallPostResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Audio;
import com.cydeno.flipsi.objects.Comment;
import com.cydeno.flipsi.objects.Document;
import com.cydeno.flipsi.objects.Link;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.objects.WallPost;
import com.cydeno.flipsi.ui.AttachInjector;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;
import com.cydeno.flipsi.ui.adapters.CommentsAdapter;
import com.cydeno.flipsi.ui.adapters.NewsAdapter;
import com.cydeno.flipsi.ui.imageviewer.GifActivity;
import com.cydeno.flipsi.ui.imageviewer.LikeCommentsView;
import com.cydeno.flipsi.utils.AvatarTransformation;
import com.cydeno.flipsi.utils.DateUtils;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.ImageUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.messagebarlib.MessageBarData;
import com.cydeno.messagebarlib.MessageBarFragment;
import com.cydeno.messagebarlib.SmileBarFragment;
import com.cydeno.messagebarlib.stickers.StickerFragment;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WallPostScreen extends BaseFragment implements
        KeyboardAwareScroller.KeyboardListener,
        MessageBarFragment.MessageBarListener {

    private TextView bodyView;
    private TextView nameView;
    private TextView dateView;
    private TextView shareCountView;
    private TextView likeCountView;
    private ImageView avatarView;
    private ImageView likeIconView;
    private ImageView shareIconView;
    private ListView commentsList;
    private LinearLayout attachmentsLayout;

    private WallPost wallPost;
    /**
     * Database row id from the "wall_id" argument; it stays 0 otherwise, and a successful post
     * refresh re-reads the row only when it is non-zero.
     */
    private int wallId;
    private LinearLayout likeButton;
    private LinearLayout shareButton;
    private CommentsAdapter commentsAdapter;
    private AttachInjector attachmentsViewer;
    private Account account;
    private ScrollView scrollView;
    /**
     * When true, the scroll view is moved to its bottom while comments load, when they arrive, and
     * whenever the message bar changes height.
     */
    private boolean showComments;

    /**
     * Server-side post id (the wpid column), set by bindPostCursor; it is the target of like,
     * repost, comment and comment-list requests and part of the refresh cache key.
     */
    private String objectId;
    /**
     * 1 when the current account has liked the post; the like button reads it at tap time to
     * choose between adding and removing a like.
     */
    private int liked;
    private int canComment;
    private RelativeLayout loadMorePanel;
    private ProgressBar commentsProgress;
    private TextView loadMoreCountView;
    /**
     * Becomes true after the first successful post refresh, so a later rebinding of the same row
     * does not start another account lookup and refresh.
     */
    private boolean accountLoaded;
    private int newsId;
    /**
     * Display width in pixels minus DisplayUtils.dpToPx(32); if dpToPx returns 96, a 1080-pixel
     * display gives 984. It sizes attachments and the measured comment list.
     */
    private int screenWidth;
    private KeyboardAwareScroller scrollManager;
    private int networkId;

    /**
     * Builds a screen that loads a news row by id; onActivityCreated reads the same "news_id" and
     * "show_comments" keys.
     */
    public static WallPostScreen newInstanceForNews(int newsId, boolean showComments) {
        WallPostScreen screen = new WallPostScreen();
        Bundle args = new Bundle(2);
        args.putInt("news_id", newsId);
        args.putBoolean("show_comments", showComments);
        screen.setArguments(args);
        return screen;
    }

    /**
     * Builds a screen that loads a wall post row directly; it is also used to open reposted posts
     * from this screen.
     */
    public static WallPostScreen newInstanceForWall(int wallId, boolean showComments) {
        WallPostScreen screen = new WallPostScreen();
        Bundle args = new Bundle(2);
        args.putInt("wall_id", wallId);
        args.putBoolean("show_comments", showComments);
        screen.setArguments(args);
        return screen;
    }

    //FRAGMENT base methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before updateDrawer, because updateDrawer hands the already-found
        // scroll view to the keyboard scroller.
        View view = inflater.inflate(R.layout.activity_wall_post, container, false);
        bindViews(view);
        updateDrawer();
        return view;
    }

    /**
     * Chooses the data source from the arguments, reads the comment-scroll flag, and builds the
     * attachment injector sized to the screen.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();

        // Only the first key present is used, checked in the order wall_post, news_id, wall_id.
        // The parcel branch fills the header directly and never reaches bindPostCursor, so it
        // starts no account lookup and no comment load.
        if (args.containsKey("wall_post")) {
            wallPost = args.getParcelable("wall_post");
            if (wallPost != null) {
                loadAuthor(wallPost.getAuthor());
                showDate(wallPost.getDate());
                showBody(wallPost.getBody());
                showAttachments(wallPost.getAttachs());
            }
        } else if (args.containsKey("news_id")) {
            newsId = args.getInt("news_id");
            loadNewsFromDb(newsId);
        } else if (args.containsKey("wall_id")) {
            wallId = args.getInt("wall_id");
            loadWallPostFromDb(wallId);
        }

        // The database loads post their results back to the UI thread, which is busy in this
        // method, so bindPostCursor runs only after this method returns. By then showComments and
        // attachmentsViewer are set.
        showComments = args.getBoolean("show_comments");

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Subtracts the 32dp horizontal margin from the full display width; for example, a
        // 1080-pixel-wide display with a 96-pixel margin yields 984.
        screenWidth = (int) (width - DisplayUtils.dpToPx(32.0F, getActivity()));

        attachmentsViewer = new AttachInjector(screenWidth, getActivity());
    }

    @Override
    protected int getTitleResId() {
        return R.string.wall;
    }

    private void bindViews(View view) {
        bodyView = (TextView) view.findViewById(R.id.tvBody);
        nameView = (TextView) view.findViewById(R.id.tvName);
        dateView = (TextView) view.findViewById(R.id.tvDate);
        shareCountView = (TextView) view.findViewById(R.id.tvShareCount);
        likeCountView = (TextView) view.findViewById(R.id.tvLikeCount);
        avatarView = (ImageView) view.findViewById(R.id.ivPhoto);
        likeIconView = (ImageView) view.findViewById(R.id.ivLikeIcon);
        shareIconView = (ImageView) view.findViewById(R.id.ivShareIcon);
        commentsList = (ListView) view.findViewById(R.id.lvComments);
        attachmentsLayout = (LinearLayout) view.findViewById(R.id.llAttachView);
        likeButton = (LinearLayout) view.findViewById(R.id.llLikeBtn);
        shareButton = (LinearLayout) view.findViewById(R.id.llShareBtn);
        loadMorePanel = (RelativeLayout) view.findViewById(R.id.loadMoreCommentsPanel);
        loadMoreCountView = (TextView) view.findViewById(R.id.tvLoadMoreCount);
        commentsProgress = (ProgressBar) view.findViewById(R.id.pbLoadComments);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
    }

    /**
     * The scroller is created once per view and attached or detached in onResume and onPause, then
     * released in onDestroy.
     */
    private void updateDrawer() {
        scrollManager = new KeyboardAwareScroller(getActivity());
        scrollManager.attachScrollView(scrollView);
    }

    /**
     * Runs the query off the UI thread. The application context is captured first because
     * getActivity can return null once the thread is running.
     */
    private void loadNewsFromDb(final int newsId) {
        final Context appContext = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                FlipsiWebSManager webSManager = FlipsiWebSManager.getInstance(appContext);
                FlipsDatabaseHelper dbHelper = webSManager.getDbHelper();
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // The CASE expressions take the name and photo from the group row when is_group is
                // 1 and from the user row otherwise, joining first and last name with a space. The
                // left joins still return the news row when no matching post or author exists, in
                // which case the post columns are null.
                final String SELECT_NEWS = "SELECT " +
                        "n._id, " +
                        "n.nid, " +
                        "n.type, " +
                        "(CASE w.is_group " +
                        " WHEN 1 THEN g.name " +
                        " ELSE u.first_name || ' ' || u.last_name END) as name, " +
                        "(CASE w.is_group " +
                        " WHEN 1 THEN g.image_m " +
                        " ELSE u.photo_url END) as photo, " +
                        "w.body, " +//5
                        "w.reposts, " +
                        "w.repost_history, " +
                        "w.comments, " +
                        "w.likes, " +
                        "w.liked, " +//10
                        "w.reposted, " +
                        "w.can_like, " +
                        "w.can_repost, " +
                        "w.can_comment, " +
                        "n.create_date, " +//15
                        "n.network_id, " +
                        "w.wpid AS object_id, " +
                        "w._id AS wid " +
                        "FROM 'news' AS n " +
                        "LEFT JOIN 'wallPost' AS w ON n.wall_id = w._id AND n.type = 1 " +
                        "LEFT JOIN 'group' AS g ON w.author = g.gid AND w.is_group = 1 " +
                        "LEFT JOIN 'user' AS u ON w.author = u.uid AND w.is_group = 0 " +
                        "WHERE n._id = " + newsId;

                // bindPostCursor looks columns up by their names, so this query and the wall query
                // must expose the same aliases: name, photo, object_id, wid, create_date and
                // network_id.
                final Cursor newsCursor = db.rawQuery(SELECT_NEWS, null);

                // With no matching row nothing is bound and the screen stays empty. The cursor is
                // moved onto its single row here, before it crosses to the UI thread.
                if (newsCursor != null && newsCursor.getCount() > 0) {
                    newsCursor.moveToFirst();
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bindPostCursor(newsCursor);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private void loadWallPostFromDb(final int wallId) {
        final Context appContext = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                FlipsiWebSManager webSManager = FlipsiWebSManager.getInstance(appContext);
                FlipsDatabaseHelper dbHelper = webSManager.getDbHelper();

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Mirrors the news query but starts from the wall table, taking create_date from
                // the post's own date column and network_id from the post itself.
                final String SELECT_NEWS = "SELECT " +
                        "(CASE w.is_group " +
                        " WHEN 1 THEN g.name " +
                        " ELSE u.first_name || ' ' || u.last_name END) as name, " +
                        "(CASE w.is_group " +
                        " WHEN 1 THEN g.image_m " +
                        " ELSE u.photo_url END) as photo, " +
                        "w.body, " +
                        "w.reposts, " +
                        "w.repost_history, " +
                        "w.comments, " +
                        "w.likes, " +
                        "w.liked, " +
                        "w.reposted, " +
                        "w.can_like, " +
                        "w.can_repost, " +
                        "w.can_comment, " +
                        "w.date AS create_date, " +
                        "w.network_id, " +
                        "w.wpid AS object_id, " +
                        "w._id AS wid " +
                        "FROM 'wallPost' AS w " +
                        "LEFT JOIN 'group' AS g ON w.author = g.gid AND w.is_group = 1 " +
                        "LEFT JOIN 'user' AS u ON w.author = u.uid AND w.is_group = 0 " +
                        "WHERE w._id = " + wallId;

                // This method also runs again after a successful refresh, so the same view fields
                // can be bound a second time.
                final Cursor newsCursor = db.rawQuery(SELECT_NEWS, null);

                if (newsCursor != null && newsCursor.getCount() > 0) {
                    newsCursor.moveToFirst();
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bindPostCursor(newsCursor);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the whole row first, then fills the header, counters, attachments and buttons only if
     * the fragment is still attached, since this runs from a posted runnable. On the first binding
     * it resolves the account, which starts the post refresh and the comment request.
     */
    private void bindPostCursor(Cursor post) {
        networkId = post.getInt(post.getColumnIndexOrThrow("network_id"));
        final int wid = post.getInt(post.getColumnIndexOrThrow("wid"));
        objectId = post.getString(post.getColumnIndexOrThrow("object_id"));
        String body = post.getString(post.getColumnIndexOrThrow("body"));
        String name = post.getString(post.getColumnIndexOrThrow("name"));
        final String photo = post.getString(post.getColumnIndexOrThrow("photo"));
        long date = post.getLong(post.getColumnIndexOrThrow("create_date"));
        String repostHistory = post.getString(post.getColumnIndexOrThrow("repost_history"));
        int reposts = post.getInt(post.getColumnIndexOrThrow("reposts"));
        int commentCount = post.getInt(post.getColumnIndexOrThrow("comments"));
        int likeCount = post.getInt(post.getColumnIndexOrThrow("likes"));
        int reposted = post.getInt(post.getColumnIndexOrThrow("reposted"));
        liked = post.getInt(post.getColumnIndexOrThrow("liked"));
        canComment = post.getInt(post.getColumnIndexOrThrow("can_comment"));
        int canRepost = post.getInt(post.getColumnIndexOrThrow("can_repost"));
        int canLike = post.getInt(post.getColumnIndexOrThrow("can_like"));

        if (getActivity() != null) {

            // A null body becomes empty text and hides the view. An empty string keeps the view
            // visible but blank.
            bodyView.setText(body != null ? body : "");
            nameView.setText(name != null ? name : "");
            shareCountView.setText(reposts > 0 ? String.valueOf(reposts) : "");

            bodyView.setVisibility(body != null ? View.VISIBLE : View.GONE);

            Resources res = getActivity().getResources();
            // updateLikes draws the heart from the row's like count and liked flag; the same
            // method later redraws it after a like request succeeds.
            updateLikes(likeCount, liked == 1);

            // The drawable is mutated before tinting so the color filter applies only to this copy
            // and not to other views sharing the same resource.
            Drawable shareIcon = res.getDrawable(R.drawable.ic_news_share).mutate();
            // A share icon and count turn the accent color when reposted equals 1, and grey
            // otherwise.
            int iconColor = reposted == 1 ? R.color.myAccentColor : R.color.greyTextColor;
            int shareColor = res.getColor(iconColor);
            shareIcon.setColorFilter(shareColor, PorterDuff.Mode.MULTIPLY);
            shareIconView.setImageDrawable(shareIcon);
            shareCountView.setTextColor(shareColor);

            showDate(date);

            // Earlier views are removed because a wall row can be bound twice, and keeping them
            // would show its attachments twice.
            attachmentsLayout.removeAllViews();
            // A post with repost history shows that history instead of its own stored attachments;
            // tapping an entry opens the reposted post in a new screen.
            if (repostHistory != null) {
                attachmentsViewer.insertRepostHistory(repostHistory, attachmentsLayout, 0, new AttachInjector.RepostClickListener() {
                    @Override
                    public void onRepostClick(int repostPostId) {
                        openRepost(repostPostId);
                    }
                });
            } else {
                // The attachment query runs synchronously on this thread.
                loadAttachments(wid, attachmentsLayout);

                attachmentsViewer.setClickListener(new AttachInjector.AttachClickListener() {
                    @Override
                    public void onAttachClick(ArrayList<Attachment> attachs, int position, View imageView) {
                        openAttachment(attachs, position, imageView);
                    }
                });
            }


            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Because liked is read at tap time, the next tap sends the opposite action
                    // once updateLikesInCache has changed the flag.
                    onNewsAction(objectId, liked == 1 ? NewsAdapter.NewsAction.LIKE_REMOVE : NewsAdapter.NewsAction.LIKE_ADD);
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNewsAction(objectId, NewsAdapter.NewsAction.REPOST);
                }
            });

            showAvatar(photo);

            // The message bar is shown only when the row's can_comment value is exactly 1.
            if (canComment == 1) {
                showMessageBar();
            }

            if (!accountLoaded) {
                Context app = FlipsApp.getInstance();
                AccountStorage storage = AccountStorage.getInstance(app);

                // The callback stores the account used by the post, comment and comment-send
                // requests, so addComment relies on this lookup having finished.
                storage.getAccountByNetIdAsync(networkId, new AccountStorage.AccountCallback() {
                    @Override
                    public void onAccountResult(Account account) {
                        WallPostScreen.this.account = account;
                        loadWallPost(objectId);
                        // Comments start at offset 0, which loads the first page.
                        loadComments(objectId, 0);
                    }
                });
            }
        }
    }

    /**
     * Only the emoji panel is enabled. The bar is placed in message_container, and this fragment
     * receives its events through MessageBarListener.
     */
    private void showMessageBar() {
        boolean showEmoji = true;
        boolean showSticker = false;
        boolean showAttachPhoto = false;
        boolean showAttachVideo = false;
        boolean showLocation = false;

        MessageBarFragment.Builder builder = new MessageBarFragment.Builder();
        builder.setCanEmoji(showEmoji);
        builder.setCanStickers(showSticker);
        builder.setCanPhoto(showAttachPhoto);
        builder.setCanVideo(showAttachVideo);
        builder.setCanMap(showLocation);

        // The builder shows the fragment through the fragment manager and returns it, so the
        // listener is set on the instance that was added.
        MessageBarFragment messageBarFragment = builder.show(R.id.message_container, getFragmentManager());

        messageBarFragment.setMessageBarListener(this);
    }

    /**
     * A count of 0 or less shows empty text instead of a number. Liked posts get the filled icon
     * in the accent color, and other posts get the outline icon in grey; the count text takes the
     * same color.
     */
    private void updateLikes(int likeCount, boolean isLiked) {
        likeCountView.setText(likeCount > 0 ? String.valueOf(likeCount) : "");

        Resources res = getActivity().getResources();
        Drawable likeIcon = res.getDrawable(isLiked ? R.drawable.ic_news_like_act : R.drawable.ic_news_like);
        int iconColor = isLiked ? R.color.myAccentColor : R.color.greyTextColor;
        int likeColor = res.getColor(iconColor);
        likeIcon.setColorFilter(likeColor, PorterDuff.Mode.MULTIPLY);
        likeIconView.setImageDrawable(likeIcon);
        likeCountView.setTextColor(likeColor);
    }

    // Loads the post's stored attachments, except those of type 1
    private void loadAttachments(int wid, LinearLayout attachmentsLayout) {

        // Uses the layout's application context, so the database helper can be reached without
        // touching the fragment.
        Context appContext = attachmentsLayout.getContext().getApplicationContext();
        FlipsiWebSManager webSManager = FlipsiWebSManager.getInstance(appContext);
        FlipsDatabaseHelper dbHelper = webSManager.getDbHelper();

        try {
            // The query returns rows with this wall id whose att_type is not 1. If it is empty or
            // fails, no attachment views are added.
            Dao<Attachment, Integer> attachmentDao = dbHelper.getDao(Attachment.class);
            List<Attachment> videos = attachmentDao.queryBuilder().
                    where().eq("wall_id", wid).
                    and().not().eq("att_type", 1).query();

            if (videos != null && videos.size() > 0) {
                attachmentsViewer.insertAttachments(new ArrayList<Attachment>(videos), attachmentsLayout, 0);
            }

        } catch (SQLException e) {
            // A SQLException is only printed, and the post is then shown without stored
            // attachments.
            e.printStackTrace();
        }
    }

    /**
     * Uses wallPost's network id, so it must be called only after wallPost is set, as in the
     * parcel branch. The activity check guards against the user load finishing after the fragment
     * is detached.
     */
    private void loadAuthor(String uid) {
        UserSource source = UserSource.create(wallPost.getNetworkId(), getActivity().getApplicationContext());

        ArrayList<String> ids = new ArrayList<>();
        ids.add(uid);
        source.loadUsersByIds(ids, true, new UserSource.UserListCallback() {
            @Override
            public void onUsersLoaded(List<User> users) {
                if (getActivity() != null && users != null && users.size() > 0) {
                    User user = users.get(0);
                    nameView.setText(user.getName());
                    showAvatar(user.getPhotoUrl());
                }
            }
        });
    }

    /**
     * Any earlier load still running into this view is cancelled first so it cannot overwrite this
     * one. A null or empty URL falls back to the round placeholder resource.
     */
    private void showAvatar(String photoUrl) {
        Picasso picasso = Picasso.with(getActivity().getApplicationContext());
        picasso.cancelRequest(avatarView);
        RequestCreator creator =
                photoUrl != null && !photoUrl.isEmpty() ?
                        picasso.load(photoUrl) :
                        picasso.load(R.drawable.ava_round);

        // The resize uses the layout width as both dimensions, so that width must be a fixed pixel
        // size. With a size of 120, the transformation receives 60 and 4, because 120 × 0.04 = 4.8
        // is truncated.
        int avaSize = avatarView.getLayoutParams().width;
        creator.resize(avaSize, avaSize).
                transform(new AvatarTransformation((int) (avaSize * 0.5f), (int) (avaSize * 0.04f))).
                centerCrop().
                placeholder(R.drawable.ava_round).
                into(avatarView);
    }

    /**
     * The stored timestamp is in seconds and Date expects milliseconds; for example, 1500000000
     * becomes 1500000000000. The product is a long, so it does not overflow.
     */
    private void showDate(long timestamp) {
        String dateText = DateUtils.getInstance().
                formatRelativeDate(new Date(timestamp * 1000), false, true, getActivity());

        dateView.setText(dateText);
    }

    /**
     * Unlike bindPostCursor, this hides the body for an empty string as well as for null.
     */
    private void showBody(String body) {
        if (body != null && !body.isEmpty()) {
            bodyView.setText(body);
        } else {
            bodyView.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty collection hides the whole attachment area.
     */
    private void showAttachments(Collection<Attachment> attachments) {
        if (attachments != null && attachments.size() > 0) {
            ArrayList<Attachment> attachments1 = new ArrayList<>(attachments);
        } else {
            attachmentsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the type of the attachment that was tapped. Photo and audio pass the whole
     * list with the same position, so the viewer or player can move between items.
     */
    private void openAttachment(ArrayList<Attachment> attachments, int position, View imageView) {
        LogUtils.log("WallPostScreen openAttach ");
        Attachment attachment = attachments.get(position);
        switch (attachment.getType()) {
            case Attachment.TYPE_PHOTO:
                ArrayList<Photo> photos = new ArrayList<>();
                // Each attachment contributes one entry, keeping list indexes aligned with
                // position.
                for (Attachment item : attachments) {
                    photos.add(item.getPhoto());
                }
                Photo.openPhoto(position, imageView, photos, getActivity());
                break;
            case Attachment.TYPE_VIDEO:
                Video.openVideo(attachment.getVideo(), getActivity());
                break;
            case Attachment.TYPE_AUDIO:
                ArrayList<Audio> audios = new ArrayList<>();
                for (Attachment item : attachments) {
                    audios.add(item.getAudio());
                }
                Audio.playAudio(position, audios, getActivity());
                break;
            case Attachment.TYPE_DOC:
                Document doc = attachment.getDoc();
                // A gif extension opens the dedicated gif activity with the file URL under the
                // "gifUrl" extra.
                if(doc.getExt().equals("gif")) {
                    Intent gifIntent = new Intent(getActivity(), GifActivity.class);
                    gifIntent.putExtra("gifUrl", doc.getFileUrl());
                    startActivity(gifIntent);
                } else {
                    // Builds a dummy name only so ImageUtils.isImageFile can judge by extension;
                    // for example, the extension "png" gives "file.png".
                    String fileName = "file." + doc.getExt();
                    if(ImageUtils.isImageFile(fileName)) {
                        ArrayList<Photo> photo = new ArrayList<>();
                        Photo item = new Photo();
                        item.setImage_m(doc.getFileUrl());
                        photo.add(item);
                        // An image document opens as a one-item photo list at index 0, with its
                        // URL set as image_m.
                        Photo.openPhoto(0, imageView, photo, getActivity());
                    } else {
                        // Other documents and links are handed to the system with ACTION_VIEW on
                        // their URL.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(doc.getFileUrl()));
                        startActivity(intent);
                    }
                }
                break;
            case Attachment.TYPE_LINK:
                Link link = attachment.getLink();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl()));
                startActivity(intent);
                break;
            default:

        }
    }

    /**
     * Opens the reposted post as a new screen without auto-scrolling to comments. The back stack
     * entry returns the user here on Back.
     */
    private void openRepost(int wid) {
        WallPostScreen screen = WallPostScreen.newInstanceForWall(wid, false);
        getFragmentManager().beginTransaction()
                .replace(R.id.container, screen, "WallPostScreen_Repost")
                .addToBackStack(null)
                .commit();
    }

    //NETWORK

    private void loadWallPost(final String objectId) {
        // The request is keyed "wall_" plus the object id. On success, a wall-row screen re-reads
        // and rebinds its row; because accountLoaded is already true by then, that rebinding does
        // not start this request again.
        setLoading(true);
        WallGetRequest request = new WallGetRequest(objectId, account);
        FlipsiWebSManager.getInstance(FlipsApp.getInstance()).
                execute(request, "wall_" + objectId, -1L, new RequestCallback() {
                    @Override
                    public void onRequestSuccess(Object o) {
                        WallPostResult result = (WallPostResult) o;
                        onWallPostLoaded(result);
                    }

                    public void onWallPostLoaded(WallPostResult result) {
                        LogUtils.log("WallPostScreen loadWallPost onRequestSuccess ");
                        if (getActivity() != null) {
                            setLoading(false);
                            accountLoaded = true;
                            if (wallId != 0) {
                                loadWallPostFromDb(wallId);
                            }
                        }
                    }

                    @Override
                    public void onRequestFailure(ServiceException error) {
                        if (getActivity() != null) {
                            setLoading(false);
                            LogUtils.log("WallPostScreen loadWallPost onRequestFailure " + error);
                        }
                    }
                });
    }

    private void loadComments(final String objectId, final int offset) {
        // Shows the spinner and clears the click handler before the request, so the load-more
        // panel cannot start a second load while this one runs.
        updateLoadMore(true, 0);
        if (showComments) scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        // Emptying the current adapter means the list shows nothing until the new page arrives,
        // because showComments later installs a fresh adapter.
        if (commentsAdapter != null) commentsAdapter.clear();
        CommentsGetRequest request = new CommentsGetRequest(objectId, 0, offset, account);
        FlipsiWebSManager.getInstance(FlipsApp.getInstance()).
                execute(request, new RequestCallback() {
                    @Override
                    public void onRequestSuccess(Object o) {
                        CommentsResult result = (CommentsResult) o;
                        onCommentsLoaded(result);
                    }

                    public void onCommentsLoaded(CommentsResult result) {
                        LogUtils.log("WallPostScreen loadComments onRequestSuccess ");
                        // A reply for a different object id is ignored, and so is a null result or
                        // one arriving after detach.
                        if (getActivity() != null && result != null && objectId.equals(result.getObjectId())) {
                            // The total count, not the page size, decides whether the list is
                            // shown and feeds updateLoadMore.
                            int count = result.getTotalCount();
                            if (count > 0) {
                                commentsList.setVisibility(View.VISIBLE);
                                showComments(result);
                                if (showComments) {
                                    // The delayed scroll lets the list's new height be applied
                                    // before the view jumps to the bottom.
                                    scrollView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                        }
                                    }, 500);
                                }
                            } else {
                                commentsList.setVisibility(View.GONE);
                            }

                            updateLoadMore(false, count);
                        }
                    }

                    @Override
                    public void onRequestFailure(ServiceException error) {
                        if (getActivity() != null) {
                            // On failure the requested offset is passed as the total, so the panel
                            // reappears only if that offset exceeds the comments still shown.
                            updateLoadMore(false, offset);
                            LogUtils.log("WallPostScreen loadComments onRequestFailure " + error);
                        }
                    }
                });
    }

    /**
     * The offset value passed in is treated as the total count. The remaining count is that total
     * minus the comments already in the adapter; for example, 25 total with 20 shown leaves 5.
     */
    private void updateLoadMore(boolean isLoading, final int offset) {
        loadMorePanel.setOnClickListener(null);
        if (isLoading) {
            loadMorePanel.setVisibility(View.VISIBLE);
            loadMoreCountView.setVisibility(View.GONE);
            commentsProgress.setVisibility(View.VISIBLE);
        } else {
            commentsProgress.setVisibility(View.GONE);
            final int count = offset - (commentsAdapter != null ? commentsAdapter.getCount() : 0);
            if (count > 0) {
                loadMorePanel.setVisibility(View.VISIBLE);
                loadMoreCountView.setVisibility(View.VISIBLE);

                String withMore = getString(R.string.show_more);
                // The plural resource picks its form by count and formats the number in, and the
                // text is placed after the "show more" string.
                String commentsCount = getResources().getQuantityString(R.plurals.comments, count, count);
                loadMoreCountView.setText(withMore + " " + commentsCount);

                loadMorePanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping requests the next page at offset plus the remaining count.
                        loadComments(objectId, offset + count);
                    }
                });
            } else {
                loadMorePanel.setVisibility(View.GONE);
                loadMoreCountView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires the account lookup to have finished, because it reads account.getUid(). The comment
     * receives a temporary id of "NO_ID_" plus the object id, a date in seconds, and this post's
     * network and object ids.
     */
    protected void addComment(final Comment comment) {
        comment.setAuthor(account.getUid());
        comment.setCid("NO_ID_" + objectId);
        comment.setDate(System.currentTimeMillis() / 1000);
        comment.setNetworkId(networkId);
        comment.setObjectId(objectId);

        commentsList.setVisibility(View.VISIBLE);

        // The first comment on a post with no loaded comments creates an empty adapter, so later
        // comments and server pages have something to add to or replace.
        if (commentsAdapter == null) {
            commentsAdapter = new CommentsAdapter(new ArrayList<Comment>(), new ArrayList<User>(), getActivity().getApplicationContext());
            commentsList.setAdapter(commentsAdapter);
        }

        // If the adapter does not yet know the author, the user is loaded and added first so the
        // row can show them. The comment is appended even if that load returns nothing.
        User author = commentsAdapter.findUserById(account.getUid());

        if (author != null) {
            appendComment(comment);
        } else {

            UserSource source = UserSource.create(networkId, getActivity().getApplicationContext());
            ArrayList<String> ids = new ArrayList<>();
            ids.add(account.getUid());
            source.loadUsersByIds(ids, true, new UserSource.UserListCallback() {
                @Override
                public void onUsersLoaded(List<User> users) {
                    if (users != null && users.size() > 0) {
                        User user = users.get(0);
                        commentsAdapter.addUser(user);
                    }
                    appendComment(comment);
                }
            });
        }
    }

    /**
     * The list sits inside the scroll view, so its height is recomputed after each add before
     * scrolling to the bottom. Sending happens only after the comment is visible.
     */
    private void appendComment(Comment comment) {
        commentsAdapter.add(comment);
        resizeCommentsList();
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        sendCommentToServer(comment);
    }

    private void sendCommentToServer(final Comment comment) {
        final Context appContext = FlipsApp.getInstance();
        CommentSendRequest request = new CommentSendRequest(comment, appContext);
        FlipsiWebSManager.getInstance(appContext).execute(request, new RequestCallback() {
            @Override
            public void onRequestSuccess(Object o) {
                Result result = (Result) o;
                onResultSent(result);
            }

            // The reply's commentId replaces the temporary id on the same Comment object the
            // adapter holds.
            public void onResultSent(Result result) {
                LogUtils.log("WallPostScreen sendComment onRequestSuccess " + result.getResult());
                String cid;
                JsonParser parser = new JsonParser();
                try {
                    JsonObject resultObj = parser.parse(result.getResult()).getAsJsonObject();
                    JsonObject args = resultObj.getAsJsonObject("args");
                    String objectId = args.get("objectId").getAsString();
                    cid = resultObj.get("commentId").getAsString();

                    comment.setCid(cid);

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailure(ServiceException error) {
                LogUtils.log("WallPostScreen sendComment onRequestFailure " + error);
            }
        });
    }

    private void showComments(CommentsResult result) {
        // Each call builds a new adapter from the result's comments and users, replacing what was
        // shown before. The text color is opaque black in ARGB form.
        commentsAdapter = new CommentsAdapter(new ArrayList<>(result.getComments()), new ArrayList<>(result.getUsers()), getActivity());
        commentsAdapter.setTextColor(0xff000000);
        commentsList.setAdapter(commentsAdapter);
        // Selecting the position equal to the count points past the last item, which moves the
        // list to its end.
        commentsList.setSelection(commentsAdapter.getCount());

        resizeCommentsList();
    }

    /**
     * The list's height is set explicitly to the height measured for all its rows at screenWidth,
     * so the whole thread shows inside the outer scroll view.
     */
    private void resizeCommentsList() {
        int height = LikeCommentsView.measureListHeight(commentsList, 0, screenWidth);
        ViewGroup.LayoutParams listLayout = commentsList.getLayoutParams();
        listLayout.height = height;
        commentsList.setLayoutParams(listLayout);
    }

    private void setLoading(boolean b) {

    }

    @Override
    public void onDestroy() {
        // The scroller is created in onCreateView, so the null check covers a fragment destroyed
        // before its view was ever created.
        if (scrollManager != null) scrollManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected boolean hasFab() {
        return false;
    }

    @Override
    protected boolean isOpaqueHeader() {
        return true;
    }

    /**
     * Like actions become add or remove like requests, and a repost opens the target picker.
     */
    public void onNewsAction(final String id, NewsAdapter.NewsAction action) {
        switch (action) {
            case LIKE_ADD:
                sendLike(id, LikeRequest.LikeAction.ADD);
                break;
            case LIKE_REMOVE:
                sendLike(id, LikeRequest.LikeAction.REMOVE);
                break;
            case REPOST:
                openRepostTarget(id);
                break;
        }
    }

    /**
     * Looks up the wall attachment for this post id and opens the repost target screen with the
     * attachment's network id, adding it to the back stack.
     */
    private void openRepostTarget(String wpid) {
        Attachment attachment = Attachment.queryWallAttachment(wpid, getActivity());
        getFragmentManager().beginTransaction()
                .replace(R.id.container,
                        RepostTargetFragment.newInstance(attachment.getNetId(), attachment),
                        "RepostTargetFragment")
                .addToBackStack(null)
                .commit();
    }

    private void sendLike(final String objectId, final LikeRequest.LikeAction action) {
        FlipsiWebSManager webSManager = FlipsiWebSManager.getInstance(getActivity().getApplicationContext());

        Account account = null;
        // Uses the first stored account whose network id equals 3, not the account field. If no
        // such account exists, nothing is sent and the icon does not change.
        for (Account acc : webSManager.getAccounts()) {
            if (acc.getNetworkId() == 3) {
                account = acc;
                break;
            }
        }

        if (account != null) {
            LikeRequest request = new LikeRequest(objectId, action, account);
            webSManager.execute(request, new RequestCallback() {
                @Override
                public void onRequestSuccess(Object o) {
                    Result result = (Result) o;
                    onLikeSent(result);
                }

                public void onLikeSent(Result result) {
                    LogUtils.log("WallPostScreen likeNews onRequestSuccess " + result.getResult());
                    JsonParser parser = new JsonParser();
                    // The reply's "response" field is read as the new like count. The liked flag
                    // follows the action that was sent, so ADD stores true and REMOVE stores
                    // false.
                    JsonObject likeResponse = parser.parse(result.getResult()).getAsJsonObject();
                    int likesCount = likeResponse.get("response").getAsInt();
                    updateLikesInCache(objectId, likesCount, action == LikeRequest.LikeAction.ADD);
                }

                @Override
                public void onRequestFailure(ServiceException error) {
                    LogUtils.log("WallPostScreen likeNews onRequestFailure " + error);
                }
            });
        }
    }

    /**
     * Writes the new count and flag to every WallPost row with this wpid on a background thread,
     * then updates the liked field and redraws the heart on the UI thread if the fragment is still
     * attached.
     */
    protected void updateLikesInCache(final String objectId, final int likesCount, final boolean liked) {
        LogUtils.log("WallPostScreen updateNewsLikesInCache");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context appContext = FlipsApp.getInstance();
                FlipsiWebSManager webSManager = FlipsiWebSManager.getInstance(appContext);

                try {
                    UpdateBuilder<WallPost, ?> wallUpdateBuilder = webSManager.getDbHelper().getDao(WallPost.class).updateBuilder();
                    wallUpdateBuilder.updateColumnValue("likes", likesCount);
                    wallUpdateBuilder.updateColumnValue("liked", liked);
                    wallUpdateBuilder.where().eq("wpid", objectId);
                    wallUpdateBuilder.update();

                    // This is set only after the database update succeeds; if the update throws,
                    // the field and the icon keep their old state.
                    WallPostScreen.this.liked = liked ? 1 : 0;

                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateLikes(likesCount, liked);
                            }
                        });
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //MESSAGEBAR

    @Override
    public void onMessageEvent(MessageBarData messageBarData) {
        // Only a MESSAGE event creates a comment from the typed text; every other message bar
        // action is ignored.
        switch (messageBarData.getAction()) {
            case MESSAGE:

                Comment comment = new Comment();
                comment.setBody(messageBarData.getText());
                addComment(comment);

                break;
            default:
                break;
        }
    }

    @Override
    public void onBottomHeightChanged(int height) {
        // The bottom padding matches the message bar's height so the last comment is not hidden
        // behind it.
        scrollView.setPadding(0, scrollView.getPaddingTop(), 0, height);
        if (showComments) scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    @Override
    public void onPacketListRequested(SmileBarFragment.PacketsLoadedListener packetsLoadedListener) {

    }

    @Override
    public void onStickerPacketSelected(String packetId, StickerFragment.StickersCallback callback) {

    }

    //scroll callbacks
    @Override
    public void onKeyboardChanged(boolean shown) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The scroller is attached and the listener registered only while the fragment is resumed;
        // onPause undoes both in reverse order.
        scrollManager.attach();
        scrollManager.setKeyboardListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cast gives the null argument the listener's type.
        scrollManager.setKeyboardListener((KeyboardAwareScroller.KeyboardListener) null);
        scrollManager.detach();
    }
}
