/*
 * Renders each filter button as a bitmap. createIconDrawable, called with an id and a checked
 * flag, finds the id in the inherited id list and takes the label at the same index. It measures
 * the label, paints the named background drawable in the matching state, then draws the label on
 * top. Both setters store their input, clear built and call rebuildButtons, so the buttons are
 * redrawn from the new labels or background.
 */
package com.cydeno.flipsi.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.utils.DisplayUtils;

import java.util.ArrayList;

/**
 * FilterBarMultiCheck whose buttons show a text label instead of a network icon. Label i belongs
 * to id i of the id list. The background is the drawable named by setBackgroundResourceName, drawn
 * in its checked or unchecked state.
 */
public class TextFilterBarMultiCheck extends FilterBarMultiCheck {
    private ArrayList<String> nameList = new ArrayList<String>();
    private String backgroundResourceName;

    public TextFilterBarMultiCheck(Context context) {
        super(context);
    }

    public TextFilterBarMultiCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextFilterBarMultiCheck(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Copied like setIdList; null gives no labels.
     */
    public void setNameList(ArrayList<String> names) {
        // The list is cleared and refilled rather than replaced, so later changes to the caller's
        // list do not reach the labels.
        nameList.clear();
        if (names != null) {
            nameList.addAll(names);
        }

        built = false;
        rebuildButtons();
    }

    public void setBackgroundResourceName(String backgroundResourceName) {
        this.backgroundResourceName = backgroundResourceName;
        built = false;
        rebuildButtons();
    }

    /**
     * The button is as wide as its label plus 16dp on each side and as high as the bar. An id with
     * no label gets an empty one.
     */
    @Override
    protected Drawable createIconDrawable(int id, boolean checked) {
        Resources resources = getResources();
        // indexOf gives the first match, so a duplicated id shows the first occurrence's label. An
        // id absent from the list gets index -1 and an empty label.
        int index = idList.indexOf(id);
        String name = (index >= 0 && index < nameList.size()) ? nameList.get(index) : "";

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(DisplayUtils.dpToPx(14, getContext()));
        // Checked labels are white; unchecked ones take the tint the icon bar uses.
        textPaint.setColor(checked ? Color.WHITE : Color.parseColor("#745798"));

        int sidePadding = (int) DisplayUtils.dpToPx(16, getContext());
        int height = resources.getDimensionPixelSize(R.dimen.filter_bar_height);
        // For example, a label measuring 40 px, with 16 dp being 32 px, gives a 104 px wide
        // button. An empty label still gives a button two paddings wide.
        int width = (int) textPaint.measureText(name) + sidePadding * 2;

        Bitmap buttonBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(buttonBitmap);

        int backgroundId = backgroundResourceName != null
                ? resources.getIdentifier(backgroundResourceName, "drawable", getContext().getPackageName()) : 0;
        // getIdentifier returns 0 when no drawable has that name; the label is then drawn alone.
        if (backgroundId != 0) {
            Drawable background = resources.getDrawable(backgroundId);
            // An empty state set selects the background's default look for unchecked buttons.
            background.setState(checked ? new int[]{android.R.attr.state_checked} : new int[0]);
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }

        // The text baseline is placed so the label is centred vertically.
        float baseline = height * 0.5f - (textPaint.descent() + textPaint.ascent()) * 0.5f;
        canvas.drawText(name, sidePadding, baseline, textPaint);

        return new BitmapDrawable(resources, buttonBitmap);
    }
}
