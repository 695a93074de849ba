/*
 * Detects the soft keyboard from global layout passes and turns vertical drags into offsets that
 * slide a header and a floating action button out of view. A layout listener on the activity's
 * content view compares the root view's height with the bottom of the visible frame. When that gap
 * counts as a keyboard, the bottom view is lifted and the recycler view is padded beneath it. As a
 * touch listener, each move turns the distance from the gesture's first move into a step that is
 * added to shared offsets, which are clamped to the views' heights. Lifting the finger animates
 * the views to the end chosen by drag direction. The setters must run before attach(), and
 * detach() removes what attach() registered.
 */
package com.cydeno.flipsi.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cydeno.flipsi.R;

import java.util.ArrayList;

public class KeyboardAwareScroller implements View.OnTouchListener {
    public interface PanelStateListener {
        void onStateChanged(boolean open);
    }

    public interface OffsetListener {
        void onOffsetChanged(float yOffset);
    }

    public interface KeyboardListener {
        void onKeyboardChanged(boolean visible);
    }

    private final Activity activity;
    private int keyboardHeight;
    private boolean keyboardVisible;

    private RecyclerView recyclerView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View contentView;
    private View bottomView;

    private boolean suppressed;

    private FloatingActionButton fab;

    /**
     * Pixels the fab is pushed down, kept between 0 and the fab height plus its bottom margin;
     * with the keyboard hidden the bottom view also follows it.
     */
    float fabOffset;
    /**
     * Pixels the header is slid up, kept between 0 and the summed height of the views that may
     * hide.
     */
    float toolbarOffset;
    /**
     * Cumulative drag delta at the previous move; subtracting it turns the cumulative delta into a
     * per-move step.
     */
    float lastDelta;
    /**
     * Y of the current gesture's first move; 0 means not captured yet, so a move exactly at y 0 is
     * taken as a fresh start.
     */
    float touchStartY;
    /**
     * Ends the fab and header animate to on finger up: fully hidden after an upward drag, fully
     * shown after a downward one.
     */
    float fabTarget;
    float toolbarTarget;
    /**
     * Gap from the previous layout pass, stored even when no keyboard is shown, so a resize of an
     * open keyboard is noticed.
     */
    int lastKeyboardHeight = 0;
    private Toolbar toolbar;
    /**
     * Trailing children of the toolbar's parent left out of the slide range; they move with the
     * group but are never pushed off screen.
     */
    private int excludedCount;
    private boolean reversed;
    private boolean lastState;
    private ArrayList<View> scrollViews;
    /**
     * Trailing scroll views left out of the slide range; every scroll view is still translated.
     */
    private int skipCount;
    private int direction;
    private PanelStateListener stateListener;
    private OffsetListener offsetListener;
    private KeyboardListener keyboardListener;

    public KeyboardAwareScroller(Activity activity) {
        this.activity = activity;
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    public void setStateListener(PanelStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setOffsetListener(OffsetListener offsetListener) {
        this.offsetListener = offsetListener;
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * Only hooks the touch view; the recycler view itself gets this listener in attach().
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        activity.findViewById(R.id.touchView).setOnTouchListener(this);
    }

    public void attachScrollView(ScrollView scrollView) {
        activity.findViewById(R.id.touchView).setOnTouchListener(this);
        scrollView.setOnTouchListener(this);
    }

    private void updatePadding() {
        if (recyclerView != null) {
            // Keyboard shown: keyboard height plus bottom view height (800 + 120 = 920 px), so the
            // last rows can scroll clear of both. Keyboard hidden: the bottom view's height, or 0
            // when suppressed.
            float padding = keyboardVisible ? keyboardHeight + bottomView.getMeasuredHeight()
                    : suppressed ? 0 : bottomView.getMeasuredHeight();
            recyclerView.setPadding(0, 0, 0, (int) padding);
        }
    }

    public void onDestroy() {
    }

    public void detach() {
        // Offsets are reset first so the views return to rest before the listeners go away; the
        // touch view's listener from the setters stays in place.
        resetOffsets();
        if (contentView != null && layoutListener != null) {
            final ViewTreeObserver treeObserver = contentView.getViewTreeObserver();
            treeObserver.removeGlobalOnLayoutListener(layoutListener);
            contentView = null;
            layoutListener = null;
        }
        if (recyclerView != null) {
            recyclerView.setOnTouchListener(null);
        }
    }

    public void attach() {
        registerKeyboardListener();
        if (recyclerView != null) {
            recyclerView.setOnTouchListener(this);
        }
    }

    /**
     * Calling this again before detach() adds a second listener and keeps a reference only to the
     * newest.
     */
    public void registerKeyboardListener() {
        contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();
                // Window height covered below the visible frame; with a keyboard up this is about
                // the keyboard's height.
                int heightDiff = screenHeight - r.bottom;

                // A difference of 100 dp or less counts as no keyboard, so small insets such as
                // the navigation bar are not taken for one.
                float density = contentView.getResources().getDisplayMetrics().density;
                if (heightDiff > 100 * density) {
                    // Reacts when the keyboard first shows or when its height changes while shown,
                    // so the bottom view follows a resized keyboard.
                    if (!keyboardVisible || lastKeyboardHeight != heightDiff) {
                        keyboardVisible = true;
                        setKeyboardHeight(heightDiff);
                        updateTranslations();
                        if (keyboardListener != null) {
                            keyboardListener.onKeyboardChanged(keyboardVisible);
                        }
                    }
                } else if (keyboardVisible) {
                    keyboardVisible = false;
                    updateTranslations();
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardChanged(keyboardVisible);
                    }
                }
                lastKeyboardHeight = heightDiff;
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void updateTranslations() {
        if (bottomView != null) {
            // With the keyboard shown the view rises by the keyboard height. With it hidden, the
            // check below holds whatever suppressed is, and the view follows fabOffset. The value
            // is negated because translationY grows downward.
            float translation = (keyboardVisible || suppressed) ? keyboardHeight : 0;
            if ((!keyboardVisible || !suppressed) && !keyboardVisible) {
                translation = fabOffset;
            }
            bottomView.setTranslationY(-translation);
            updatePadding();
        }
    }

    private void setKeyboardHeight(int height) {
        // Heights of 100 px or less keep the previous value.
        if (height > 100) {
            keyboardHeight = height;
        }
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    public void setBottomView(View bottomView) {
        this.bottomView = bottomView;
    }

    private void resetOffsets() {
        // lastDelta is zeroed before scrollBy(0), so each step is 0 - 0 and every offset and
        // translation ends at 0.
        fabOffset = 0;
        lastDelta = 0;
        toolbarOffset = 0;
        scrollBy(0);
    }

    private void scrollBy(float delta) {
        // Both move methods read the same lastDelta, so it is stored only after both have run.
        if (reversed) {
            delta = -delta;
        }
        moveContent(delta);
        moveFab(delta);
        lastDelta = delta;
    }

    private void moveContent(float delta) {
        float total = 0;
        if (scrollViews != null) {
            // Layout-param height may be negative (MATCH_PARENT, WRAP_CONTENT), so the laid-out
            // height and then the measured height are tried next.
            for (int i = 0; i < scrollViews.size() - skipCount; i++) {
                View v = scrollViews.get(i);
                int height = v.getLayoutParams().height;
                if (height <= 0) height = v.getHeight();
                if (height <= 0) height = v.getMeasuredHeight();
                if (height <= 0) height = 0;
                total += (float) height;
            }
            // The cumulative delta minus the previous one is the step. Start at y 500, then move
            // to 480: delta 20, step 20. Move to 470: delta 30, step 10, offset 30.
            toolbarOffset = toolbarOffset + delta - lastDelta;
            if (toolbarOffset <= 0) {
                toolbarOffset = 0;
            } else if (toolbarOffset >= total) {
                toolbarOffset = total;
            }
            notifyStateChanged(toolbarOffset != 0);

            for (View v : scrollViews) {
                if (v.getTranslationY() != -toolbarOffset) {
                    v.setTranslationY(-toolbarOffset);
                }
            }
        } else if (toolbar != null) {
            final LinearLayout group = (LinearLayout) toolbar.getParent();
            int childCount = group.getChildCount();
            // Toolbar 168 px and tabs 144 px with excludedCount 1 give total 168, so the toolbar
            // can hide fully while the tabs stay on screen.
            for (int i = 0; i < childCount - excludedCount; i++) {
                View v = group.getChildAt(i);
                total += measureHeight(v);
            }
            toolbarOffset = toolbarOffset + delta - lastDelta;
            if (toolbarOffset <= 0) {
                toolbarOffset = 0;
                toolbarTarget = 0;
            } else if (toolbarOffset >= total) {
                toolbarOffset = total;
                toolbarTarget = total;
            } else {
                // Inside the range the target follows this step's sign: a positive delta (finger
                // moved up) aims at fully hidden. At either clamp the target is the clamp itself.
                direction = delta > 0 ? 1 : 0;
                toolbarTarget = (direction == 1) ? total : 0;
            }
            notifyStateChanged(toolbarOffset != 0);

            // Translation and listener change only when the offset changes, so repeated moves at a
            // clamp notify nothing.
            if (group.getTranslationY() != -toolbarOffset) {
                group.setTranslationY(-toolbarOffset);
                if (offsetListener != null) {
                    offsetListener.onOffsetChanged(-toolbarOffset);
                }
            }
        }
    }

    private void snapBack() {
        // Offsets jump to their targets at once while the views animate over 200 ms, so the next
        // drag continues from the target.
        toolbarOffset = toolbarTarget;
        if (toolbar != null) {
            ObjectAnimator.ofFloat((LinearLayout) toolbar.getParent(), "translationY", -toolbarTarget)
                    .setDuration(200).start();
        }

        fabOffset = fabTarget;
        if (fab != null) {
            ObjectAnimator.ofFloat(fab, "translationY", fabTarget)
                    .setDuration(200).start();
        }
    }

    /**
     * Same fallback chain as moveContent, plus null checks; a null view or an unresolved height
     * gives 0.
     */
    public static int measureHeight(View v) {
        int height = 0;
        if (v != null) {
            height = (v.getLayoutParams() != null) ? v.getLayoutParams().height : 0;
            if (height <= 0) height = v.getHeight();
            if (height <= 0) height = v.getMeasuredHeight();
            if (height <= 0) height = 0;
        }
        return height;
    }

    private void notifyStateChanged(boolean open) {
        // Fires only on a change; lastState starts false, so an early closed state is not
        // reported.
        if (stateListener != null && lastState != open) {
            stateListener.onStateChanged(open);
        }
        lastState = open;
    }

    private void moveFab(float delta) {
        if (fab != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            int height = fab.getHeight();
            // With a 168 px fab and a 48 px bottom margin the fab can slide 216 px, enough to
            // leave the screen edge.
            float totalOffset = height + params.bottomMargin;
            fabOffset = fabOffset + delta - lastDelta;
            if (fabOffset <= 0f) {
                fabOffset = 0f;
            } else if (fabOffset >= totalOffset) {
                fabOffset = totalOffset;
            } else {
                // Uses the direction set by the toolbar branch of moveContent, which runs just
                // before this.
                fabTarget = (direction == 1) ? totalOffset : 0;
            }
            // The offset still accumulates while the keyboard is shown or suppressed is set; the
            // fab catches up at the next move once both are off.
            if (!suppressed && !keyboardVisible) {
                fab.setTranslationY(fabOffset);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final float eventY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The start point is taken from the first move, not from the down event.
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Only the header offset is compared, but snapBack moves both the header and the
                // fab.
                if (toolbarTarget != toolbarOffset) {
                    snapBack();
                }
                lastDelta = 0;
                touchStartY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchStartY == 0) {
                    touchStartY = eventY;
                }
                scrollBy(touchStartY - eventY);
                break;
        }
        // The event is never consumed, so the touched view still scrolls normally.
        return false;
    }

    public void setExcludedCount(int excludedCount) {
        this.excludedCount = excludedCount;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // A focused view is needed for its window token; with nothing focused nothing happens.
            // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED open.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
