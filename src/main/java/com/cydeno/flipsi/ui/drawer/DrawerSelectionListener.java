/*
 * Callback for a chosen drawer item type and for refresh requests.
 */
package com.cydeno.flipsi.ui.drawer;

public interface DrawerSelectionListener {

    void onDrawerItemSelected(DrawerItem.DrawerItemType type);

    void onRefreshRequested();
}
