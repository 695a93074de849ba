/*
 * Holds Bundles in a static in-memory map keyed by page id, so one screen can store a Bundle and
 * another can take it once; entries live until taken or cleared.
 */
package com.cydeno.flipsi.utils;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class BundleCache {

    private static Map<String, Bundle> bundles = new HashMap<>();

    public static void storeBundle(String pageID, Bundle bundle) {
        bundles.put(pageID, bundle);
    }

    /**
     * Each stored Bundle is handed out at most once: it is removed on read, and a missing id
     * returns null.
     */
    public static Bundle takeBundle(String pageID) {
        Bundle bundle = bundles.get(pageID);
        bundles.remove(pageID);
        return bundle;
    }

    public static void clearBundles() {
        bundles.clear();
    }
}
