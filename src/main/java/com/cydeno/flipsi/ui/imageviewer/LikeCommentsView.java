/*
 * Drives the like and comment controls for the photo on screen. init must run first: it stores the
 * network id and activity, finds the views and wires the two buttons, which act on whatever photo
 * setPhoto last supplied. Likes and comment loads go through FlipsiWebSManager from the first
 * account of that network. A reply updates the views only if the same photo is still shown and
 * release has not run. Like replies always reach the listener, while comment replies reach it only
 * for the current photo.
 */
package com.cydeno.flipsi.ui.imageviewer;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.CommentsGetRequest;
import com.cydeno.flipsi.network.requests.LikeRequest;
import com.cydeno.flipsi.network.results.CommentsResult;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Comment;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.adapters.CommentsAdapter;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Like button, like and comment counts and a comments panel laid over the photo viewer. The views
 * live in the activity's layout; init binds them. Changes to the counts go to the listener.
 */
public class LikeCommentsView {

    /**
     * Set in init and cleared by release; callbacks check it to tell whether the views may still
     * be touched.
     */
    private Activity activity;
    private LikeCommentsListener listener;
    private int networkId;
    /**
     * True by default, so showView fades unless setAnimated(false) was called.
     */
    private boolean animated = true;
    /**
     * The photo on screen; replies are matched against its pid to drop those for an earlier photo.
     */
    private Photo photo;

    private View rootView;
    private View likeButton;
    private ImageView likeIconView;
    private TextView likeCountView;
    private View commentsButton;
    private TextView commentsCountView;
    private View commentsPanel;
    private ListView commentsList;
    private ProgressBar commentsProgress;

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /**
     * networkId picks the account likes and comment requests are sent from.
     */
    public void init(int networkId, Activity activity) {
        this.networkId = networkId;
        this.activity = activity;

        // Every id here must be in the activity's layout; a missing button view fails when its
        // click listener is set just below.
        rootView = activity.findViewById(R.id.likeCommentsView);
        likeButton = activity.findViewById(R.id.llLikeBtn);
        likeIconView = (ImageView) activity.findViewById(R.id.ivLikeIcon);
        likeCountView = (TextView) activity.findViewById(R.id.tvLikeCount);
        commentsButton = activity.findViewById(R.id.llCommentsBtn);
        commentsCountView = (TextView) activity.findViewById(R.id.tvCommentsCount);
        commentsPanel = activity.findViewById(R.id.commentsPanel);
        commentsList = (ListView) activity.findViewById(R.id.lvComments);
        commentsProgress = (ProgressBar) activity.findViewById(R.id.pbLoadComments);

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read at click time, so the next click sends the opposite action.
                if (photo != null) {
                    sendLike(photo.getPid(), photo.isLiked() ? LikeRequest.LikeAction.REMOVE : LikeRequest.LikeAction.ADD);
                }
            }
        });
        commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photo != null) {
                    showComments(photo.getPid());
                }
            }
        });
    }

    /**
     * The listener told about like and comment count changes.
     */
    public void onPacketListRequested(LikeCommentsListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the counts of the photo now on screen and closes the comments of the previous one.
     */
    public void setPhoto(Photo photo) {
        // photo must not be null, since its counts are read right away, and showLikes needs the
        // views that init binds.
        this.photo = photo;
        hideComments();
        showLikes(photo.getLikes(), photo.isLiked());
        showCommentsCount(photo.getComments());
    }

    public void showView(boolean visible) {
        if (rootView == null) {
            return;
        }
        if (!visible) {
            hideComments();
        }
        // Hidden means alpha 0, not GONE, so the overlay keeps its layout space and fades back in
        // place.
        float alpha = visible ? 1f : 0f;
        if (animated) {
            ObjectAnimator.ofFloat(rootView, "alpha", alpha).start();
        } else {
            rootView.setAlpha(alpha);
        }
        // A hidden overlay must not take the taps meant for the photo.
        rootView.setClickable(visible);
        // The buttons are disabled too, because a transparent view still receives taps.
        likeButton.setEnabled(visible);
        commentsButton.setEnabled(visible);
    }

    /**
     * Back closes an open comments panel first. Returns true when it did.
     */
    public boolean handleBack() {
        if (commentsPanel != null && commentsPanel.getVisibility() == View.VISIBLE) {
            hideComments();
            return true;
        }
        return false;
    }

    public void release() {
        listener = null;
        // likeButton is null when init never ran; init sets both buttons together, so checking one
        // covers both.
        if (likeButton != null) {
            likeButton.setOnClickListener(null);
            commentsButton.setOnClickListener(null);
        }
        activity = null;
    }

    private void showLikes(int likeCount, boolean liked) {
        // A count of 0 or less shows no number rather than "0".
        likeCountView.setText(likeCount > 0 ? String.valueOf(likeCount) : "");
        Resources res = likeIconView.getResources();
        Drawable likeIcon = res.getDrawable(liked ? R.drawable.ic_like_act : R.drawable.ic_like);
        int likeColor = res.getColor(liked ? R.color.myAccentColor : android.R.color.white);
        // The icon is tinted with the accent colour when liked and white otherwise, and the count
        // text takes the same colour.
        likeIcon.setColorFilter(likeColor, PorterDuff.Mode.MULTIPLY);
        likeIconView.setImageDrawable(likeIcon);
        likeCountView.setTextColor(likeColor);
    }

    private void showCommentsCount(int count) {
        commentsCountView.setText(count > 0 ? String.valueOf(count) : "");
    }

    private void hideComments() {
        if (commentsPanel != null) {
            commentsPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The first account of the photo's network, or null when none is connected.
     */
    private Account findAccount() {
        // Returns the first match, so with several accounts on one network the earlier one in the
        // manager's list is always used.
        for (Account account : FlipsiWebSManager.getInstance(activity.getApplicationContext()).getAccounts()) {
            if (account.getNetworkId() == networkId) {
                return account;
            }
        }
        return null;
    }

    private void sendLike(final String pid, final LikeRequest.LikeAction action) {
        Account account = findAccount();
        // With no account for the network the tap does nothing and shows no message.
        if (account == null) {
            return;
        }
        LikeRequest request = new LikeRequest(pid, action, account);
        FlipsiWebSManager.getInstance(activity.getApplicationContext()).execute(request, new RequestCallback() {
            @Override
            public void onRequestSuccess(Object o) {
                Result result = (Result) o;
                LogUtils.log("LikeCommentsView sendLike onRequestSuccess " + result.getResult());
                // The reply's "response" is the new like count.
                JsonObject likeResponse = new JsonParser().parse(result.getResult()).getAsJsonObject();
                int likes = likeResponse.get("response").getAsInt();
                // The liked flag follows the action sent, not the reply: an ADD that succeeded
                // means liked.
                boolean liked = action == LikeRequest.LikeAction.ADD;
                // The views change only while the reply's pid is still the shown photo, but counts
                // for an earlier photo still reach the listener below.
                if (photo != null && pid.equals(photo.getPid()) && activity != null) {
                    showLikes(likes, liked);
                }
                if (listener != null) {
                    listener.onLikeChanged(pid, likes, liked);
                }
            }

            @Override
            public void onRequestFailure(ServiceException error) {
                LogUtils.log("LikeCommentsView sendLike onRequestFailure " + error);
            }
        });
    }

    /**
     * Opens the panel and loads the first page of comments; the loaded total becomes the photo's
     * comment count.
     */
    private void showComments(final String pid) {
        Account account = findAccount();
        if (account == null) {
            return;
        }
        // The panel opens before the reply, with the spinner shown and the old adapter removed, so
        // comments from an earlier photo never appear under this one.
        commentsPanel.setVisibility(View.VISIBLE);
        commentsProgress.setVisibility(View.VISIBLE);
        commentsList.setAdapter(null);
        CommentsGetRequest request = new CommentsGetRequest(pid, 0, 0, account);
        FlipsiWebSManager.getInstance(activity.getApplicationContext()).execute(request, new RequestCallback() {
            @Override
            public void onRequestSuccess(Object o) {
                CommentsResult result = (CommentsResult) o;
                // A reply for a photo no longer on screen, or after release, is dropped.
                if (activity == null || photo == null || !pid.equals(photo.getPid()) || result == null) {
                    // A dropped reply leaves the spinner untouched; on a photo change, setPhoto
                    // has already hidden the panel.
                    return;
                }
                commentsProgress.setVisibility(View.GONE);
                CommentsAdapter adapter = new CommentsAdapter(new ArrayList<Comment>(result.getComments()),
                        new ArrayList<User>(result.getUsers()), activity);
                commentsList.setAdapter(adapter);
                commentsList.setSelection(adapter.getCount());
                // The count comes from the reply and replaces the one setPhoto took from the
                // photo.
                int count = result.getTotalCount();
                showCommentsCount(count);
                if (listener != null) {
                    listener.onCountChanged(pid, count);
                }
            }

            @Override
            public void onRequestFailure(ServiceException error) {
                LogUtils.log("LikeCommentsView loadComments onRequestFailure " + error);
                // After release the views are left alone; otherwise the spinner stops and the
                // panel stays open and empty.
                if (activity != null) {
                    commentsProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Height of all the list's rows measured at the given width, plus the dividers and
     * extraHeight. Used to give a list inside a ScrollView its full height.
     */
    public static int measureListHeight(ListView listView, int extraHeight, int width) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return extraHeight;
        }
        // Rows are measured at exactly the given width and at whatever height they ask for, so
        // wrapped text adds height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = extraHeight;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Each row is built fresh with no recycled view, so this costs one getView call per
            // row.
            View item = adapter.getView(i, null, listView);
            if (item.getLayoutParams() == null) {
                // A row without layout params gets full width and wrap-content height, as a list
                // would give it.
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(widthSpec, heightSpec);
            height += item.getMeasuredHeight();
        }
        if (count > 1) {
            // There is one divider between each pair of rows: 3 rows of 50 px with 2 px dividers
            // and extraHeight 10 give 10 + 150 + 4 = 164.
            height += listView.getDividerHeight() * (count - 1);
        }
        return height;
    }

    /**
     * Each call carries the photo's pid so the owner can tell which photo's counts changed; a like
     * reply reports the new count and the liked flag that was sent.
     */
    public interface LikeCommentsListener {
        void onLikeChanged(String pid, int likes, boolean liked);

        void onCountChanged(String pid, int count);
    }
}
