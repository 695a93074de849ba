/*
 * Shows the photos passed in the launching intent as a swipeable full-screen pager, with a
 * horizontal thumbnail strip, a page counter and a like/comment overlay that follow the current
 * page. On Lollipop and later the shared-element enter transition is postponed until a still copy
 * of the starting photo has loaded into a placeholder view, and the pager stays hidden until
 * onResume swaps it in after a delay. Swiping and thumbnail taps both end in showPage, which
 * updates the counter, the strip selection and the overlay's photo. Like and comment count changes
 * reported by the overlay go to the in-memory photo list and, on a background thread, to the local
 * database, followed by a content change notification. The menu button downloads the largest image
 * size and saves it as a JPEG.
 */
package com.cydeno.flipsi.ui.imageviewer;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.provider.ProviderContract;
import com.cydeno.flipsi.utils.ImageUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Acts as its own page-change listener, the tap listener handed to the pager adapter, the
 * overlay's listener and the thumbnail click listener.
 */
public class FullScreenImageViewActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, LikeCommentsView.LikeCommentsListener, AdapterView.OnItemClickListener {

    private PhotoPagerAdapter pagerAdapter;
    private PhotoThumbnailAdapter thumbAdapter;
    private TextView pageText;
    private JazzyViewPager viewPager;
    private ImageView startView;

    private RelativeLayout infoBar;
    private HListView thumbList;
    /**
     * Left offset that scrolls the selected thumbnail to the horizontal centre: half of (screen
     * width minus thumbnail size), e.g. (1080 - 200) * 0.5 = 440 px.
     */
    private int thumbPadding;
    /**
     * Starts true to match the info bar's initial on-screen position; only setInfoVisible changes
     * it.
     */
    private boolean infoVisible = true;
    private LikeCommentsView overlay;
    private ArrayList<Photo> photos;
    private ProgressDialog progressDialog;
    /**
     * Held in a field because Picasso keeps targets only weakly, and so the dialog's cancel
     * listener can cancel the request; it is set back to null on success, failure or cancel.
     */
    private Target saveTarget;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_view);
        // Black window background behind the pages and transitions.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Held until prepareTransition's image load reports success or error.
            postponeEnterTransition();
        }
        viewPager = (JazzyViewPager) findViewById(R.id.pager);
        pageText = (TextView) findViewById(R.id.tv_pages);
        thumbList = (HListView) findViewById(R.id.hListView1);
        infoBar = (RelativeLayout) findViewById(R.id.infoBar);
        ImageView menu = (ImageView) findViewById(R.id.iv_menu);
        ImageView close = (ImageView) findViewById(R.id.iv_close);
        startView = (ImageView) findViewById(R.id.ivStart);

        viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Tablet);
        viewPager.setFadeEnabled(true);
        viewPager.setPageMargin(30);

        viewPager.setOnPageChangeListener(this);


        Intent intent = getIntent();
        // The intent must carry a non-empty "photos" list; "position" defaults to 0 and must index
        // into that list.
        photos = intent.getParcelableArrayListExtra("photos");
        int page = intent.getIntExtra("position", 0);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        // Loads the starting photo into startView for the shared-element transition before the
        // pager gets its adapter.
        prepareTransition(page, screenWidth, size.y);

        // The first photo's network id is used for the overlay on every page.
        int networkId = photos.get(0).getNetworkId();
        overlay = new LikeCommentsView();
        // With a single photo the thumbnail strip is hidden and the overlay is not animated; the
        // info bar is then forced visible below.
        if (photos.size() <= 1) {
            thumbList.setVisibility(View.INVISIBLE);
            overlay.setAnimated(false);
        }
        overlay.init(networkId, this);
        overlay.onPacketListRequested(this);
        if (photos.size() <= 1) {
            setInfoVisible(true);
        }

        pagerAdapter = new PhotoPagerAdapter(this, photos);
        thumbAdapter = new PhotoThumbnailAdapter(this, photos);
        pagerAdapter.setTapListener(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(page);
        thumbList.setAdapter(thumbAdapter);
        thumbList.setOnItemClickListener(this);
        // Uses the same dimension as PhotoThumbnailAdapter's thumbSize, so the centred offset
        // matches the real item width.
        thumbPadding = (int) ((screenWidth - getResources().getDimensionPixelSize(
                R.dimen.album_horizontal_list_size)) * 0.5f);
        // Called directly because ViewPager fires onPageSelected only when the page changes, so
        // starting on page 0 would otherwise leave the counter and overlay unset.
        showPage(page);

        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves whichever photo the pager shows at the moment of the tap.
                saveImage(photos.get(viewPager.getCurrentItem()));
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the still image again so the return transition runs from it rather than
                // from the pager.
                startView.setVisibility(View.VISIBLE);
                setResult(15);
                // finishAfterTransition exists only from API 21; older devices simply finish.
                if (Build.VERSION.SDK_INT >= 21) {
                    finishAfterTransition();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Loads the MAXX size through Picasso into saveTarget; onPrepareLoad shows a cancellable
     * progress dialog, and a loaded bitmap is written as a JPEG, announced to the media scanner
     * and reported in a toast with its path. A null URL does nothing.
     */
    private void saveImage(final Photo photo) {
        final String url = photo.getImage(Photo.Size.MAXX);
        LogUtils.log("FullScreenImageViewActivity saveImage " + url);
        if (url != null) {
            saveTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    LogUtils.log("FullScreenImageViewActivity onBitmapLoaded ");
                    // onPrepareLoad is skipped when Picasso serves the bitmap from its memory
                    // cache, so a dialog may not exist here.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (bitmap != null) {
                        // Seconds since the epoch, so two saves within the same second produce the
                        // same file name.
                        String fileName = "photo_" + (System.currentTimeMillis() / 1000);
                        String path = ImageUtils.saveBitmapAsJpeg(bitmap, fileName);

                        // Asks the media scanner to index the new file so it shows up in the
                        // gallery.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));

                        Toast.makeText(getApplicationContext(), getString(R.string.save_image_success, path), Toast.LENGTH_LONG).show();
                    }
                    saveTarget = null;
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    saveTarget = null;
                    Toast.makeText(getApplicationContext(), R.string.save_image_error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    progressDialog = ProgressDialog.show(FullScreenImageViewActivity.this, null, getString(R.string.loading));
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog cancels the pending Picasso request and drops
                            // the target, so neither load callback runs afterwards.
                            if (saveTarget != null) {
                                Picasso.with(getApplicationContext()).cancelRequest(saveTarget);
                                saveTarget = null;
                            }
                        }
                    });
                    progressDialog.show();

                }
            };

            Picasso.with(getApplicationContext())
                    .load(url)
                    .into(saveTarget);

        }
    }

    /**
     * Only acts on API 21+: hides the pager, gives startView the photo's pid as its transition
     * name to pair it with the caller's shared element, and loads the attached local file if
     * present, else the MEDIUM URL, with the longer side capped at 1280 px.
     */
    private void prepareTransition(final int position, int width, int height) {
        Photo p = photos.get(position);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewPager.setVisibility(View.INVISIBLE);
            startView.setTransitionName(p.getPid());

            Picasso picasso = Picasso.with(getApplicationContext());
            RequestCreator requestCreator = null;
            if (p.getAttachFile() != null) {
                requestCreator = picasso.load(p.getAttachFile());
            } else {
                requestCreator = picasso.load(p.getImage(Photo.Size.MEDIUM));
            }
            int maxSize = 1280;
            int pw = 0;
            int ph = 0;
            int w = p.getWidth();
            int h = p.getHeight();
            // Scale the larger side down to maxSize, keeping the aspect ratio
            if (Math.max(w, h) > maxSize) {
                // E.g. 4000x3000 gives ph = 3000/4000*1280 = 960 and pw = 1280; a square 2000x2000
                // takes the else branch and becomes 1280x1280.
                if (w > h) {
                    ph = (int) ((float) h / w * maxSize);
                    pw = maxSize;
                } else {
                    pw = (int) ((float) w / h * maxSize);
                    ph = maxSize;
                }
            }

            // Stays 0x0 when neither side exceeds 1280 or the size is unknown, and the image is
            // then loaded at full size.
            if (pw > 0 && ph > 0) {
                requestCreator.resize(pw, ph);
                requestCreator.centerInside();
            }


            // Both outcomes start the postponed transition, so a failed load still lets the screen
            // appear.
            requestCreator.into(startView, new Callback() {
                @Override
                public void onSuccess() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startPostponedEnterTransition();
                    }
                }

                @Override
                public void onError() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startPostponedEnterTransition();
                    }
                }
            });

        }
    }

    /**
     * Shows a 1-based counter, e.g. position 2 of 5 gives "3/5". The smooth scroll is posted so it
     * runs after the list has laid out, while setSelection jumps right away; the adapter then
     * highlights the row and the overlay switches to this photo.
     */
    private void showPage(final int position) {
        pageText.setText((position + 1) + "/" + pagerAdapter.getCount());
        thumbList.post(new Runnable() {
            @Override
            public void run() {
                thumbList.smoothScrollToPositionFromLeft(position, thumbPadding);
            }
        });
        thumbList.setSelection(position);
        thumbAdapter.setSelectedPosition(position);
        Photo photo = photos.get(position);
        overlay.setPhoto(photo);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        showPage(position);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Moving the pager fires onPageSelected, which calls showPage, so a thumbnail tap updates
        // everything the same way a swipe does.
        viewPager.setCurrentItem(position);
    }

    /**
     * Also called by the pager adapter with a null view when a zoomed image starts or stops
     * overflowing the top-left edge.
     */
    @Override
    public void onClick(View v) {
        LogUtils.log("FullScreenImageViewActivity onClick");
        setInfoVisible(!infoVisible);
    }

    /**
     * Hiding slides the info bar up by its own layout height and showing returns it to 0, so the
     * bar's layout height must be a pixel size. The overlay is shown or hidden along with it.
     */
    private void setInfoVisible(boolean visible) {
        int ty = 0;
        if (!visible) {
            ty = -infoBar.getLayoutParams().height;
        }
        ObjectAnimator.ofFloat(infoBar, "translationY", ty).start();
        overlay.showView(visible);
        infoVisible = visible;
    }


    /**
     * Updates only the first photo with the matching pid and leaves the list unchanged if none
     * match. The adapters were given this same list, so they see the new values.
     */
    private void updateLocalLikes(String pid, int likes, boolean liked) {
        int n = photos.size();
        for (int i = 0; i < n; i++) {
            Photo photo = photos.get(i);
            if (photo.getPid().equals(pid)) {
                photo.setLikes(likes);
                photo.setLiked(liked);
                break;
            }
        }
    }

    private void updateLocalComments(String pid, int comments) {
        int n = photos.size();
        for (int i = 0; i < n; i++) {
            Photo photo = photos.get(i);
            if (photo.getPid().equals(pid)) {
                photo.setComments(comments);
                break;
            }
        }
    }

    /**
     * Runs an ORMLite update on a new thread that sets likes and liked on every row with this pid,
     * then notifies content observers of photo data. A SQLException is printed and the
     * notification is skipped.
     */
    protected void updatePhotoLikesInCache(final String pid, final int likes, final boolean liked) {
        LogUtils.log("FullScreenImageViewActivity updatePhotoLikesInCache");
        new Thread(new Runnable() {
            @Override
            public void run() {
                FlipsiWebSManager manager = FlipsiWebSManager.getInstance(FlipsApp.getAppContext());
                try {
                    UpdateBuilder<Photo, ?> builder = manager.getDbHelper().getDao(Photo.class).updateBuilder();
                    builder.updateColumnValue("likes", likes);
                    builder.updateColumnValue("liked", liked);
                    builder.where().eq("pid", pid);
                    builder.update();
                    Uri uri = ProviderContract.Photo.CONTENT_URI.buildUpon().appendPath("#").build();
                    getContentResolver().notifyChange(uri, null);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same pattern as updatePhotoLikesInCache, for the comment count.
     */
    private void updatePhotoCommentsInCache(final String pid, final int comments) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FlipsiWebSManager manager = FlipsiWebSManager.getInstance(FlipsApp.getAppContext());
                try {
                    UpdateBuilder<Photo, ?> builder = manager.getDbHelper().getDao(Photo.class).updateBuilder();
                    builder.updateColumnValue("comments", comments);
                    builder.where().eq("pid", pid);
                    builder.update();
                    Uri uri = ProviderContract.Photo.CONTENT_URI.buildUpon().appendPath("#").build();
                    getContentResolver().notifyChange(uri, null);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onLikeChanged(String pid, int likes, boolean liked) {
        updateLocalLikes(pid, likes, liked);
        updatePhotoLikesInCache(pid, likes, liked);
    }

    @Override
    public void onCountChanged(String pid, int count) {
        updateLocalComments(pid, count);
        updatePhotoCommentsInCache(pid, count);
    }


    @Override
    public void onBackPressed() {
        // handleBack returns true when the overlay used the back press itself; otherwise the still
        // image is shown for the return transition and the activity closes.
        if (!overlay.handleBack()) {
            startView.setVisibility(View.VISIBLE);
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After one second, replaces the transition's still image with the live pager. It runs on
        // every resume, including returns from other screens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startView.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // overlay can be null if onCreate failed before creating it.
        if (overlay != null) {
            overlay.release();
        }
        super.onDestroy();
        // Asks LeakCanary to report this activity if it is not garbage-collected after
        // destruction.
        RefWatcher refWatcher = FlipsApp.getRefWatcher(this);
        if (refWatcher != null)
            refWatcher.watch(this);
    }
}
