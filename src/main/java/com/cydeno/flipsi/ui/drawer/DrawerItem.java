/*
 * Describes one drawer row, fixed after construction: its type, plus the string and drawable
 * resource ids used for its title and icon.
 */
package com.cydeno.flipsi.ui.drawer;

public class DrawerItem {
    public enum DrawerItemType {
        VIPS,
        MESSAGES,
        FRIENDS,
        PHOTOS,
        NEWS,
        EVENTS,
        STORE,
        ACCOUNTS,
        SETTINGS,
        ABOUT,
        LOGOUT,
        /**
         * The adapter draws SEPARATOR items as divider rows, not as titled rows.
         */
        SEPARATOR
    }

    private DrawerItemType type;
    private int titleRes;
    private int iconRes;

    public DrawerItem(DrawerItemType type, int titleRes, int iconRes) {
        this.type = type;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public DrawerItemType getType() {
        return type;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }
}
