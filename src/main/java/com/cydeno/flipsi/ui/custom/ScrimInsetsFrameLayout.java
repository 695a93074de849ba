/*
 * Paints a scrim drawable over the frame's edges that system windows cover. The inset sizes arrive
 * through dispatchApplyWindowInsets, or fitSystemWindows on platforms before KITKAT_WATCH, are
 * kept as a Rect and trigger a redraw. draw then covers the four edge strips with the scrim after
 * the children have drawn. Drawing stays off until insets arrive and while no scrim is set.
 */
package com.cydeno.flipsi.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.cydeno.flipsi.R;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrim;
	private Rect insets;
	private Rect scrimBounds = new Rect(); 

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context) {
		super(context);
		initAttributes(context, null, 0);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		// The scrim is the first attribute of the ScrimInsetsView styleable.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, defStyle, 0);
		if (a == null) return;

		scrim = a.getDrawable(0);

		a.recycle();

		// Nothing needs drawing until insets are known.
		setWillNotDraw(true);
	}

	@Override
	@SuppressWarnings("deprecation")
	public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
		// Super is not called; the four system window insets are recorded here and the same object
		// is handed back.
		this.insets = new Rect();
		this.insets.bottom = insets.getSystemWindowInsetBottom();
		this.insets.top = insets.getSystemWindowInsetTop();
		this.insets.left = insets.getSystemWindowInsetLeft();
		this.insets.right = insets.getSystemWindowInsetRight();

		setWillNotDraw(scrim == null);
		ViewCompat.postInvalidateOnAnimation(this);

		return insets;
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
        // Older platforms deliver insets only through this method; returning true marks them
        // consumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            this.insets = new Rect(insets);
            setWillNotDraw(scrim == null);
            ViewCompat.postInvalidateOnAnimation(this);
            return true;
        } else {
            return super.fitSystemWindows(insets);
        }
	}

	@Override
	public void draw(Canvas c) {
		// Drawn after super so the scrim covers the children.
		super.draw(c);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrim != null) {
			int top = c.save();
			// Offsetting by the scroll keeps the strips on the visible edges.
			c.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrim.setBounds(scrimBounds);
			scrim.draw(c);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(scrimBounds);
			scrim.draw(c);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(c);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(c);

			c.restoreToCount(top);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (scrim != null) {
			// The callback lets a changing drawable invalidate this view; it is removed on detach.
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (scrim != null) {
			scrim.setCallback(null);
		}
	}
}
