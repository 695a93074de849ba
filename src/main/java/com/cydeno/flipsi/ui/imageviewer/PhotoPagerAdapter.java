/*
 * Pager adapter that builds one zoomable PhotoView page per photo for a JazzyViewPager. Each page
 * loads the attached file or the MEDIUM URL, scaled so the longer side is at most 1280 px, and
 * hides its spinner when loading ends. Taps and zoom-edge changes are forwarded to one tap
 * listener. Pages are registered with the Jazzy pager by position so its transition effects and
 * destroyItem can find them.
 */
package com.cydeno.flipsi.ui.imageviewer;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Photo;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPagerAdapter extends PagerAdapter {
    private ArrayList<Photo> photos;
    private View.OnClickListener tapListener;
    /**
     * One flag for all pages, recording whether the last matrix change left the image overflowing
     * the top or left edge.
     */
    protected boolean atEdge;

    /**
     * Keeps the caller's list reference, so photo changes made by the activity are visible here.
     */
    public PhotoPagerAdapter(Context context, ArrayList<Photo> photos) {
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Jazzy may wrap a page in an OutlineContainer, in which case the page is its first child.
        return view instanceof OutlineContainer ? ((OutlineContainer) view).getChildAt(0) == o : view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        JazzyViewPager jazzyContainer = (JazzyViewPager) container;
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // Inflated unattached; it is added to the pager explicitly further down.
        View view=inflater.inflate(R.layout.layout_fullscreen_image, container, false);
        final PhotoView image = (PhotoView)view.findViewById(R.id.imgDisplay);
        final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar1);



        Photo p = photos.get(position);

        Picasso picasso = Picasso.with(container.getContext());
        RequestCreator requestCreator = null;
        if (p.getAttachFile() != null) {
            requestCreator = picasso.load(p.getAttachFile());
        } else {
            requestCreator = picasso.load(p.getImage(Photo.Size.MEDIUM));
        }
        int max = 1280;
        int pw = 0;
        int ph = 0;
        int w = p.getWidth();
        int h = p.getHeight();
        // Scale the larger side down to max, keeping the aspect ratio
        if (Math.max(w, h) > max) {
            // E.g. 1000x3000 gives pw = 1000/3000*1280 = 426 and ph = 1280.
            if (w > h) {
                ph = (int) ((float) h / w * max);
                pw = max;
            } else {
                pw = (int) ((float) w / h * max);
                ph = max;
            }
        }
        if (pw > 0 && ph > 0) {
            requestCreator.resize(pw, ph);
            requestCreator.centerInside();
        }


        // The spinner is hidden whether the load succeeds or fails.
        requestCreator.into(image, new Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });


        // A single tap is forwarded with the tapped view; the activity uses it to toggle the info
        // bar.
        image.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (tapListener != null) {
                    tapListener.onClick(view);
                }
            }
        });
        // Notifies the tap listener whenever the zoomed image starts or stops overflowing the view's top/left edge
        image.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                // A negative top or left means the zoomed image extends past that edge. Only the
                // changes fire: zooming in calls onClick(null) once, further panning while zoomed
                // calls nothing, and zooming back out calls it once more.
                if (rect.top < 0f || rect.left < 0f) {
                    if (!atEdge && tapListener != null) {
                        tapListener.onClick(null);
                    }
                    atEdge = true;
                } else if (rect.top >= 0f && rect.left >= 0f) {
                    if (atEdge && tapListener != null) {
                        tapListener.onClick(null);
                    }
                    atEdge = false;
                }
            }
        });


        jazzyContainer.addView(view);
        // Registers the page by position, which destroyItem later uses to find the view.
        jazzyContainer.setObjectForPosition(view, position);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        JazzyViewPager jazzy = (JazzyViewPager) container;

        // Looks the view up by position in the Jazzy pager instead of using the object passed in.
        container.removeView(jazzy.findViewFromObject(position));
    }

    public void setTapListener(View.OnClickListener tapListener) {
        this.tapListener = tapListener;
    }

}
