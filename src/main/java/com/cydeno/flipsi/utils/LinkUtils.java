/*
 * TextView helpers for web addresses. containsLinks tests a string. setLinkClickListener linkifies
 * a view and sends its single taps through a GestureDetector, and findLink maps each tap position
 * to the URLSpan under it, if any.
 */
package com.cydeno.flipsi.utils;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class LinkUtils {

    public static boolean containsLinks(String text) {
        // find succeeds on an address anywhere in the text; null gives false.
        return text != null && Patterns.WEB_URL.matcher(text).find();
    }

    /**
     * Turns the web addresses in the text into links and takes over taps on it: a tap on a link
     * opens it and calls onLinkClick, a tap elsewhere calls onTextClick. Long presses still reach
     * the view's own long-click listener.
     */
    public static void setLinkClickListener(final TextView textView, final LinkClickListener listener) {
        // Linkify sets spannable text carrying URLSpans, which findLink later reads.
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        // Without a movement method the view is no longer clickable, and then it would not get
        // the rest of a touch.
        textView.setMovementMethod(null);
        textView.setClickable(true);
        final GestureDetector detector = new GestureDetector(textView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                URLSpan link = findLink(textView, event);
                if (link != null) {
                    // URLSpan.onClick opens the address with an ACTION_VIEW intent before the
                    // listener hears of it.
                    link.onClick(textView);
                    listener.onLinkClick(link.getURL());
                } else {
                    listener.onTextClick();
                }
                return true;
            }
        });
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // Returning false lets the TextView handle every event as well, so its click and
                // long-click handling still run.
                return false;
            }
        });
    }

    private static URLSpan findLink(TextView textView, MotionEvent event) {
        Layout layout = textView.getLayout();
        if (layout == null || !(textView.getText() instanceof Spanned)) {
            return null;
        }
        // The touch point is moved into the layout's coordinates by taking off the padding and
        // adding the scroll; e.g. x 50 with 16 px of left padding and no scroll gives 34.
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        int line = layout.getLineForVertical(y);
        // getOffsetForHorizontal returns the nearest character, so a tap past the end of a line
        // maps to the line's last character and can still hit a link there.
        int offset = layout.getOffsetForHorizontal(line, x);
        URLSpan[] links = ((Spanned) textView.getText()).getSpans(offset, offset, URLSpan.class);
        // When links overlap at one offset, the first span returned wins.
        return links.length > 0 ? links[0] : null;
    }

    public interface LinkClickListener {
        void onLinkClick(String link);

        void onTextClick();
    }
}
