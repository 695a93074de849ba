/*
 * A horizontally scrolling row of single-choice radio buttons, one per integer id, whose
 * backgrounds are drawables found by the name "<backgroundResourceName>_<id>". Buttons can only be
 * built once the view has a measured width, so setNetworkList stores the ids and tries a build,
 * and onMeasure retries. After a successful build the built flag blocks further builds until a new
 * list is set. Button width is either a fixed attribute or the view width split evenly, raised to
 * a minimum; when that minimum is applied, the row uses the configured gravity instead of
 * centring.
 */
package com.cydeno.flipsi.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;

public class FilterBar extends HorizontalScrollView {
    private Context context;
    private RadioGroup radioGroup;
    private ArrayList<Integer> networkIds;
    private boolean built;
    private String backgroundResourceName;
    private float fixedWidth;
    private int sideMargin;
    private float minButtonWidth;
    private FrameLayout.LayoutParams layoutParams;
    private int gravity;
    private int checkedId;


    public FilterBar(Context context) {
        super(context);
        initView();
    }

    public FilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
        initView();
    }

    public FilterBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
        initView();
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        // Values are read by index, which must follow the attribute order in
        // R.styleable.FilterBar: 0 fixed width, 1 minimum width (default 60dp), 2 side margin, 3
        // background name, 4 gravity (default LEFT). The context-only constructor skips this, so
        // every one of these stays 0 or null.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FilterBar, defStyle, 0);
        backgroundResourceName = a.getString(3);
        fixedWidth = a.getDimension(0, 0);
        sideMargin = (int) a.getDimension(2, 0);
        minButtonWidth = a.getDimension(1, DisplayUtils.dpToPx(60, getContext()));
        gravity = a.getInt(4, Gravity.LEFT);
        a.recycle();
    }

    private void initView() {
        context = getContext();
        setHorizontalScrollBarEnabled(false);
        radioGroup = new RadioGroup(context);
        radioGroup.setGravity(Gravity.CENTER);
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        // The same params object stays attached to the group, so addButtons can change its gravity
        // in place.
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(radioGroup, layoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Retries a build that was skipped because the width was still 0; once built is set, this
        // is a no-op.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (networkIds != null) {
            addButtons();
        }
    }

    public void setNetworkList(ArrayList<Integer> networkIds) {
        // The first id becomes checked by default, or 0 when the list is empty.
        setNetworkList(networkIds, networkIds.size() > 0 ? networkIds.get(0) : 0);
    }

    public void setNetworkList(ArrayList<Integer> networkIds, int checkedId) {
        this.checkedId = checkedId;
        if (this.networkIds != null) {
            this.networkIds.clear();
        }

        this.networkIds = networkIds;
        // Clearing built lets the next call replace the buttons for the new list.
        built = false;
        addButtons();
    }

    private void addButtons() {
        if (networkIds != null && networkIds.size() != 0) {
            int viewWidth = getMeasuredWidth();
            // Width 0 means the view has not been measured yet; onMeasure will call again.
            if (built || viewWidth == 0){
                return;
            }
            built = true;
            radioGroup.removeAllViews();

            float buttonWidth;
            if (fixedWidth == 0) {
                // For example, a view 600px wide with 4 ids gives 150px buttons. With a 180px
                // minimum the buttons become 180px, the row is 720px, wider than the view, and the
                // configured gravity is used; otherwise the row is centred.
                buttonWidth = (float) viewWidth / networkIds.size();
            } else {
                buttonWidth = fixedWidth;
            }

            if (fixedWidth == 0) {
                if (buttonWidth < minButtonWidth) {
                    buttonWidth = minButtonWidth;
                    layoutParams.gravity = gravity;
                } else {
                    layoutParams.gravity = Gravity.CENTER;
                }
            } else {
                layoutParams.gravity = gravity;
            }

            RadioGroup.LayoutParams radioButParams = new RadioGroup.LayoutParams((int) buttonWidth, RadioGroup.LayoutParams.MATCH_PARENT);
            // The margin is added only for exactly LEFT or RIGHT, on the side facing away from
            // that edge. One params object is shared by every button.
            if (gravity == Gravity.LEFT) {
                radioButParams.rightMargin = sideMargin;
            } else if (gravity == Gravity.RIGHT) {
                radioButParams.leftMargin = sideMargin;
            }


            Resources resources = getResources();
            LogUtils.log("FilterBar addButtons1 " + checkedId);
            for (int i = 0; i < networkIds.size(); i++) {
                int networkId = networkIds.get(i);
                RadioButton radioButton = new RadioButton(context);
                radioButton.setButtonDrawable(android.R.color.transparent);
                // getIdentifier returns 0 when no drawable has that name, and a resource id of 0
                // leaves the button without a background.
                radioButton.setBackgroundResource(resources.getIdentifier(context.getPackageName() + ":drawable/" + backgroundResourceName + "_" + networkId, null, null));
                // The view id is the network id, so the group's checked id and its listener both
                // report network ids.
                radioButton.setId(networkId);
                if (networkId == checkedId) {
                    // Checked before being added, so the RadioGroup takes it as its checked button
                    // when the view is added.
                    radioButton.setChecked(true);
                }
                radioGroup.addView(radioButton, radioButParams);
            }
            LogUtils.log("FilterBar addButtons2 " + radioGroup.getCheckedRadioButtonId());
        }
    }


    public void setBackgroundResourceName(String backgroundResourceName) {
        this.backgroundResourceName = backgroundResourceName;
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener onCheckedChangeListener) {
        radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void setVisibilityRadioGroup(int visibility) {
        radioGroup.setVisibility(visibility);
    }
}
