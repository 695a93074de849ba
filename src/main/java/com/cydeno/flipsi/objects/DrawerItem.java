/*
 * Holds two int resource ids, one for a name and one for an icon, plus a mutable count. Equality
 * and hash use only the two ids, so changing count does not change how items match in collections.
 */
package com.cydeno.flipsi.objects;

public class DrawerItem {


    public int resName;

    public int resIcon;

    /**
     * Public and not part of equals or hashCode, so updating it leaves an item's identity
     * unchanged.
     */
    public int count;

    public DrawerItem( int res, int icon){
        this.resName = res;
        this.resIcon = icon;
    }

    @Override
    public String toString() {
        return "DrawerItem{" +
                "resName=" + resName +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DrawerItem that = (DrawerItem) o;

        if (resIcon != that.resIcon) return false;
        if (resName != that.resName) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = resIcon;
        result = 31 * result + resName;
        return result;
    }

}
