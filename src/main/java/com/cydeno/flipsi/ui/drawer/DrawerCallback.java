/*
 * Receives clicks from the navigation drawer adapter's rows, its header and its info button.
 */
package com.cydeno.flipsi.ui.drawer;

public interface DrawerCallback {
    void onItemClick(DrawerItem item, int position);

    void onHeaderClick(boolean vip);

    void onInfoClick();
}
