/*
 * Draws a round, shadowed button with a centred icon and runs a small per-frame animation chain
 * inside onDraw, keeping each step alive by calling invalidate while any animation flag is set.
 * Setting an image starts a fade-in, which hands over to a growing badge dot drawn with the icon;
 * clearing the image later shrinks that dot and fades a white ripple over the button. A rotating
 * gradient ring can be shown over this as a progress indicator. Builder creates the view at a
 * fixed density-scaled size, tints the icon and adds it to a parent or to the activity's content
 * view.
 */
package com.cydeno.flipsi.ui.login2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.cydeno.flipsi.utils.LogUtils;

public class NetworkButton extends ImageView {

    Paint circlePaint;
    Paint bitmapPaint;
    private Paint ripplePaint;

    Context context;
    private float radius;
    private float density;
    Bitmap iconBitmap;
    Bitmap imageBitmap;

    public NetworkButton(Context context) {
        super(context);
        this.context = context;
        initPaints(Color.WHITE);
    }

    /**
     * Recreates every paint, so the shadow and ripple setup is rebuilt along with the new fill
     * colour.
     */
    public void setNetworkButtonColor(int color) {
        initPaints(color);
    }

    /**
     * The icon is required before the first draw, because onDraw falls back to it when no image is
     * set and drawDotIcon always reads it. Drawables other than BitmapDrawable are rendered at
     * their intrinsic size, so they must report positive width and height.
     */
    public void setNetworkButtonDrawable(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            iconBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            iconBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(iconBitmap);
            drawable.setBounds(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
            drawable.draw(canvas);
        }
        invalidate();
    }

    /**
     * Needs the context field already set, because density comes from its display metrics.
     */
    public void initPaints(int color) {
        density = context.getResources().getDisplayMetrics().density;

        setWillNotDraw(false);
        // A software layer is used so that the shadow layer on circlePaint is rendered around the
        // filled circle; setWillNotDraw(false) keeps onDraw being called.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(color);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setShadowLayer(10.0f, 0.0f, 3.5f, Color.argb(100, 0, 0, 0));

        ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ripplePaint.setColor(Color.WHITE);
        ripplePaint.setStyle(Paint.Style.FILL);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        invalidate();
    }

    private boolean showProgress;
    private boolean fadingIn;
    private boolean rippleActive;
    private boolean pulseActive;

    @Override
    protected void onDraw(@NonNull Canvas canvas) {

        setClickable(true);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is recomputed each frame from the width; for a 144 px view it is 57.6, and
        // the progress ring below uses 57.6 / 1.5 = 38.4.
        radius = getWidth() / 2.5f;

        canvas.drawCircle(cx, cy, radius, circlePaint);

        if (fadingIn) {
            updateFadeIn();
        }

        // A set image replaces the icon in the centre, and bitmapPaint carries the fade-in alpha.
        Bitmap image = imageBitmap != null ? imageBitmap : iconBitmap;

        canvas.drawBitmap(image, (getWidth() - image.getWidth()) / 2f, (getHeight() - image.getHeight()) / 2f, bitmapPaint);

        if (rippleActive) {
            drawRipple(cx, cy, radius, canvas);
        }
        if (pulseActive) {
            drawDotIcon(canvas);
        }

        if (showProgress) {
            drawSweep(cx, cy, radius / 1.5f, canvas);
        }

        // Requesting another frame here is what advances every animation, since each step moves
        // forward only once per draw.
        if (fadingIn || showProgress || pulseActive || rippleActive) {
            invalidate();
        }
    }

    /**
     * Set once the dot has fully grown. After that, a non-null image no longer restarts the fade,
     * and a null image starts the shrink and ripple; drawRipple clears it when the ripple ends.
     */
    boolean rippleReversed;

    /**
     * Draws a small filled circle on the rim of the main circle, with the icon scaled into it,
     * then steps dotScale by 0.1 per frame.
     */
    private void drawDotIcon(Canvas canvas) {
        float dotMaxR = radius * 0.4f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float tx = cx + radius * (float) Math.cos(0.78539816339744830961566084581988);
        float ty = cy + radius * (float) Math.sin(0.78539816339744830961566084581988);

        canvas.drawCircle(tx, ty, dotMaxR * dotScale, circlePaint);

        float scaleX, scaleY;

        // Keeps the icon's aspect ratio inside the dot: a 200x100 icon gives scaleX 1 and scaleY
        // 0.5.
        if (iconBitmap.getWidth() > iconBitmap.getHeight()) {
            scaleX = 1f;
            scaleY = (float) iconBitmap.getHeight() / iconBitmap.getWidth();
        } else if (iconBitmap.getWidth() < iconBitmap.getHeight()) {
            scaleX = (float) iconBitmap.getWidth() / iconBitmap.getHeight();
            scaleY = 1f;
        } else {
            scaleX = 1f;
            scaleY = 1f;
        }

        int w = (int) (dotMaxR * dotScale * scaleX);
        int h = (int) (dotMaxR * dotScale * scaleY);

        // At small scales the size can truncate to 0, and createScaledBitmap would reject that, so
        // the icon is skipped for those frames.
        if (w > 0 && h > 0) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(iconBitmap, w, h, true);
            canvas.drawBitmap(scaledBitmap, tx - scaledBitmap.getWidth() / 2f, ty - scaledBitmap.getHeight() / 2f, bitmapPaint);
            scaledBitmap.recycle();
        }

        // Growing starts from 0.1, so the dot reaches 1.0 after about nine frames; shrinking then
        // steps back down to 0.
        if (!rippleReversed) {
            dotScale += 0.1f;
            if (dotScale >= 1.0f) {
                dotScale = 1.0f;
                pulseActive = false;
                rippleReversed = true;
            }
        } else {
            dotScale -= 0.1f;
            if (dotScale <= 0.0f) {
                dotScale = 0.0f;
                pulseActive = false;
            }
        }
    }

    float dotScale = 0.1f;
    int fadeAlpha = 0;

    /**
     * Raises the image alpha by 5 per frame, about 51 frames from 0 to 255, and then hands over to
     * the dot pulse.
     */
    private void updateFadeIn() {
        bitmapPaint.setAlpha(fadeAlpha);
        fadeAlpha += 5;
        if (fadeAlpha >= 255) {
            fadeAlpha = 0;
            fadingIn = false;
            pulseActive = true;
        }
    }

    int rippleAlpha = 255;

    /**
     * Fades a white disc from alpha 255 down by 5 per frame; because it is drawn after the image,
     * it covers the image until it fades out.
     */
    private void drawRipple(float cx, float cy, float revealRadius, Canvas canvas) {
        ripplePaint.setAlpha(rippleAlpha);
        rippleAlpha -= 5;
        if (rippleAlpha <= 0) {
            rippleAlpha = 255;
            rippleActive = false;
            rippleReversed = false;
        }
        canvas.drawCircle(cx, cy, revealRadius, ripplePaint);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        LogUtils.log("NetworkButton setImageDrawable "+drawable+" id="+getId());
        if (drawable != null) {

            if (drawable instanceof BitmapDrawable) {
                imageBitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                imageBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(imageBitmap);
                drawable.setBounds(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
                drawable.draw(canvas);
            }

            // Only the first image set after the dot has shrunk fades in; once rippleReversed is
            // set, a new image appears without a fade.
            if (!rippleReversed) {
                fadingIn = true;
            }
        } else {
            imageBitmap = null;
            // Clearing the image after the dot has grown plays the reverse phase: the dot shrinks
            // and the ripple fades.
            if (rippleReversed) {
                pulseActive = true;
                rippleActive = true;
            }
        }
        invalidate();
    }

    private Paint sweepPaint;

    float sweepAngle = 0f;

    /**
     * The paint and its gradient are built once, using the centre from the first call, so a later
     * size change keeps the original gradient centre.
     */
    private void drawSweep(float cx, float cy, float r, Canvas canvas) {
        if (sweepPaint == null) {
            sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sweepPaint.setStrokeWidth(5 * density);
            sweepPaint.setStyle(Paint.Style.STROKE);
            SweepGradient sweepGradient = new SweepGradient(cx, cy, 0, Color.WHITE);
            sweepPaint.setShader(sweepGradient);
        }

        // The rotation is undone by restore, so only the ring turns and later drawing is
        // unaffected.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.rotate(sweepAngle, cx, cy);
        canvas.drawCircle(cx, cy, r, sweepPaint);
        canvas.restore();

        // At 3 degrees per frame the angle wraps from 360 back to 0, one turn every 120 frames.
        sweepAngle += 3f;
        if (sweepAngle > 359) {
            sweepAngle = 0;
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Dims the view while it is pressed; only ACTION_UP restores full opacity.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setAlpha(1f);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setAlpha(0.6f);
        }
        return super.onTouchEvent(event);
    }

    boolean hidden = false;

    /**
     * The hidden flag is set at once, even while the 100 ms shrink is still running, so a second
     * hide call does nothing.
     */
    public void hide(boolean animate) {
        if (!hidden) {
            if (animate) {
                final ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(this, "scaleX", 1f, 0f);
                final ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(this, "scaleY", 1f, 0f);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(scaleDownX, scaleDownY);
                animatorSet.setInterpolator(new AccelerateInterpolator());
                animatorSet.setDuration(100);
                animatorSet.start();
            } else {
                setScaleX(0f);
                setScaleY(0f);
            }
            hidden = true;
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, normally the UI thread.
     */
    public void showDelayed(long delay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show();
            }
        }, delay);
    }

    /**
     * Always scales from 0 to 1, and only when the view is hidden; the overshoot briefly takes the
     * view past full size.
     */
    public void show() {
        if (hidden) {

            final ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f);
            final ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 0f, 1f);
            AnimatorSet animSetXY = new AnimatorSet();
            animSetXY.playTogether(scaleX, scaleY);
            animSetXY.setInterpolator(new OvershootInterpolator());
            animSetXY.setDuration(200);
            animSetXY.start();

            hidden = false;
        }
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        invalidate();
    }

    public float getRadius() {
        return radius;
    }



    /**
     * Collects the options and builds the button in attachTo. setIcon must be called first,
     * because attachTo uses the icon without checking it.
     */
    public static class Builder {

        private final Activity activity;
        int gravity = Gravity.BOTTOM | Gravity.RIGHT;
        Drawable icon;
        int buttonColor = Color.BLACK;
        int filterColor = Color.WHITE;
        int size = 0;
        float density = 0;
        private boolean hiddenOnCreate = false;
        private FrameLayout.LayoutParams layoutParams;

        public Builder(Activity activity) {
            density = activity.getResources().getDisplayMetrics().density;
            // 72 dp converted to pixels and rounded: at density 2 this gives 144.5, stored as 144.
            size = (int) (72 * density + 0.5f);
            layoutParams = new FrameLayout.LayoutParams(size, size);
            layoutParams.gravity = gravity;
            this.activity = activity;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setColor(int color) {
            buttonColor = color;
            return this;
        }

        public Builder setHidden() {
            hiddenOnCreate = true;
            return this;
        }

        public NetworkButton attachTo(ViewGroup activity) {
            NetworkButton networkButton = new NetworkButton(this.activity);
            networkButton.setNetworkButtonColor(buttonColor);

            // The multiply filter with white leaves the icon's colours as they are; it changes the
            // shared drawable passed to setIcon.
            icon.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
            networkButton.setNetworkButtonDrawable(icon);
            layoutParams.gravity = gravity;
            // With no parent given, the button is added to the activity's content frame, where the
            // gravity places it at the bottom-right.
            if (activity == null)
                activity = (ViewGroup) this.activity.findViewById(android.R.id.content);
            activity.addView(networkButton, layoutParams);

            if (hiddenOnCreate)
                networkButton.hide(false);

            return networkButton;
        }
    }
}
