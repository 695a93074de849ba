/*
 * Shows a collage preview of an album: one full-size image, two side by side, or one large image
 * beside a column of smaller ones, with a "+N" label for albums too large for four tiles. setAlbum
 * stores the album, and onMeasure repeats the layout once sizes are known. layoutImages sizes the
 * child views by editing their layout params and margins and lists the visible image views in
 * order, and loadImages fills them through Picasso from each photo's attached file or its URL. The
 * albumId and imageViews pair marks the album already laid out, so repeated measures do no work
 * until onDetachedFromWindow clears it.
 */
package com.cydeno.flipsi.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoAlbumPreview extends RelativeLayout {

    /**
     * Gap between tiles, 2dp in pixels.
     */
    private float spacing;
    /**
     * Height of the count label, 30dp in pixels.
     */
    private float textHeight;
    /**
     * Image views to fill, in the order photos are assigned to them.
     */
    private ArrayList<View> imageViews;
    private View rootView;
    private Album album;
    /**
     * Id of the album currently laid out; together with a non-null imageViews it makes
     * layoutImages return early.
     */
    private String albumId;
    private ImageView firstImage;
    private ImageView secondImage;
    private ImageView thirdImage;
    private ImageView fourthImage;
    private TextView countText;

    public PhotoAlbumPreview(Context context) {
        super(context);
        initViews();
    }

    public PhotoAlbumPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PhotoAlbumPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        spacing = DisplayUtils.dpToPx(2f, getContext());
        textHeight = DisplayUtils.dpToPx(30f, getContext());
        // Inflating with this view as root attaches the layout as its children, so the child
        // lookups below search this view.
        rootView = inflate(getContext(), R.layout.photo_album_preview, this);
        firstImage = (ImageView) rootView.findViewById(R.id.imageView1);
        secondImage = (ImageView) rootView.findViewById(R.id.imageView2);
        thirdImage = (ImageView) rootView.findViewById(R.id.imageView3);
        fourthImage = (ImageView) rootView.findViewById(R.id.imageView4);
        countText = (TextView) rootView.findViewById(R.id.textView1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The spec sizes are set first because layoutImages reads the measured size; the super
        // call then measures the children with the new params.
        setMeasuredDimension(widthSize, heightSize);
        if (album != null) {
            layoutImages();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void layoutImages() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The && binds tighter than ||, so this returns when there is no size yet (setAlbum before
        // the first measure) or when the same album id is already laid out; a changed photo list
        // under the same id is not redrawn.
        if (width == 0 || height == 0 || albumId != null && albumId.equals(album.getAid()) && imageViews != null) {
            return;
        }

        if (imageViews != null) {
            imageViews.clear();
        } else {
            imageViews = new ArrayList<>();
        }

        albumId = album.getAid();
        // All optional children are hidden first, so moving to a smaller album leaves no stale
        // tiles or label.
        secondImage.setVisibility(GONE);
        thirdImage.setVisibility(GONE);
        fourthImage.setVisibility(GONE);
        countText.setVisibility(GONE);
        // The tile layout follows the album's reported size, not the length of its photo list.
        switch (album.getSize()) {
            case 0:
            case 1:
                LayoutParams params1 = (LayoutParams) firstImage.getLayoutParams();
                params1.width = width;
                params1.height = height;
                imageViews.add(firstImage);
                break;
            case 2:
                secondImage.setVisibility(VISIBLE);
                LayoutParams paramsL2 = (LayoutParams) firstImage.getLayoutParams();
                // Example: width 302 and spacing 2 give two tiles of 150, the second starting at
                // 152.
                paramsL2.width = (int) ((width - spacing) * 0.5f);
                paramsL2.height = height;

                LayoutParams paramsR2 = (LayoutParams) secondImage.getLayoutParams();
                paramsR2.width = (int) ((width - spacing) * 0.5f);
                paramsR2.height = height;
                paramsR2.setMargins((int) (paramsL2.width + spacing) , 0, 0, 0);

                imageViews.add(firstImage);
                imageViews.add(secondImage);
                break;
            case 3:
                secondImage.setVisibility(VISIBLE);
                thirdImage.setVisibility(VISIBLE);

                // A 70/30 split: width 302, height 202 and spacing 2 give a 210 wide large tile
                // and 90 by 100 small tiles at left 212, the lower one at top 102.
                int bigWidth = (int) ((width - spacing) * 0.7f);
                LayoutParams paramsL3 = (LayoutParams) firstImage.getLayoutParams();
                paramsL3.width = bigWidth;
                paramsL3.height = height;

                int smallWidth = (int) ((width - spacing) * 0.3f);
                int smallHeight = (int) ((height - spacing) * 0.5f);

                LayoutParams paramsR13 = (LayoutParams) secondImage.getLayoutParams();
                paramsR13.width = smallWidth;
                paramsR13.height = smallHeight;
                paramsR13.setMargins((int) (bigWidth + spacing) , 0, 0, 0);

                LayoutParams paramsR23 = (LayoutParams) thirdImage.getLayoutParams();
                paramsR23.width = smallWidth;
                paramsR23.height = smallHeight;
                paramsR23.setMargins((int) (bigWidth + spacing), (int) (smallHeight + spacing), 0, 0);

                imageViews.add(firstImage);
                imageViews.add(secondImage);
                imageViews.add(thirdImage);

                break;
            case 4:
                secondImage.setVisibility(VISIBLE);
                thirdImage.setVisibility(VISIBLE);
                fourthImage.setVisibility(VISIBLE);

                int bigWidth4 = (int) ((width - spacing) * 0.7f);
                LayoutParams paramsL4 = (LayoutParams) firstImage.getLayoutParams();
                paramsL4.width = bigWidth4;
                paramsL4.height = height;

                int smallWidth4 = (int) ((width - spacing) * 0.3f);
                // Three stacked tiles: height 206 and spacing 2 give (206 - 4) / 3 = 67, with tops
                // 0, 69 and 138.
                int smallHeight4 = (int) ((height - spacing * 2) / 3f);

                LayoutParams paramsR14 = (LayoutParams) secondImage.getLayoutParams();
                paramsR14.width = smallWidth4;
                paramsR14.height = smallHeight4;
                paramsR14.setMargins((int) (bigWidth4 + spacing) , 0, 0, 0);

                LayoutParams paramsR24 = (LayoutParams) thirdImage.getLayoutParams();
                paramsR24.width = smallWidth4;
                paramsR24.height = smallHeight4;
                paramsR24.setMargins((int) (bigWidth4 + spacing), (int) (smallHeight4 + spacing), 0, 0);

                LayoutParams paramsR44 = (LayoutParams) fourthImage.getLayoutParams();
                paramsR44.width = smallWidth4;
                paramsR44.height = smallHeight4;
                paramsR44.setMargins((int) (bigWidth4 + spacing), (int) ((smallHeight4 + spacing) * 2), 0, 0);

                imageViews.add(firstImage);
                imageViews.add(secondImage);
                imageViews.add(thirdImage);
                imageViews.add(fourthImage);

                break;
            default:
                secondImage.setVisibility(VISIBLE);
                thirdImage.setVisibility(VISIBLE);
                countText.setVisibility(VISIBLE);

                int bigWidthDef = (int) ((width - spacing) * 0.7f);
                LayoutParams paramsLDef = (LayoutParams) firstImage.getLayoutParams();
                paramsLDef.width = bigWidthDef;
                paramsLDef.height = height;

                int smallWidthDef = (int) ((width - spacing) * 0.3f);
                // Two tiles leave room for the label below: height 206, label 30 and spacing 2
                // give tiles of 86, the second at top 88 and the label at top 176, ending at 206.
                int smallHeightDef = (int) ((height - spacing*2 - textHeight) / 2f);
                LayoutParams paramsR1Def = (LayoutParams) secondImage.getLayoutParams();
                paramsR1Def.width = smallWidthDef;
                paramsR1Def.height = smallHeightDef;
                paramsR1Def.setMargins((int) (bigWidthDef + spacing) , 0, 0, 0);

                LayoutParams paramsR2Def = (LayoutParams) thirdImage.getLayoutParams();
                paramsR2Def.width = smallWidthDef;
                paramsR2Def.height = smallHeightDef;
                paramsR2Def.setMargins((int) (bigWidthDef + spacing), (int) (smallHeightDef + spacing), 0, 0);

                LayoutParams paramsCountDef = (LayoutParams) countText.getLayoutParams();
                paramsCountDef.width = smallWidthDef;
                paramsCountDef.height = (int) textHeight;
                paramsCountDef.setMargins((int) (bigWidthDef + spacing), (int) ((smallHeightDef + spacing)*2), 0, 0);
                // Three photos are shown and the rest counted, so an album of 10 reads "+7".
                countText.setText("+" + (album.getSize() - 3));

                imageViews.add(firstImage);
                imageViews.add(secondImage);
                imageViews.add(thirdImage);

                break;

        }
        loadImages();
    }

    private void loadImages() {
        LogUtils.log("PhotoAlbumPreview loadImages1 ");
        if (album.getPhotoList() != null && album.getPhotoList().size() > 0) {
            LogUtils.log("PhotoAlbumPreview loadImages2 ");
            List<Photo> photoList = new ArrayList<>(album.getPhotoList());
            // Only as many photos as slots are loaded; slots without a photo get no new image.
            int count = Math.min(imageViews.size(), photoList.size());
            for(int i = 0; i < count; i++){
                View view = imageViews.get(i);
                if(view instanceof ImageView){
                    ImageView imageView = (ImageView) view;
                    Photo photo = photoList.get(i);
                    String url = null;
                    File file = null;
                    if(photo.getAttachFile() == null){
                        // The first tile, and the second in the two-tile layout, are the large
                        // tiles, so they get the large image and the rest get medium.
                        if(i == 0) url = photo.getImage(Photo.Size.LARGE);
                        else if(i == 1 && imageViews.size() == 2) url = photo.getImage(Photo.Size.LARGE);
                        else url = photo.getImage(Photo.Size.MEDIUM);
                    } else {
                        // An attached file takes priority, and url stays null.
                        file = photo.getAttachFile();
                    }
                    setImage(url, file, imageView);
                }
            }
        } else {
            LogUtils.log("PhotoAlbumPreview loadImages3 ");
            // Without photos only the album thumbnail is shown; each layout case adds firstImage,
            // so slot 0 exists.
            setImage(album.getThumbUrl(), null, (ImageView) imageViews.get(0));
        }
    }

    private void setImage(String url, File file, ImageView imageView){
        LogUtils.log("PhotoAlbumPreview setImage url=" + url + " file=" + file);
        // The params hold the pixel sizes set by layoutImages, which runs before loadImages, so
        // Picasso scales and crops to the tile.
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        (file == null ? Picasso.with(getContext()).load(url) : Picasso.with(getContext()).load(file))
                .resize(params.width, params.height)
                .centerCrop()
                .into(imageView);
    }

    public void setAlbum(Album album) {
        this.album = album;
        // Before the first measure this returns early, and onMeasure lays the album out later.
        layoutImages();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the album and its id makes the next layout start over, and the views go back to
        // the placeholder drawable before their references are dropped.
        album = null;
        albumId = null;
        if (imageViews != null) {
            imageViews.clear();
        }
        rootView = null;
        if(firstImage != null) firstImage.setImageResource(R.drawable.ic_drawer_photos);
        if(secondImage != null) secondImage.setImageResource(R.drawable.ic_drawer_photos);
        if(thirdImage != null) thirdImage.setImageResource(R.drawable.ic_drawer_photos);
        if(fourthImage != null) fourthImage.setImageResource(R.drawable.ic_drawer_photos);
        firstImage = null;
        secondImage = null;
        thirdImage = null;
        fourthImage = null;
        countText = null;
    }
}
