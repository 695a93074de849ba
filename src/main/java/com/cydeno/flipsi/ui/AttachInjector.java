/*
 * Builds Android views for the attachments of a message or wall post and appends them to a
 * LinearLayout supplied by the caller. insertAttachments first pulls photos, audio, video and
 * documents out of the given list into typed groups and renders each group together, then renders
 * the remaining entries (wall posts, links, forwarded messages, gifts, stickers, anything else) in
 * list order. Forwarded messages and repost history call back into insertAttachments for their
 * nested attachments, and each public entry point stores the bound list position in a shared field
 * that forwarded-message user loading later reports. Clicks go to one AttachClickListener, and
 * sender lookup and bind notices go through the optional UserProvider and ItemBindListener.
 * insertRepostHistory reads reposted wall posts from the local SQLite database, in the order given
 * by a comma-separated id string.
 */
package com.cydeno.flipsi.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.database.FlipsDatabaseHelper;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Audio;
import com.cydeno.flipsi.objects.Document;
import com.cydeno.flipsi.objects.FwdMessage;
import com.cydeno.flipsi.objects.Gift;
import com.cydeno.flipsi.objects.Link;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.Sticker;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.objects.WallPost;
import com.cydeno.flipsi.ui.custom.PhotoAlbumPreview;
import com.cydeno.flipsi.utils.AppUtils;
import com.cydeno.flipsi.utils.AvatarTransformation;
import com.cydeno.flipsi.utils.DateUtils;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AttachInjector {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Pixel width that full-width attachments are laid out at; photo views always measure to
     * exactly this width, and grid column counts divide it by the cell width.
     */
    private final int contentWidth;
    /**
     * Screen density times 0.7, applied to sticker dimensions; at density 2.0 it is 1.4, so a
     * 300x300 sticker is passed on as 420x420, and createPhotoView uses only the ratio of those
     * two numbers.
     */
    private final float scale;
    /**
     * Avatar edge in pixels for forwarded-message senders, 40dp converted once here, e.g. 80 px at
     * density 2.0.
     */
    private final int avatarSize;
    /**
     * List position of the item being bound; overwritten by each public insert call and by nested
     * calls, and copied into a local in loadFwdMessage before any callback can run.
     */
    private int position;

    /**
     * width is the available content width in pixels; every size derived from it is fixed for the
     * life of this injector.
     */
    public AttachInjector(int width, Context context) {
        this.contentWidth = width;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.avatarSize = (int) DisplayUtils.dpToPx(40, context);
        this.scale = context.getResources().getDisplayMetrics().density * 0.7f;
    }

    /**
     * The caller's list is modified: every photo, audio, video and document entry is removed from
     * it, so callers that must keep their list pass a copy, as loadFwdMessage and
     * loadWallPostAttachments do. Views are added in a fixed order (photos, audio, video,
     * documents, then the rest), not in the list's order.
     */
    public void insertAttachments(ArrayList<Attachment> attachs, LinearLayout llAttach, int _position) {
        this.position = _position;

        LogUtils.log("AttachInjector insertAttachs1 "+_position);
        llAttach.setVisibility(View.VISIBLE);

        ArrayList<Attachment> photos = null;
        ArrayList<Attachment> audios = null;
        ArrayList<Attachment> videos = null;
        ArrayList<Attachment> docs = null;

        Iterator<Attachment> iterator = attachs.iterator();

        // photos, audios, videos and documents are taken out of the list and shown grouped
        while (iterator.hasNext()) {
            Attachment attach = iterator.next();
            if (attach.getType() == Attachment.TYPE_PHOTO) {
                if (attach.getPhoto() != null) {
                    if (photos == null) {
                        photos = new ArrayList<>();
                    }
                    photos.add(attach);
                }
                // Removal happens even when the payload is null, so a grouped-type entry without
                // its object is dropped silently and never reaches the unknown-type text in the
                // later loop.
                iterator.remove();
            } else if (attach.getType() == Attachment.TYPE_AUDIO) {
                if (attach.getAudio() != null) {
                    if (audios == null) {
                        audios = new ArrayList<>();
                    }
                    audios.add(attach);
                }
                iterator.remove();
            } else if (attach.getType() == Attachment.TYPE_VIDEO) {
                if (attach.getVideo() != null) {
                    if (videos == null) {
                        videos = new ArrayList<>();
                    }
                    videos.add(attach);
                }
                iterator.remove();
            } else if (attach.getType() == Attachment.TYPE_DOC) {
                if (attach.getDoc() != null) {
                    if (docs == null) {
                        docs = new ArrayList<>();
                    }
                    docs.add(attach);
                }
                iterator.remove();
            }
        }

        // Two or more photos collapse into one square album preview of contentWidth by
        // contentWidth; the album id is borrowed from the first photo's pid and doubles as the
        // transition name, and a click reports the whole photo list starting at index 0.
        if (photos != null && photos.size() > 1) {
            LogUtils.log("AttachInjector insertAttachs2 ");
            final ArrayList<Attachment> finalPhotoList = photos;
            PhotoAlbumPreview albumPreview = new PhotoAlbumPreview(this.context);
            Album album = new Album();
            album.setAid(finalPhotoList.get(0).getPhoto().getPid());

            ArrayList<Photo> photoList = new ArrayList<>();
            for (Attachment attach : finalPhotoList) {
                photoList.add(attach.getPhoto());
            }
            album.setPhotoList(photoList);
            album.setSize(finalPhotoList.size());

            albumPreview.setAlbum(album);
            LayoutParams lp = new LayoutParams(contentWidth,
                    contentWidth);
            albumPreview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onAttachClick(finalPhotoList,
                                0, v);
                    }
                }
            });

            if (Build.VERSION.SDK_INT >= 21) {
                albumPreview.setTransitionName(album.getAid());
            }
            albumPreview.setLongClickable(true);
            llAttach.addView(albumPreview, lp);
        } else if (photos != null) {
            LogUtils.log("AttachInjector insertAttachs3 ");
            int index = 0;
            for (Attachment attach : photos) {
                LayoutParams lp = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                final Photo photo = attach.getPhoto();
                ImageView photoView = createPhotoView(photo.getWidth(), photo.getHeight(),
                        photo.getImage(Photo.Size.MEDIUM), photo.getAttachFile(), context);

                View view = inflater.inflate(R.layout.image_progress_view, llAttach, false);
                final FrameLayout fmImageCont = (FrameLayout) view.findViewById(R.id.image_container);
                final ProgressWheel progressWheel = (ProgressWheel) view.findViewById(R.id.progress);
                fmImageCont.addView(photoView);
                // A pid beginning with "NO_ID" marks a photo that has no server id yet; it gets a
                // spinning wheel, a translucent foreground and a progress listener that moves the
                // wheel while the attachment reports progress.
                if (photo.getPid().startsWith("NO_ID")) {
                    progressWheel.setVisibility(View.VISIBLE);
                    fmImageCont.setForeground(new ColorDrawable(Color.parseColor("#44ffffff")));
                    progressWheel.spin();
                    attach.setProgressListener(new Attachment.ProgressListener() {
                        @Override
                        public void onProgress(int progress, int max) {
                            if (progress != max) {
                                // Progress is mapped onto a 0 to 360 wheel: 50 of 200 gives 90.
                                // When progress equals max, including 0 of 0, the wheel returns to
                                // spinning and no division is done.
                                int alpha = (progress * 360) / max;
                                progressWheel.setProgress(alpha);
                            } else {
                                progressWheel.spin();
                            }
                        }
                    });
                }

                llAttach.addView(view, lp);
                // Stickers sent as photos clear the background of llAttach's parent, which must
                // therefore be a View.
                if (photo.isSticker()) {
                    ((View) llAttach.getParent()).setBackgroundColor(Color.TRANSPARENT);
                }

                final ArrayList<Attachment> finalAttachFiles = photos;
                final int finalIndex = index;
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            clickListener.onAttachClick(finalAttachFiles, finalIndex, view);
                        }
                    }
                });
                photoView.setLongClickable(true);
                if (Build.VERSION.SDK_INT >= 21) {
                    photoView.setTransitionName(photo.getPid());
                }
                index++;
            }
        }
        // Each audio becomes one full-width row titled "artist - title" with its formatted
        // duration; a click reports the whole audio list together with that row's index in it.
        if (audios != null) {
            int index = 0;
            for (Attachment attach : audios) {
                Audio audio = attach.getAudio();
                long duration = audio.getDuration();
                final View itcView = createAttachItem(audio.getArtist() + " - " + audio.getTitle(),
                        AppUtils.formatDuration(duration), Attachment.TYPE_AUDIO, llAttach);
                itcView.setLongClickable(true);
                LayoutParams lp = new LayoutParams(this.contentWidth, LayoutParams.WRAP_CONTENT);
                llAttach.addView(itcView, lp);
                final ArrayList<Attachment> finalAtts = audios;
                final int finalIndex = index;
                itcView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onAttachClick(finalAtts, finalIndex, v);
                        }
                    }
                });
                index++;
            }
        }

        // Several videos go into a grid of 120dp cells without play icons. The column count is
        // contentWidth divided by the cell size, e.g. a 1000 px content width with 360 px cells at
        // density 3.0 gives 2 columns.
        if (videos != null && videos.size() > 1) {
            final GridLayout grid = new GridLayout(this.context);
            int itemSize = (int) DisplayUtils.dpToPx(120, context);
            for (Attachment attach : videos) {
                grid.addView(createVideoView(attach, itemSize, false), new LayoutParams(itemSize,
                        LayoutParams.WRAP_CONTENT));
            }
            grid.setColumnCount(contentWidth / itemSize);
            grid.setUseDefaultMargins(true);
            LayoutParams lp = new LayoutParams(contentWidth, LayoutParams.WRAP_CONTENT);
            llAttach.addView(grid, lp);
        } else if (videos != null) {
            View view = createVideoView(videos.get(0), contentWidth, true);
            LayoutParams lp = new LayoutParams(contentWidth, LayoutParams.WRAP_CONTENT);
            llAttach.addView(view, lp);
        }
        // Documents are split by whether a thumbnail URL exists; only a null URL counts as
        // missing, so an empty string still lands in the thumbnail grid.
        if (docs != null) {
            ArrayList<Document> docsWithThumb = null;
            ArrayList<Document> docsWithoutThumbs = null;
            for (Attachment attach : docs) {
                Document doc = attach.getDoc();
                if (doc.getThumbUrl() != null) {
                    if (docsWithThumb == null) {
                        docsWithThumb = new ArrayList<>();
                    }
                    docsWithThumb.add(doc);
                } else {
                    if (docsWithoutThumbs == null) {
                        docsWithoutThumbs = new ArrayList<>();
                    }
                    docsWithoutThumbs.add(doc);
                }
            }
            docs.clear();
            if (docsWithThumb != null) {
                GridLayout grid = new GridLayout(context);
                int itemSize = contentWidth;
                for (final Document document : docsWithThumb) {
                    View view = inflater.inflate(R.layout.attach_doc_thumb, llAttach, false);
                    ImageView ivThumb = (ImageView) view.findViewById(R.id.iv_thumb);
                    TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
                    TextView tvSize = (TextView) view.findViewById(R.id.tv_size);
                    // Cell width comes from the thumbnail's width in the inflated XML, read as a
                    // pixel value; after the loop it holds the last document's value, which sets
                    // the grid's column count.
                    itemSize = ivThumb.getLayoutParams().width;

                    tvTitle.setText(document.getTitle());
                    tvSize.setText(AppUtils.formatFileSize(document.getSize()));
                    Picasso.with(llAttach.getContext()).load(document.getThumbUrl()).into(ivThumb);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A fresh single-item Attachment is built around the document, so the
                            // listener receives only this document with its network id and
                            // TYPE_DOC, not the original attachment.
                            ArrayList<Attachment> data = new ArrayList<>();
                            Attachment a = new Attachment();
                            a.setDoc(document);
                            a.setNetId(document.getNetworkId());
                            a.setType(Attachment.TYPE_DOC);
                            data.add(a);
                            if (clickListener != null) {
                                clickListener.onAttachClick(data, 0, view);
                            }
                        }
                    });
                    if (Build.VERSION.SDK_INT >= 21) {
                        ivThumb.setTransitionName(document.getDid());
                    }
                    view.setLongClickable(true);
                    grid.addView(view);
                }
                grid.setColumnCount(contentWidth / itemSize);
                grid.setUseDefaultMargins(true);
                LayoutParams lp = new LayoutParams(contentWidth, LayoutParams.WRAP_CONTENT);
                llAttach.addView(grid, lp);
            }

            if (docsWithoutThumbs != null) {
                for (final Document document : docsWithoutThumbs) {
                    String subtitle = AppUtils.formatFileSize(document.getSize());
                    View view = createAttachItem(document.getTitle(), subtitle, Attachment.TYPE_DOC, llAttach);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ArrayList<Attachment> data = new ArrayList<>();
                            Attachment a = new Attachment();
                            a.setDoc(document);
                            a.setNetId(document.getNetworkId());
                            a.setType(Attachment.TYPE_DOC);
                            data.add(a);
                            if (clickListener != null) {
                                clickListener.onAttachClick(data, 0, view);
                            }
                        }
                    });
                    view.setLongClickable(true);
                    LayoutParams lp = new LayoutParams(contentWidth, LayoutParams.WRAP_CONTENT);
                    llAttach.addView(view, lp);
                }
            }
        }
        // Only entries not removed above remain here, and they are rendered in their original
        // order.
        for (final Attachment attach : attachs) {
            View view = null;
            switch (attach.getType()) {
                case Attachment.TYPE_WALL: { // wall post
                    final WallPost wall = attach.getWallPost();
                    if (wall != null) {
                        view = createAttachItem(wall.getBody(), this.context.getString(R.string
                                .wall), Attachment.TYPE_WALL, llAttach);
                        final View viewLocal = view;
                        // The tag is set here and again after the switch, so both point at the
                        // same attachment.
                        viewLocal.setTag(attach);
                        viewLocal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The click passes a newly built attachment that carries only the
                                // wall post, its network id and TYPE_WALL.
                                ArrayList<Attachment> postAttachment = new ArrayList<>();

                                Attachment wallPostAttachment = new Attachment();
                                wallPostAttachment.setWallPost(wall);
                                wallPostAttachment.setNetId(wall.getNetworkId());
                                wallPostAttachment.setType(Attachment.TYPE_WALL);
                                postAttachment.add(wallPostAttachment);

                                if (clickListener != null) {
                                    clickListener.onAttachClick(postAttachment, 0, v);
                                }
                            }
                        });
                        view.setLongClickable(true);
                        LayoutParams lp = new LayoutParams(contentWidth, LayoutParams.WRAP_CONTENT);
                        llAttach.addView(view, lp);
                    }
                    break;
                }
                case Attachment.TYPE_LINK: { // link
                    final Link link = attach.getLink();
                    if (link != null) {
                        view = createAttachItem(link.getTitle(), link.getUrl(), Attachment.TYPE_LINK, llAttach);
                        final View viewLocal = view;
                        viewLocal.setTag(attach);
                        viewLocal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList<Attachment> linkAttachment = new ArrayList<>();
                                // Unlike wall posts and documents, a link click reports the
                                // original attachment object.
                                linkAttachment.add(attach);
                                if (clickListener != null) {
                                    clickListener.onAttachClick(linkAttachment, 0, v);
                                }
                            }
                        });
                        view.setLongClickable(true);
                        LayoutParams lp = new LayoutParams(contentWidth, LayoutParams.WRAP_CONTENT);
                        llAttach.addView(view, lp);
                    }
                    break;
                }

                // A forwarded message builds its own block, which may recurse into
                // insertAttachments; view stays null, so no tag is set for it after the switch.
                case Attachment.TYPE_FWD: { // forwarded message
                    if (attach.getFwdMsg() != null) {
                        LogUtils.log("AttachInjector insertAttachs TYPE_FWD "+ attach.getAttId());
                        FwdMessage mes = attach.getFwdMsg();
                         loadFwdMessage(mes, llAttach);

                    }
                    break;
                }
                case Attachment.TYPE_GIFT: { // gift
                    final Gift gift = attach.getGift();
                    LayoutParams lp = new LayoutParams(contentWidth, LayoutParams.WRAP_CONTENT);
                    // Passing 0 by 0 makes the photo view take its size from the measure spec,
                    // falling back to a square of the content width.
                    view = createPhotoView(0, 0, gift.getImage_m(), null, context);
                    llAttach.addView(view, lp);
                    break;
                }
                case Attachment.TYPE_STICKER:
                case Attachment.TYPE_FLIPSI_STICKER: { // sticker or graffiti
                    if (attach.getSticker() != null) {
                        Sticker sticker = attach.getSticker();
                        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        File file = null;

                        // A non-empty local file path wins over the remote image, because
                        // createPhotoView loads the file whenever one is given.
                        if (sticker.getImage_file() != null && !sticker.getImage_file().isEmpty())
                            file = new File(sticker.getImage_file());
                        // Missing dimensions default to 300. Example at scale 1.4 with width 0 and
                        // height 200: 420 by 280 is passed on, and the view then measures
                        // contentWidth wide and contentWidth * 280 / 420 tall.
                        int width = 300;
                        int height = 300;
                        if (sticker.getWidth() != 0) {
                            width = sticker.getWidth();
                        }
                        if (sticker.getHeight() != 0) {
                            height = sticker.getHeight();
                        }
                        view = createPhotoView((int) (width * scale), (int) (height * scale), sticker
                                .getImage_m(), file, this.context);
                        llAttach.addView(view, lp);
                        ((View) llAttach.getParent()).setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
                }
                // Any type not matched above shows a gray placeholder text instead of being
                // skipped.
                default:
                    TextView unknownText = new TextView(this.context);
                    unknownText.setText(this.context.getString(R.string.attach_type_unknown));
                    unknownText.setTextColor(Color.GRAY);
                    LayoutParams lp = new LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    llAttach.addView(unknownText, lp);
            }
            // Only wall, link, gift and sticker views are tagged here; the other branches leave
            // view null.
            if (view != null) {
                view.setTag(attach);
            }
        }
    }


    /**
     * Inflated with the root only for layout params and not attached, so the caller adds it. A
     * null title or subtitle hides that line instead of showing empty text. The icon is chosen by
     * type and tinted with the primary color by multiply blending.
     */
    private View createAttachItem(String title, String subtitle, int type, ViewGroup rootGroup) {
        View v = inflater.inflate(R.layout.attach_item, rootGroup, false);
        ImageView ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
        TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        TextView tvSubtitle = (TextView) v.findViewById(R.id.tvSubtitle);

        if (title != null) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        if (subtitle != null) {
            tvSubtitle.setVisibility(View.VISIBLE);
            tvSubtitle.setText(subtitle);
        } else {
            tvSubtitle.setVisibility(View.GONE);
        }

        int resId = 0;
        switch (type) {
            case Attachment.TYPE_AUDIO:
                resId = R.drawable.ic_audio;
                break;
            case Attachment.TYPE_LINK:
                resId = R.drawable.ic_link_vector;
                break;
            case Attachment.TYPE_WALL:
                resId = R.drawable.ic_drawer_news;
                break;
            case Attachment.TYPE_DOC:
                resId = R.drawable.ic_doc;
                break;
        }
        Drawable drawable = context.getResources().getDrawable(resId);
        drawable.setColorFilter(
                context.getResources().getColor(R.color.myPrimaryColor), PorterDuff.Mode.MULTIPLY);
        ivIcon.setImageDrawable(drawable);
        return v;
    }

    /**
     * Fills a forward_message_item block with the body, a relative date and the sender, then
     * appends it to layoutMes. When the sender id is null or "0" the method returns before nested
     * attachments are inserted and before the block is added, so nothing from that message
     * appears.
     */
    private void loadFwdMessage(FwdMessage forwardedMessage, LinearLayout layoutMes) {
        LogUtils.log("AttachInjector loadFwdMessage1 "+this.position);
        LogUtils.log("AttachInjector loadFwdMessage2 "+forwardedMessage);

        String userId = forwardedMessage.getFromId();
        View layoutCont = inflater.inflate(R.layout.forward_message_item, layoutMes, false);
        final ImageView ivPhoto = (ImageView) layoutCont.findViewById(R.id.ivPhoto);
        ImageView ivFwdIcon = (ImageView) layoutCont.findViewById(R.id.ivFwdIcon);
        final TextView tvName = (TextView) layoutCont.findViewById(R.id.tvName_chat);
        TextView tvMessage = (TextView) layoutCont.findViewById(R.id.tv_message_chat);
        TextView tvDate = (TextView) layoutCont.findViewById(R.id.tv_date_chat);

        LinearLayout llAttachView = (LinearLayout) layoutCont.findViewById(R.id.llAttach);
        tvName.setVisibility(View.VISIBLE);
        ivFwdIcon.getDrawable().setColorFilter(this.context.getResources().getColor(R.color.myAccentColor), PorterDuff.Mode.MULTIPLY);
        if (forwardedMessage.getBody() != null) {
            tvMessage.setText(forwardedMessage.getBody());
        } else {
            tvMessage.setVisibility(View.GONE);
        }
        // Creation time is stored in seconds; multiplying by 1000L turns it into milliseconds in
        // long arithmetic, so large timestamps don't overflow int.
        tvDate.setText(DateUtils.getInstance().formatRelativeDate(new Date(forwardedMessage.getCreateTime() * 1000L), true, true, context));
        if (forwardedMessage.getFromId() == null || forwardedMessage.getFromId().equals("0"))
            return;

        final String finalUserId = userId;

        // The provider is asked first; when it returns null the user is fetched by id through
        // UserSource, and the callback hands the result back to the provider and fills the same
        // name and avatar views captured here.
        User user = null;
        if (userProvider != null) {
            user = userProvider.getUser(finalUserId);
        }
        // Both the immediate and the callback path report this captured value, so a later bind
        // that changes the field does not change what this message reports.
        final int position = this.position; // position at the time of binding, reported once the user is shown
        if (user != null) {
            setUserInfo(user, tvName, ivPhoto);
            if(itemBindListener != null){
                itemBindListener.onItemBind(position);
            }
        } else {
            UserSource dataSource = UserSource.create(forwardedMessage.getNetworkId(), context.getApplicationContext());
            ArrayList<String> userIds = new ArrayList<String>();
            userIds.add(finalUserId);
            dataSource.loadUsersByIds(userIds, true, new UserSource.UserListCallback() {
                @Override
                public void onUsersLoaded(List<User> result) {
                    if (result != null && result.size() > 0) {

                        final User user = result.get(0);
                        if (userProvider != null) {
                            userProvider.onUserLoaded(user);
                        }
                        setUserInfo(user, tvName, ivPhoto);
                        if(itemBindListener != null){
                            itemBindListener.onItemBind(position);
                        }

                    }
                }
            });
        }

        // The nested list is copied because insertAttachments removes grouped entries from
        // whatever list it receives.
        if (forwardedMessage.getAttachs() != null && forwardedMessage.getAttachs().size() > 0) {
            this.insertAttachments(new ArrayList<Attachment>(forwardedMessage.getAttachs()), llAttachView, position);
        }
        // Added last, so the block already holds its nested attachments when it joins the parent
        // layout.
        layoutMes.addView(layoutCont, new LayoutParams(this.contentWidth, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The avatar is resized to avatarSize square and center-cropped before the transformation,
     * which receives half and 4% of that size, e.g. 40 and 3 for an 80 px avatar. The current
     * drawable serves as placeholder, so the old picture stays while the new one loads.
     */
    private void setUserInfo(User user, TextView tvName, ImageView ivPhoto) {
        LogUtils.log("AttachInjector setUserInfo "+user);
        tvName.setText(user.getName());
        Picasso.with(context.getApplicationContext())
                .load(user.getPhotoUrl())
                .resize(avatarSize, avatarSize)
                .transform(
                        new AvatarTransformation((int) (avatarSize * 0.5f), (int) (avatarSize * 0.04f)))
                .centerCrop()
                .placeholder(ivPhoto.getDrawable())
                .into(ivPhoto);
    }

    /**
     * Inflated with a null parent, so the returned view carries no layout params of its own and
     * relies on those the caller passes to addView. The preview has a 4:3 shape, e.g. 360 px wide
     * gives 270 px tall, and it is the only view here that handles clicks.
     */
    private View createVideoView(final Attachment attach, int maxWith, boolean isSingle) {
        View view = inflater.inflate(R.layout.attach_video, null);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rl_attvideo);
        LinearLayout ll_info = (LinearLayout) view.findViewById(R.id.ll_info);
        TextView duration = (TextView) view.findViewById(R.id.tv_duration);

        ImageView play = (ImageView) view.findViewById(R.id.iv_play);
        ImageView preview = new ImageView(this.context);
        LayoutParams lp = new LayoutParams(maxWith, maxWith * 240 / 320);
        layout.addView(preview, lp);
        if (isSingle) {
            play.setVisibility(View.VISIBLE);
        } else {
            play.setVisibility(View.GONE);
        }
        Video video = attach.getVideo();
        duration.setText(AppUtils.formatDuration(video.getDuration()));
        ((TextView) view.findViewById(R.id.tv_title)).setText(video
                .getTitle());
        ll_info.bringToFront();
        // The large image is preferred, with the medium one used when the large URL is null or
        // empty.
        String url = video.getImage_l();
        if (url == null || url.isEmpty()) {
            url = video.getImage_m();
        }
        Picasso.with(this.context.getApplicationContext()).load(url)
                .into(preview);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Attachment> attachs = new ArrayList<>();
                attachs.add(attach);
                if (clickListener != null) {
                    clickListener.onAttachClick(attachs, 0, view);
                }
            }
        });
        view.setLongClickable(true);
        // Runs after the preview was added to its RelativeLayout, which bringViewToFront needs
        // because it reads the preview's parent.
        bringViewToFront(preview);
        return view;
    }

    /**
     * The view always measures to contentWidth wide and keeps the aspect ratio of width and
     * height, e.g. 800x600 at a 1000 px content width becomes 1000x750. Zero dimensions fall back
     * to the measure spec, and non-positive spec sizes fall back to a square. An image load is
     * requested on every measure pass with the final size, from the file when one is given,
     * otherwise from the URL.
     */
    private ImageView createPhotoView(final int width, final int height, final String url, final File file,
                                      Context cnt) {
        final AppCompatImageView photo = new AppCompatImageView(this.context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int actualWidth = contentWidth;
                int scaledW = width;
                int scaledH = height;
                if (width == 0 || height == 0) {
                    scaledW = MeasureSpec.getSize(widthMeasureSpec);
                    scaledH = MeasureSpec.getSize(heightMeasureSpec);
                }
                if (scaledW <= 0 || scaledH <= 0) {
                    scaledH = contentWidth;
                    scaledW = contentWidth;
                }

                int actualHeight = scaledH * actualWidth / scaledW;
                setMeasuredDimension(actualWidth, actualHeight);

                if (file == null) {
                    Attachment.loadImage(url, this, actualWidth, actualHeight);
                } else {
                    Attachment.loadImage(file, this, actualWidth, actualHeight);
                }
            }
        };

        return photo;
    }

    /**
     * Moves each child that sits before photo's starting index to the end of the child list, one
     * at a time, reading the child at index i again after every move; photo must already have a
     * parent.
     */
    private void bringViewToFront(View photo) {
        ViewGroup rootGroup = (ViewGroup) photo.getParent();
        int index = rootGroup.indexOfChild(photo);
        for (int i = 0; i < index; i++) {
            rootGroup.bringChildToFront(rootGroup.getChildAt(i));
        }
        rootGroup.invalidate();
    }

    /**
     * Read at click time by every listener created above, so setting or replacing it later also
     * affects views already built.
     */
    private AttachClickListener clickListener;

    public void setClickListener(AttachClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * repostIds is a comma-separated list of wall post _id values; each matching row becomes a
     * wall_post view with its own attachments, added in the order the ids are listed. Ids with no
     * row produce nothing.
     */
    public void insertRepostHistory(String repostIds, LinearLayout llAttach, int position, final RepostClickListener repostClickListener) {
        this.position = position;
        llAttach.setVisibility(View.VISIBLE);
        LogUtils.log("AttachInjector insertRepostHistory1 "+repostIds);
        SQLiteDatabase db = FlipsiWebSManager.getInstance(this.context.getApplicationContext()).getDbHelper().getWritableDatabase();

        // ids are bound as arguments, once for the IN list and once for the ORDER BY clause
        String[] ids = repostIds.split(",");
        // Example: "12, 7" gives args {"12","7","12","7"} and placeholders "?,?"; the first half
        // fills the IN list, the second half fills the ORDER BY cases.
        String[] args = new String[ids.length * 2];
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            args[i] = ids[i].trim();
            args[ids.length + i] = args[i];
            placeholders.append(i == 0 ? "?" : ",?");
        }

        // The author name and photo come from the group table when is_group is 1 and from the user
        // table otherwise; the LEFT JOINs keep posts whose author has no local row, leaving name
        // and photo null.
        String query = "SELECT w._id, (CASE w.is_group WHEN 1 THEN g.name ELSE u.first_name || ' ' || u.last_name END) as name," +
                " (CASE w.is_group WHEN 1 THEN g.image_m ELSE u.photo_url END) as photo," +
                " w.body, w.date FROM wallPost AS w" +
                " LEFT JOIN 'group' AS g ON w.author = g.gid AND w.is_group = 1" +
                " LEFT JOIN 'user' AS u ON w.author = u.uid AND w.is_group = 0" +
                " WHERE w._id IN (" + placeholders + ")";

        // buildOrderClause splits the same string, so it adds exactly as many placeholders as the
        // second half of args fills.
        query += buildOrderClause(repostIds);

        Cursor repostCursor = db.rawQuery(query, args);

        if (repostCursor != null) {
            LogUtils.log("AttachInjector insertRepostHistory2 ");
            if (repostCursor.moveToFirst()) {
                do {
                    final int repId = repostCursor.getInt(repostCursor.getColumnIndexOrThrow("_id"));
                    String body = repostCursor.getString(repostCursor.getColumnIndexOrThrow("body"));
                    String name = repostCursor.getString(repostCursor.getColumnIndexOrThrow("name"));
                    String photo = repostCursor.getString(repostCursor.getColumnIndexOrThrow("photo"));
                    long date = repostCursor.getLong(repostCursor.getColumnIndexOrThrow("date"));
                    LogUtils.log("AttachInjector insertRepostHistory3 "+name);
                    View llRepost = inflater.inflate(R.layout.wall_post, null);

                    TextView tvBody = (TextView) llRepost.findViewById(R.id.tvBody);
                    TextView tvName = (TextView) llRepost.findViewById(R.id.tvName);
                    TextView tvDate = (TextView) llRepost.findViewById(R.id.tvDate);
                    ImageView ivPhoto = (ImageView) llRepost.findViewById(R.id.ivPhoto);
                    ImageView ivRepostIco = (ImageView) llRepost.findViewById(R.id.ivRepostIco);
                    ImageView ivMenu = (ImageView) llRepost.findViewById(R.id.ivMenu);
                    LinearLayout llAttachView = (LinearLayout) llRepost.findViewById(R.id.llAttachView);
                    ivRepostIco.setVisibility(View.VISIBLE);
                    ivMenu.setVisibility(View.GONE);
                    if (body != null && !body.isEmpty()) {

                        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
                        // Bodies longer than 350 characters are cut to 350, followed by "...\n"
                        // and the localized "more" word in blue; the span covers only that word,
                        // e.g. from length 354 to the end.
                        if (body.length() > 350) {
                            ssBuilder.append(body.substring(0, 350));
                            ssBuilder.append("...\n");
                            String more = context.getString(R.string.more);
                            ssBuilder.append(more);
                            int colorBlue = Color.BLUE;
                            ssBuilder.setSpan(new ForegroundColorSpan(colorBlue),
                                    ssBuilder.length() - more.length(),
                                    ssBuilder.length(), 0);
                        } else {
                            ssBuilder.append(body);
                        }

                        tvBody.setText(ssBuilder);
                        tvBody.setVisibility(View.VISIBLE);
                    } else {
                        tvBody.setText("");
                        tvBody.setVisibility(View.GONE);
                    }
                    if (name != null) {
                        tvName.setText(name);
                    } else {
                        tvName.setText("");
                    }

                    // The date column is read as a long, so the seconds-to-milliseconds multiply
                    // stays in long arithmetic.
                    tvDate.setText(DateUtils.getInstance().formatRelativeDate(new Date(date * 1000), true, true, context));
                    Picasso picasso = Picasso.with(this.context.getApplicationContext());
                    picasso.cancelRequest(ivPhoto);
                    RequestCreator rc;
                    if (photo != null && !photo.isEmpty()) {
                        rc = picasso.load(photo);
                    } else {
                        rc = picasso.load(R.drawable.ava_round);
                    }
                    // Avatar size is the width set in the wall_post layout, used for both the
                    // resize and the transformation radii.
                    int size = ivPhoto.getLayoutParams().width;

                    rc.resize(size, size)
                            .transform(
                                    new AvatarTransformation((int) (size * 0.5f),
                                            (int) (size * 0.04f)))
                            .centerCrop().placeholder(R.drawable.ava_round)
                            .into(ivPhoto);

                    // Nested attachments of each repost are loaded from the database by its _id
                    // and inserted with the current position.
                    llAttachView.removeAllViews();
                    this.loadWallPostAttachments(repId, llAttachView);
                    llAttach.addView(llRepost, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    // Reposts get a click handler only when a listener is supplied, and it reports
                    // the repost's _id.
                    if (repostClickListener != null) {
                        llRepost.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                repostClickListener.onRepostClick(repId);
                            }
                        });
                    }
                }
                while (repostCursor.moveToNext());
            }
            repostCursor.close();
        }
    }

    /**
     * Produces " ORDER BY CASE WHEN w._id = ? THEN 0 WHEN w._id = ? THEN 1 ... END", one case per
     * id in the given order, so a row sorts by where its id appears in repostIds.
     */
    private String buildOrderClause(String repostIds) {
        StringBuilder orderClause = new StringBuilder();

        String[] ids = repostIds.split(",");

        orderClause.append(" ORDER BY");
        orderClause.append(" CASE");

        for (int i = 0; i < ids.length; i++) {
            orderClause.append(" WHEN w._id = ?");
            orderClause.append(" THEN ");
            orderClause.append(i);
        }

        orderClause.append(" END");

        return orderClause.toString();
    }


    /**
     * Fetches every stored attachment whose wall_id column equals wallId and renders them into the
     * repost's container. An empty result hides the container; on SQLException the trace is
     * printed and the container is left as it was.
     */
    private void loadWallPostAttachments(int wallId, LinearLayout llRepostAttachView) {
        FlipsDatabaseHelper dbHelper = FlipsiWebSManager.getInstance(context.getApplicationContext()).getDbHelper();
        try {
            final List<Attachment> attachs = dbHelper.getDao(Attachment.class).queryForEq("wall_id", wallId);
            if (attachs != null && attachs.size() > 0) {
                // The DAO's list is copied because insertAttachments removes entries from the list
                // it gets.
                this.insertAttachments(new ArrayList<>(attachs), llRepostAttachView, this.position);
            } else {
                llRepostAttachView.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Optional cache for forwarded-message senders; when it is null every sender is loaded through
     * UserSource.
     */
    private UserProvider userProvider;

    public void setUserProvider(UserProvider userProvider) {
        this.userProvider = userProvider;
    }

    /**
     * Optional; told the position of an item whose forwarded-message sender has just been filled
     * in.
     */
    private ItemBindListener itemBindListener;

    public void setItemBindListener(ItemBindListener itemBindListener) {
        this.itemBindListener = itemBindListener;
    }

    /**
     * attachments is the group the clicked item belongs to and position is that item's index in
     * it; for single items the list holds one entry and position is 0.
     */
    public interface AttachClickListener {
        void onAttachClick(ArrayList<Attachment> attachments, int position, View v);
    }

    /**
     * Receives the wall post _id of the clicked repost.
     */
    public interface RepostClickListener {
        void onRepostClick(int repostId);
    }

    /**
     * getUser returns null when the user is unknown, which starts a load whose result comes back
     * through onUserLoaded.
     */
    public interface UserProvider {
        User getUser(String userId);
        void onUserLoaded(User user);
    }

    /**
     * Called with the position captured when the forwarded message was bound, after its sender's
     * name and avatar have been set.
     */
    public interface ItemBindListener {
        void onItemBind(int position);
    }
}
