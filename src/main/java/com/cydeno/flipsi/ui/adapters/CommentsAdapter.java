/*
 * Builds each comment row of a list: author name and avatar, body text, a relative date, and an
 * inline strip of attachments. getView binds a recycled or freshly inflated row through a view
 * holder, resolves the author from the adapter's user list via findUserById, and hands a copy of
 * the comment's attachments to addAttachments. addAttachments splits photos and audio out first,
 * lays them out as groups, then renders each remaining attachment by type. Every clickable
 * attachment view gets the listener from setItemClickListener, tagged with the data the listener
 * needs, so that listener must be set before rows are drawn for clicks to register.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Audio;
import com.cydeno.flipsi.objects.Comment;
import com.cydeno.flipsi.objects.Document;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.Sticker;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.ui.custom.PhotoAlbumPreview;
import com.cydeno.flipsi.utils.AppUtils;
import com.cydeno.flipsi.utils.AvatarTransformation;
import com.cydeno.flipsi.utils.DateUtils;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.squareup.picasso.Picasso;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class CommentsAdapter extends ArrayAdapter<Comment> {
    /**
     * Always the comment row layout, also passed to the superclass in the constructor.
     */
    private final int itemLayout;
    private LayoutInflater inflater;
    /**
     * The same list handed to the superclass, so rows are read from it by position.
     */
    private ArrayList<Comment> comments;
    /**
     * Authors looked up by id when a row is bound; may be null, in which case every row shows no
     * name.
     */
    private ArrayList<User> users;
    private View.OnClickListener clickListener;
    /**
     * Applied to name and body text; -1 is the value kept until setTextColor is called, and
     * addAttachments checks against it.
     */
    private int textColor = -1;
    /**
     * Multiplier for sticker sizes: screen density times 0.7, e.g. density 2.0 gives 1.4.
     */
    private float attachScale;

    /**
     * Side length in pixels of a 200dp square, used for the photo album preview and as the
     * fallback size for images with no usable dimensions.
     */
    private int attachWidth;

    public CommentsAdapter(ArrayList<Comment> comments, ArrayList<User> users, Context context) {
        super(context, R.layout.comments_list_item, comments);
        itemLayout = R.layout.comments_list_item;
        this.comments = comments;
        this.users = users;
        inflater = LayoutInflater.from(getContext());
        attachWidth = (int) DisplayUtils.dpToPx(200.0F, getContext());
        attachScale = getContext().getResources().getDisplayMetrics().density * 0.7f;
    }

    public void setItemClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder holder;

        // View Holder Pattern
        if (convertView == null) {
        	// Inflated with the parent for layout params but not attached, as an adapter row must
        	// be.
        	convertView = inflater.inflate(itemLayout, parent, false);
            holder = new CommentViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.bodyView = (TextView) convertView.findViewById(R.id.tv_body);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.ivAva);
            holder.attachContainer = (LinearLayout) convertView.findViewById(R.id.llAttach);
            convertView.setTag(holder);
        } else {
            holder = (CommentViewHolder) convertView.getTag();
        }
        Comment comment = comments.get(position);
        User user = findUserById(comment.getAuthor());
        if (comment.getBody() != null) {
            holder.bodyView.setVisibility(View.VISIBLE);
            holder.bodyView.setText(comment.getBody());
        } else {
            holder.bodyView.setVisibility(View.GONE);
        }
        // Attachment strip is cleared on every bind because the row may be recycled and still hold
        // views from another comment.
        Collection attachs = comment.getAttachs();

        holder.attachContainer.removeAllViews();
        if (attachs != null && attachs.size() > 0) {
            holder.attachContainer.setVisibility(View.VISIBLE);
            // A new list is passed because addAttachments removes photo and audio entries from the
            // list it is given; the copy leaves the comment's own collection untouched.
            addAttachments(new ArrayList<Attachment>(attachs), holder.attachContainer);
        }
        else holder.attachContainer.setVisibility(View.GONE);

        // Comment dates are in seconds, so they are scaled by 1000 to the milliseconds Date
        // expects.
        holder.dateView.setText(DateUtils.getInstance().formatRelativeDate(new Date(comment.getDate() * 1000L), true, true, getContext()));
        // Only a black text color switches the date to the primary color; other colors leave the
        // date color as it was.
        if(textColor==Color.BLACK) holder.dateView.setTextColor(getContext().getResources().getColor(R.color.myPrimaryColor));
        if (user != null){
            // The current user's own comments are labelled with the "me" string instead of their
            // name.
            if(user.getFriendStatus()!=User.IS_ME)
                holder.nameView.setText(user.getName());
            else
                holder.nameView.setText(R.string.me);
            String photoUrl = user.getPhotoUrl();
            // The avatar is loaded at the view's declared height so the square resize matches the
            // layout.
            int avaSize = holder.avatarView.getLayoutParams().height;
            if (photoUrl != null && !photoUrl.isEmpty())
                Picasso.with(getContext())
                        .load(photoUrl)
                        .resize(avaSize, avaSize)
                        .transform(new AvatarTransformation((int) (avaSize * 0.5f),(int) (avaSize * 0.04f))).centerCrop()
                        .placeholder(R.drawable.ava_round)
                        .into(holder.avatarView);
            else holder.avatarView.setImageResource(R.drawable.ava_round);
        } else {
            // No matching author: name is blanked and the default round avatar shown so a recycled
            // row keeps nothing from its previous comment.
            holder.nameView.setText("");
            holder.avatarView.setImageResource(R.drawable.ava_round);
        }
        holder.nameView.setTextColor(textColor);
        holder.bodyView.setTextColor(textColor);
    	return convertView;
    }

    // Adds the attachment views to the container and returns the widest content width
    private int addAttachments(ArrayList<Attachment> attachments, LinearLayout llview) {
        llview.setVisibility(View.VISIBLE);
        ArrayList<Attachment> photoAttachments = new ArrayList<>();
        ArrayList<Attachment> audioAttachments = new ArrayList<>();
        // Uses the iterator's remove so that, after this loop, the list holds only the types
        // handled by the switch further down; photo or audio entries with no payload are dropped
        // rather than shown.
        for (Iterator<Attachment> i = attachments.iterator(); i.hasNext(); ) {
            Attachment attach = i.next();
            if (attach.getType() == Attachment.TYPE_PHOTO) {
                if (attach.getPhoto() != null) photoAttachments.add(attach);
                i.remove();
            } else if (attach.getType() == Attachment.TYPE_AUDIO) {
                if (attach.getAudio() != null) audioAttachments.add(attach);
                i.remove();
            }
        }
        int width = 0;
        // More than three photos collapse into one square album preview, e.g. five photos give a
        // single 200dp preview whose tag is the full photo list.
        if (photoAttachments.size() > 3) {
            PhotoAlbumPreview pap = new PhotoAlbumPreview(getContext());
            Album album = new Album();
            // The album takes the first photo's id as its own id.
            album.setAid(photoAttachments.get(0).getPhoto().getPid());
            ArrayList<Photo> photos = new ArrayList<>();
            for (Attachment attach : photoAttachments) {
                photos.add(attach.getPhoto());
            }
            album.setPhotoList(photos);
            album.setSize(photoAttachments.size());
            pap.setAlbum(album);
            android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(attachWidth, attachWidth);
            // Id 0 tells the click listener to start at the first photo of the tagged list.
            pap.setId(0);
            pap.setTag(photos);
            pap.setOnClickListener(clickListener);
            llview.addView(pap, params);
            width=attachWidth;
        } else if(photoAttachments.size() > 0) {
            // One to three photos each get their own image view; ind becomes the view id so a
            // click knows which photo of the shared tagged list was tapped.
            int ind = 0;
            for (Attachment attach : photoAttachments) {
                android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final Photo photo = attach.getPhoto();
                ImageView iv = createImageView(photo.getWidth(),photo.getHeight(),photo.getImage(Photo.Size.MEDIUM),photo.getAttachFile(),getContext());
                // Each image sits inside a frame that also holds a progress wheel.
                View v = inflater.inflate(R.layout.image_progress_view, null);
                final FrameLayout cont = (FrameLayout) v.findViewById(R.id.image_container);
                final ProgressWheel progressWheel = (ProgressWheel)v.findViewById(R.id.progress);
                cont.addView(iv);
                LogUtils.log( "ChatMessageListAdapter insertAttachs "+photo.getPid());
                // Ids with the "NO_ID" prefix get the spinning wheel, a tinted foreground and a
                // progress listener; other photos show the image alone.
                if (photo.getPid().startsWith("NO_ID")) {
                    progressWheel.setVisibility(View.VISIBLE);
                    cont.setForeground(new ColorDrawable(Color.parseColor("#44ffffff")));
                    progressWheel.spin();
                    attach.setProgressListener(new Attachment.ProgressListener() {
                        @Override
                        public void onProgress(int value, int max) {
                            LogUtils.log( "ChatMessageListAdapter onProgress "+photo.getPid()+" "+value+" "+max);
                            if(value!=max) {
                                // Progress is mapped to the wheel's 0–360 degree range, e.g. 50 of
                                // 200 gives 90; when value equals max, including 0 of 0, the wheel
                                // spins instead, so no division by zero happens there.
                                int p = value * 360 / max;
                                progressWheel.setProgress(p);
                            }
                            else progressWheel.spin();
                        }
                    });
                }
                llview.addView(v,params);
                // Sticker photos clear the background of the strip's parent.
                if(photo.isSticker()) ((View)llview.getParent()).setBackgroundColor(0);
                iv.setId(ind);
                ArrayList<Photo> photos = new ArrayList<>();
                for (Attachment at : photoAttachments) {
                    photos.add(at.getPhoto());
                }
                iv.setTag(photos);
                iv.setOnClickListener(clickListener);
                ind++;
                // Width candidate is the photo's width, or attachWidth when the width is missing,
                // kept only if larger than the widest so far, e.g. 300 then 0 leaves the larger of
                // 300 and attachWidth.
                int w = photo.getWidth();
                if(w<=0) w=attachWidth;
                if(w<=width) w=width;
                width=w;
            }
        }

        int textColor = Color.WHITE;
        // Audio and document text is white unless setTextColor has been given a value other than
        // -1, in which case the primary color is used.
        if(this.textColor!=-1) textColor=getContext().getResources().getColor(R.color.myPrimaryColor);
        if (audioAttachments.size() > 0) {
            int ind = 0;
            for (Attachment attach : audioAttachments) {
                Audio audio = attach.getAudio();
                View layout = inflater.inflate(R.layout.attach_audio, null);
                ImageView ivPlay = (ImageView) layout.findViewById(R.id.ivPlay);
                TextView artist = (TextView) layout.findViewById(R.id.tvArtist);
                TextView title = (TextView) layout.findViewById(R.id.tvTitle);
                TextView duration = (TextView) layout.findViewById(R.id.tvDuration);
                artist.setText(audio.getArtist());
                title.setText(audio.getTitle());
                duration.setText(AppUtils.formatDuration(audio.getDuration()));
                llview.addView(layout);
                artist.setTextColor(textColor);
                title.setTextColor(textColor);
                duration.setTextColor(textColor);
                ivPlay.setColorFilter(textColor);
                ivPlay.setId(ind);
                // Each play button carries the whole audio list as its tag and its index as its
                // id, so the listener can play from that track onward.
                ArrayList<Audio> audios = new ArrayList<>();
                for (Attachment at : audioAttachments) {
                    audios.add(at.getAudio());
                }
                ivPlay.setTag(audios);
                ivPlay.setOnClickListener(clickListener);
                ind++;
                int w=0;
                // The longer of artist and title, by character count, is measured in pixels and
                // the play icon's current width added.
                if (audio.getArtist().length() > audio.getTitle().length())
                    w = (int) artist.getPaint().measureText(audio.getArtist())+ivPlay.getWidth();
                else w = (int) title.getPaint().measureText(audio.getTitle())+ivPlay.getWidth();
                if(w>width) width=w;
            }
        }

        // By now the list holds only the types that were not photo or audio, so each gets its own
        // view here.
        for (Attachment attach : attachments) {
            View child = null;
            int w=0;
            switch (attach.getType()) {
                case Attachment.TYPE_VIDEO:
                    View layout = inflater.inflate(R.layout.attach_video, null);
                    RelativeLayout frameLayout = (RelativeLayout) layout.findViewById(R.id.rl_attvideo);
                    LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.ll_info);
                    TextView duration = (TextView) layout.findViewById(R.id.tv_duration);
                    TextView title = (TextView) layout.findViewById(R.id.tv_title);
                    // Thumbnail view that keeps a 4:3 shape by setting its height to three
                    // quarters of the width it is measured at, e.g. 400 wide gives 300 high.
                    child = new ImageView(getContext()) {
                        @Override
                        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                            final int width = MeasureSpec.getSize(widthMeasureSpec);
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                            getLayoutParams().height = width*240/320;
                        }
                    };
                    frameLayout.addView(child, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    Video video = attach.getVideo();
                    duration.setText(AppUtils.formatDuration(video.getDuration()));
                    title.setText(video.getTitle());
                    // The info bar is raised so the duration and title draw above the thumbnail.
                    linearLayout.bringToFront();
                    // Prefers the large preview image and falls back to the medium one when it is
                    // null or empty.
                    String imgUrl = video.getImage_l();
                    if (imgUrl == null || imgUrl.isEmpty()) {
                        imgUrl = video.getImage_m();
                    }
                    Picasso.with(llview.getContext()).load(imgUrl).into((ImageView) child);
                    llview.addView(layout);
                    bringToFront(child);
                    break;
                case Attachment.TYPE_DOC:
                    Document doc = attach.getDoc();
                    int layoutId = R.layout.attach_doc;
                    // A thumbnail URL selects the thumbnail layout; the thumbnail is then the
                    // click target instead of the whole row.
                    if (doc.getThumbUrl() != null) layoutId = R.layout.attach_doc_thumb;
                    layout = inflater.inflate(layoutId, null);
                    ImageView ivIco = (ImageView) layout.findViewById(R.id.iv_ico);
                    ImageView ivThumb = (ImageView) layout.findViewById(R.id.iv_thumb);
                    child = ivThumb;
                    TextView titleDoc = (TextView) layout.findViewById(R.id.tv_title);
                    TextView size = (TextView) layout.findViewById(R.id.tv_size);
                    titleDoc.setText(doc.getTitle());
                    String sizeText = AppUtils.formatFileSize(doc.getSize());
                    size.setText(sizeText);
                    titleDoc.setTextColor(textColor);
                    size.setTextColor(textColor);
                    // Width comes from whichever of title and size text has more characters;
                    // without a thumbnail the icon's current width is added.
                    if (doc.getTitle().length() > sizeText.length())
                        w = (int) titleDoc.getPaint().measureText(doc.getTitle());
                    else w = (int) size.getPaint().measureText(sizeText);
                    if (doc.getThumbUrl() != null) {
                        Picasso.with(llview.getContext()).load(doc.getThumbUrl()).placeholder(R.drawable.ic_doc).into(ivThumb);
                    } else {
                        ivIco.setColorFilter(textColor);
                        child = layout;
                        w+=ivIco.getWidth();
                    }
                    llview.addView(layout);
                    if(w>width) width=w;
                    break;
                case Attachment.TYPE_STICKER:
                case Attachment.TYPE_FLIPSI_STICKER:
                    Sticker sticker = attach.getSticker();
                    android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The sticker is drawn at its size times attachScale, e.g. 128px at scale 1.4
                    // becomes 179px.
                    child = createImageView((int)(sticker.getWidth()*attachScale), (int)(sticker.getHeight()*attachScale), sticker.getImage_m(), null, getContext());
                    llview.addView(child, params);
                    ((View)llview.getParent()).setBackgroundColor(0);
                    // Width here is set to the unscaled sticker width, replacing any earlier
                    // maximum rather than comparing with it.
                    width=sticker.getWidth();
                    break;
                default:
                    TextView unknownView = new TextView(getContext());
                    String t = getContext().getString(R.string.attach_type_unknown);
                    unknownView.setText(t);
                    unknownView.setTextColor(Color.GRAY);
                    llview.addView(unknownView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    w = (int) unknownView.getPaint().measureText(t);
                    if(w>width) width=w;
                    break;
            }
            // Video, document and sticker views are tagged with their attachment so the listener
            // can tell what was tapped; the unknown-type text leaves child null and gets no
            // listener.
            if (child != null) {
                child.setTag(attach);
                child.setOnClickListener(clickListener);
            }

        }
        return width;
    }

    /**
     * Returns an image view that sizes itself from a natural w×h and loads its picture once its
     * size is known; a local file wins over the URL when given.
     */
    private ImageView createImageView(final int w, final int h, final String url, final File file, Context context) {
        ImageView iv = new ImageView(getContext()) {
            int measuredWidth;
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                MeasureSpec.getSize(heightMeasureSpec);
                int width = measuredWidth;
                int height = h;
                // When less width is available than w, height is scaled in proportion, e.g.
                // natural 400×300 in 200 pixels becomes 200×150; otherwise the natural size is
                // used.
                if (measuredWidth < w) {
                    width = measuredWidth;
                    height = (h * width) / w;
                } else {
                    width = w;
                    height = h;
                }
                // A zero or negative dimension falls back to an attachWidth square so the view
                // never measures to nothing.
                if(width<=0 || height<=0){
                    width=attachWidth;
                    height=attachWidth;
                }
                this.setMeasuredDimension(width, height);
                // Loading happens inside onMeasure, so it is requested again on every measure pass
                // with the size just chosen.
                if (file == null) {
                    Attachment.loadImage(url, this, width, height);
                } else {
                    Attachment.loadImage(file, this, width, height);
                }
            }
        };
        return iv;
    }

    /**
     * Calls bringChildToFront for the children at indexes 0 up to v's starting index, each read
     * from the current order after the previous moves, then invalidates so the parent redraws.
     */
    private void bringToFront(View v) {
        ViewGroup p = (ViewGroup) v.getParent();
        int count = p.indexOfChild(v);
        for (int i = 0; i < count; ++i) {
            p.bringChildToFront(p.getChildAt(i));
        }
        p.invalidate();
    }

    /**
     * Linear search by uid; returns null when the user list is null or no user matches.
     */
    public User findUserById(String uid) {
        if (users != null) {
            for (User user : users) {
                if (user.getUid().equals(uid)) {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Appends to the list that findUserById searches, so rows bound after this call can show the
     * new author.
     */
    public void addUser(User user) {
        users.add(user);
    }

    // View Holder Pattern
    static class CommentViewHolder {
        TextView nameView;
        TextView bodyView;
        TextView dateView;
        ImageView avatarView;
        LinearLayout attachContainer;
    }
}
