/*
 * Hides the floating action button and drops its click listener when a screen shows; a null button
 * is ignored.
 */
package com.cydeno.flipsi.ui.news;

import android.support.design.widget.FloatingActionButton;

/**
 * Puts the activity's shared FAB in the state of a screen that has no FAB action: hidden and
 * without the click listener an earlier screen left on it.
 */
public class ToolbarStyler {

    public static void style(FloatingActionButton fab) {
        if (fab != null) {
            fab.setOnClickListener(null);
            fab.hide();
        }
    }
}
