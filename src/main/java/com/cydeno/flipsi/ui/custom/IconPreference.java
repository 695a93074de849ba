/*
 * Shows a preference row with an optional icon drawable, read from the first attribute of the
 * IconPreference styleable on inflation or supplied later through setIcon or setIconBitmap. Each
 * setter stores the drawable and calls notifyChanged so the row is rebound, and onBindView then
 * finds the image view with id icon in the preference_icon layout and applies the stored drawable.
 */
package com.cydeno.flipsi.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cydeno.flipsi.R;

/**
 * Preference with icon
 */
public class IconPreference extends Preference {
    /**
     * Image view from the latest bind, null until onBindView has run.
     */
    private ImageView iconView;
    private Drawable icon;

    public IconPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_icon);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreference, defStyle, 0);
        icon = a.getDrawable(0);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        iconView = (ImageView) view.findViewById(R.id.icon);
        // With no icon stored, the image view keeps whatever drawable the layout gave it.
        if (iconView != null && icon != null) {
            iconView.setImageDrawable(icon);
        }
    }

    @Override
    public void setIcon(Drawable icon) {
        // Notifies only on a real change by equals, so setting the same drawable twice causes no
        // rebind.
        if ((icon == null && this.icon != null) || (icon != null && !icon.equals(this.icon))) {
            this.icon = icon;
            notifyChanged();
        }
    }

    public void setIconBitmap(Bitmap bitmap){
        // Unlike setIcon, this notifies on every call.
        icon = new BitmapDrawable(getContext().getResources(), bitmap);
        notifyChanged();
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    public ImageView getIconView() {
        return iconView;
    }
}
