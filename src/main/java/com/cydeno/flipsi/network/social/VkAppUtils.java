/*
 * Checks whether the VK Android app is installed, and whether any activity answers the VK SDK
 * authorization intent.
 */
package com.cydeno.flipsi.network.social;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class VkAppUtils {


    public static boolean isVkInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            assert pm != null;
            // Presence is probed with getPackageInfo. A missing package throws
            // NameNotFoundException, which is turned into false.
            pm.getPackageInfo("com.vkontakte.android", android.content.pm.PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isVkAuthAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent i = new Intent("com.vkontakte.android.action.SDK_AUTH");
        assert pm != null;
        // True when at least one activity can handle the action under the default-category match.
        return pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }
}
