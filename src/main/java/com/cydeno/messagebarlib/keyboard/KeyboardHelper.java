/*
 * Detects the soft keyboard by comparing the root view's height with the bottom of the visible
 * display frame on each global layout of the activity's content view. attach registers one
 * listener and remembers the open state and height, so the KeyboardListener hears only of changes.
 * detach unregisters it, and attach calls detach first, so one helper never holds two listeners.
 * hideKeyboard is a separate static method that works without attach.
 */
package com.cydeno.messagebarlib.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Watches the activity's layout for the soft keyboard: the part of the window below the visible
 * frame is taken as the keyboard once it is taller than 100 dp, so the navigation bar alone is not.
 */
public class KeyboardHelper {

    private View contentView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private KeyboardListener listener;
    /**
     * Last reported state, starting closed with height 0. detach does not reset it, so after a new
     * attach only a change from this state is reported.
     */
    private boolean keyboardOpen;
    private int keyboardHeight;

    /**
     * Reports every change of visibility or height until detach.
     */
    public void attach(Activity activity, KeyboardListener listener) {
        // Removes any earlier registration so the helper never reports twice for one layout.
        detach();
        this.listener = listener;
        contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                // The height below the visible frame, e.g. a root of 1920 and a frame bottom of
                // 1104 give 816.
                int heightDiff = contentView.getRootView().getHeight() - r.bottom;
                // E.g. at density 3 the threshold is 300 px, so 816 counts as open and a 144 px
                // navigation bar does not.
                boolean open = heightDiff > 100 * contentView.getResources().getDisplayMetrics().density;
                // The last keyboard height is kept while it is closed, so the panel that takes its
                // place keeps the same size.
                int height = open ? heightDiff : keyboardHeight;
                // Layout passes that change nothing are ignored, so the listener is not called on
                // every layout.
                if (open != keyboardOpen || height != keyboardHeight) {
                    keyboardOpen = open;
                    keyboardHeight = height;
                    // The listener is read from the field, which detach clears.
                    if (KeyboardHelper.this.listener != null) {
                        KeyboardHelper.this.listener.onKeyboardVisibilityChanged(open, height);
                    }
                }
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void detach() {
        if (contentView != null && layoutListener != null) {
            // Unregistering stops callbacks on the views of an activity that has been left.
            contentView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        contentView = null;
        layoutListener = null;
        listener = null;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves a keyboard in place when the user opened it explicitly; with
            // no focused view nothing is hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public interface KeyboardListener {
        void onKeyboardVisibilityChanged(boolean open, int height);
    }
}
