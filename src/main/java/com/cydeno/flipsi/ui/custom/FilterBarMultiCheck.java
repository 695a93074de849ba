/*
 * Shows a row of check boxes, one per integer id, that can be switched on and off independently.
 * Each box's background is a bitmap from createIconDrawable: a coloured circle when checked, a
 * tinted one when not. Each box's own listener updates checkedIds and then passes that same list
 * to the outside listener. As in FilterBar, a build waits for a non-zero measured width and is
 * guarded by built. setIdList, setCheckedIds and setBlockList each clear that flag. Clearing the
 * old boxes and adding the new ones are posted to the message queue, so they happen after
 * rebuildButtons returns, in the order they were posted.
 */
package com.cydeno.flipsi.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.utils.DisplayUtils;

import java.util.ArrayList;

public class FilterBarMultiCheck extends HorizontalScrollView {
    protected Context context;
    protected LinearLayout buttonGroup;
    /**
     * The id and checked lists are copies filled by their setters, so later changes to the
     * caller's lists do not reach them.
     */
    protected ArrayList<Integer> idList = new ArrayList<Integer>();
    protected ArrayList<Integer> checkedIds = new ArrayList<Integer>();
    /**
     * Stored by reference; ids found in it are shown disabled, and null leaves every box enabled.
     */
    protected ArrayList<Integer> blockList;
    protected boolean built;

    private OnMultiCheckedChangeListener listener;


    public FilterBarMultiCheck(Context context) {
        super(context);
        initView();
    }

    public FilterBarMultiCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FilterBarMultiCheck(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        context = getContext();
        // This height is also what createIconDrawable uses for each icon bitmap, so the boxes fill
        // the group vertically.
        float height = getResources().getDimensionPixelSize(R.dimen.filter_bar_height);

        int sidePadding = getSidePadding();
        setPadding(sidePadding, 0, sidePadding, 0);

        buttonGroup = new LinearLayout(context);
        buttonGroup.setGravity(Gravity.CENTER);
        buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) height);
        addView(buttonGroup, layoutParams);
    }

    protected int getSidePadding(){
        return (int) DisplayUtils.dpToPx(8, getContext());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // idList is set when the field is declared, so this check always passes and every measure
        // retries until a build succeeds.
        if (idList != null) {
            rebuildButtons();
        }
    }

    public void setIdList(ArrayList<Integer> networkIds) {
        idList.clear();
        if(networkIds != null) {
            idList.addAll(networkIds);
        }

        built = false;
        rebuildButtons();
    }

    public void setCheckedIds(ArrayList<Integer> ids) {
        checkedIds.clear();
        if(ids != null) {
            checkedIds.addAll(ids);
        }

        built = false;
        rebuildButtons();
    }

    protected void rebuildButtons() {
        int viewWidth = getMeasuredWidth();
        if (built || viewWidth == 0){
            return;
        }
        built = true;

        // Posted first, so the old boxes are removed before the additions posted below run.
        post(new Runnable() {
            @Override
            public void run() {
                buttonGroup.removeAllViews();
            }
        });

        Resources resources = getResources();
        for (int i = 0; i < idList.size(); i++) {
            final int networkId = idList.get(i);
            boolean checked = checkedIds.contains(networkId);
            final CheckBox checkBox = new CheckBox(context);
            checkBox.setButtonDrawable(android.R.color.transparent);
            checkBox.setBackgroundDrawable(createIconDrawable(networkId, checked));
            checkBox.setId(networkId);
            // Set before the listener is attached, so the starting state neither changes
            // checkedIds nor notifies the listener.
            checkBox.setChecked(checked);

            if(blockList != null){
                checkBox.setEnabled(!blockList.contains(networkId));
            }

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Boxed as an Integer so that remove takes it as a value, not an index: id 3
                    // removes the element 3, not the item at position 3.
                    Integer id = compoundButton.getId();
                    compoundButton.setBackgroundDrawable(createIconDrawable(id, b));

                    if(b){
                        checkedIds.add(id);
                    } else {
                        checkedIds.remove(id);
                    }
                    notifyListener();
                }
            });

            post(new Runnable() {
                @Override
                public void run() {
                    buttonGroup.addView(checkBox);
                }
            });
        }

        TypedValue outValue = new TypedValue();
        // The theme's selectableItemBackground is resolved into a resource id and used as the
        // group's background.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        buttonGroup.setClickable(true);
        buttonGroup.setBackgroundResource(outValue.resourceId);
    }

    /**
     * networkIndex picks an entry in both the icon and colour arrays; a missing entry falls back
     * to the net_ico_vk icon and the vk_color colour. Icons that are not bitmaps are drawn onto a
     * bitmap of their intrinsic size.
     */
    protected Drawable createIconDrawable(int networkIndex, boolean checked) {
        Resources resources = getResources();
        TypedArray arrIcon = resources.obtainTypedArray(R.array.networkIconBig);
        TypedArray arrColor = resources.obtainTypedArray(R.array.networkIconColor);
        Drawable icon = resources.getDrawable(arrIcon.getResourceId(networkIndex, R.drawable.net_ico_vk));
        Bitmap iconBitmap;
        if(icon instanceof BitmapDrawable){
            iconBitmap = ((BitmapDrawable)icon).getBitmap();
        } else {
            iconBitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(iconBitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }

        int iconSpace = (int) DisplayUtils.dpToPx(8, getContext());
        float shadowSpace = DisplayUtils.dpToPx(1, getContext());
        int height = resources.getDimensionPixelSize(R.dimen.filter_bar_height);
        // For example, if the height is 48px and dpToPx(8) gives 8px, the bitmap is 64px wide and
        // the radius is 20. The circle is centred at (32, 20), spanning y 0–40 and leaving 8px
        // free below it.
        int width = iconSpace *2 + height;
        float circleRadius = (height - iconSpace)/2f;
        float centerX = width * 0.5f;

        Bitmap buttonBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(buttonBitmap);
        // Index 0 gets no circle and a full-size icon; every other index gets a shadowed circle in
        // its network colour when checked, or the dark primary colour when not.
        if(networkIndex != 0){
            Paint shadowPaint = new Paint();
            shadowPaint.setAntiAlias(true);
            shadowPaint.setShadowLayer(shadowSpace, shadowSpace, shadowSpace, Integer.MIN_VALUE);
            shadowPaint.setColor(resources.getColor(checked ? arrColor.getResourceId(networkIndex, R.color.vk_color) : R.color.myPrimaryDarkColor));
            canvas.drawCircle(centerX, circleRadius, circleRadius, shadowPaint);
        }

        // Icons on a circle are shrunk to 70% so they fit inside it.
        float scale = networkIndex != 0 ? .7f : 1;
        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * scale), (int) (iconBitmap.getHeight() * scale), false);
        Paint iconPaint = new Paint();
        if(!checked){
            // Unchecked icons are multiplied by a fixed tint colour.
            iconPaint.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#745798"), PorterDuff.Mode.MULTIPLY));
        }
        // The icon is centred on the circle's centre point, not on the middle of the bitmap.
        canvas.drawBitmap(iconBitmap, centerX - iconBitmap.getWidth() * 0.5f, circleRadius - iconBitmap.getHeight() * 0.5f, iconPaint);

        Drawable resultDrawable = new BitmapDrawable(resources, buttonBitmap);
        // Both typed arrays are recycled only after every read from them is done.
        arrIcon.recycle();
        arrColor.recycle();
        return resultDrawable;
    }


    public void setOnMultiCheckedChangeListener(OnMultiCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setVisibilityButtonGroup(int visibility) {
        buttonGroup.setVisibility(visibility);
    }

    public void setBlockList(ArrayList<Integer> blockList) {
        // Replacing the block list clears built so the boxes are rebuilt with the new enabled
        // states.
        this.blockList = blockList;
        built = false;
        rebuildButtons();
    }

    public void notifyListener() {
        if(listener != null){
            // The listener gets the internal list itself, which keeps changing as boxes are
            // toggled.
            listener.onCheckedIdsChanged(checkedIds);
        }
    }

    public static interface OnMultiCheckedChangeListener {
        void onCheckedIdsChanged(ArrayList<Integer> checkedIds);
    }

}
