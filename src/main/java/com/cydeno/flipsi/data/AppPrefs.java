/*
 * Wraps one private SharedPreferences file, "flips_pref", behind static getters and setters so
 * callers never handle raw keys. Simple flags and values use one key each and return a default
 * when the key is absent. Favorites, pending auth ids and filters are stored as comma-separated
 * strings that are split on read and rebuilt on write. Every write goes through apply(), so the
 * disk write is asynchronous, but a read right afterwards already sees the new in-memory value.
 * Background choices are keyed per chat, with "main" as the shared fallback, and getAuthIds
 * consumes its list by clearing it on read.
 */
package com.cydeno.flipsi.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.objects.Background;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class AppPrefs {

    /**
     * All other methods open the file through here. StoreManager reads the same file name
     * directly, so keys must stay distinct across both classes.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("flips_pref", Context.MODE_PRIVATE);
    }

    /**
     * Stored as "folderType;path", so type 2 and path /a/b.png become "2;/a/b.png", which
     * loadBackground splits on the semicolon.
     */
    public static void saveBackground(Background background, String chatId, Context context) {
        getPrefs(context).edit()
                .putString("bg_" + chatId, background.getFolderType() + ";" + background.getPath()).apply();
    }

    public static Background loadBackground(String chatId, Context context) {
        Background background;
        // A null chat id reads the global entry, which is the same key used as the fallback below.
        if (chatId == null) {
            chatId = "main";
        }
        String savedBackground = getPrefs(context).getString("bg_" + chatId, null);
        // When a chat has no entry of its own, the global "bg_main" entry is used, so that chat
        // shows the default background.
        if (savedBackground == null) {
            savedBackground = getPrefs(context).getString("bg_main", null);
        }
        if (savedBackground != null) {
            String[] splits = savedBackground.split(";");
            String path = splits[1];
            if (path == null || path.isEmpty()) {
                background = null;
            } else {
                // The first field is parsed back into the folder type int that saveBackground
                // wrote.
                background = new Background(path, Integer.valueOf(splits[0]));
            }
        } else {
            background = null;
        }
        // Callers always get an object. Background(null, 0) means no saved background, whether
        // nothing was stored or the stored path was empty.
        if(background==null) background = new Background(null, 0);
        return background;
    }

    public static void addFavorite(String chatId, Context context) {
        SharedPreferences prefs = getPrefs(context);
        String favStr = prefs.getString("favorites", "");
        // The check compares whole list elements, so "12" is not found inside "123". An empty
        // string splits into one empty element, which matches no real id.
        if (!Arrays.asList(favStr.split(",")).contains(chatId)) {
            SharedPreferences.Editor editor = prefs.edit();
            // For example, "12,34" plus "56" gives "12,34,56", and the first favorite is stored
            // without a leading comma.
            if (!favStr.isEmpty()) favStr += "," + chatId;
            else favStr = chatId;
            editor.putString("favorites", favStr);
            editor.apply();
        }
    }

    public static void removeFavorite(String chatId, Context context) {
        SharedPreferences prefs = getPrefs(context);
        String favStr = prefs.getString("favorites", "");
        // The substring test only decides whether to do the work. The removal itself matches whole
        // elements, so removing "2" from "12,34" leaves the string unchanged.
        if (!favStr.isEmpty() && favStr.contains(chatId)) {
            String[] arr = favStr.split(",");
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(arr));
            list.remove(chatId);
            // Removing the last favorite joins an empty list into "", which getFavorites treats as
            // no favorites.
            favStr = TextUtils.join(",", list);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("favorites", favStr);
            editor.apply();
        }
    }

    public static ArrayList<String> getFavorites(Context context) {
        String favStr = getPrefs(context).getString("favorites", "");
        // Returns null rather than an empty list when nothing is stored, so callers must check for
        // null, as isFavorite does.
        if (!favStr.isEmpty()) {
            String[] arr = favStr.split(",");
            return new ArrayList<>(Arrays.asList(arr));
        } else return null;
    }

    public static boolean isFavorite(String chatId, Context context) {
        ArrayList<String> arr = getFavorites(context);
        return arr!=null && arr.contains(chatId);
    }

    public static String getLanguage(Context context){
        return getPrefs(context).getString("pref_language", null);
    }

    public static boolean isMsgSoundEnabled(Context context) {
        return getPrefs(context).getBoolean("pref_msg_sound", true);
    }

    public static boolean isMsgVibroEnabled(Context context) {
        return getPrefs(context).getBoolean("pref_msg_vibro", true);
    }

    public static boolean isMsgNotifEnabled(Context context) {
        return getPrefs(context).getBoolean("pref_msg_notif", true);
    }

    public static boolean isMsgDetailsEnabled(Context context) {
        return getPrefs(context).getBoolean("pref_msg_details", true);
    }

    public static long getMultiuserTimestamp(Context context) {
        return getPrefs(context).getLong("pref_multiuser_timestamp", 0);
    }

    public static void setMultiuserTimestamp(long time, Context context) {
        getPrefs(context).edit().putLong("pref_multiuser_timestamp", time).apply();
    }

    public static String getMultiuserJson(Context context) {
        return getPrefs(context).getString("pref_multiuser_json", null);
    }

    public static void setMultiuserJson(String json, Context context) {
        getPrefs(context).edit().putString("pref_multiuser_json", json).apply();
    }

    public static int getGlobalStatus(Context context) {
        return getPrefs(context).getInt("pref_global_status", 1);
    }

    public static void setGlobalStatus(int status, Context context) {
        getPrefs(context).edit().putInt("pref_global_status", status).apply();
    }

    public static boolean isFirstFlipsiLaunch(Context context) {
        return getPrefs(context).getBoolean("pref_first_flipsi_launch", true);
    }

    public static void setFirstFlipsiLaunch(Context context, boolean isFirst) {
        getPrefs(context).edit().putBoolean("pref_first_flipsi_launch", isFirst).apply();
    }

    public static boolean isStickersInit(Context context) {
        return getPrefs(context).getBoolean("pref_stickers_init", false);
    }

    public static void setStickersInit(Context context, boolean isInit) {
        getPrefs(context).edit().putBoolean("pref_stickers_init", isInit).apply();
    }

    public static boolean isSkipAccScreen(Context context) {
        return getPrefs(context).getBoolean("pref_skip_acc_screen", false);
    }

    public static void setSkipAccScreen(boolean isSkip, Context context) {
        getPrefs(context).edit().putBoolean("pref_skip_acc_screen", isSkip).apply();
    }

    /**
     * Appends without checking for duplicates, so adding 7 twice gives "7,7" and getAuthIds then
     * returns 7 twice.
     */
    public static void addAuthId(int id, Context context) {
        SharedPreferences prefs = getPrefs(context);
        String idsStr = prefs.getString("need_auth", "");
        SharedPreferences.Editor e = prefs.edit();
        if(!idsStr.isEmpty()) {
            idsStr = idsStr + "," + id;
        } else idsStr = id + "";
        e.putString("need_auth", idsStr);
        e.apply();
    }

    public static ArrayList<Integer> getAuthIds(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String idsStr = prefs.getString("need_auth", "");
        ArrayList<Integer> ints = null;
        // Reading consumes the list: the key is removed after parsing, so a second call returns
        // null until addAuthId runs again.
        if(!idsStr.isEmpty()) {
            ints = new ArrayList<>();
            for (String s : Arrays.asList(idsStr.split(","))) ints.add(Integer.valueOf(s));
            SharedPreferences.Editor e = prefs.edit();
            e.remove("need_auth");
            e.apply();
        }
        return ints;
    }

    public static void saveFilter(ArrayList<Integer> newList, String prefName, Context context) {
        SharedPreferences prefs = getPrefs(context);
        StringBuilder sb = new StringBuilder();
        // Each id is followed by a comma, so [1, 2, 3] becomes "1,2,3,", and an empty list stores
        // an empty string.
        for (Integer i : newList) sb.append(i).append(",");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("filter_" + prefName, sb.toString());
        editor.apply();
    }

    public static ArrayList<Integer> loadFilter(String prefname, Context context) {
        SharedPreferences prefs = getPrefs(context);
        String prefVal = prefs.getString("filter_" + prefname, "");
        ArrayList<Integer> list = new ArrayList<>();
        // StringTokenizer skips empty tokens, so the trailing comma written by saveFilter adds no
        // element. A missing key gives an empty list, not null.
        StringTokenizer st = new StringTokenizer(prefVal, ",");
        while (st.hasMoreTokens()) {
            list.add(Integer.valueOf(st.nextToken()));
        }
        return list;
    }

    public static void setLastNotifId(int id, Context context) {
        getPrefs(context).edit().putInt("pref_last_notif_id", id).apply();
    }

    public static int getLastNotifId(Context context) {
        return getPrefs(context).getInt("pref_last_notif_id", 0);
    }

    public static void setRegToken(String token, Context context) {
        getPrefs(context).edit().putString("pref_reg_token", token).apply();
    }

    public static String getRegToken(Context context) {
        return getPrefs(context).getString("pref_reg_token", null);
    }

    public static void setRegPhone(String phone, Context context) {
        getPrefs(context).edit().putString("pref_reg_phone", phone).apply();
    }

    public static String getRegPhone(Context context) {
        return getPrefs(context).getString("pref_reg_phone", null);
    }

    public static void saveNewsState(int offset, int scrollPos, String pagingNext, Context context) {
        getPrefs(context).edit()
                .putInt("news_offset", offset)
                .putInt("news_pos", scrollPos)
                .putString("paging_next", pagingNext).apply();
    }

    /**
     * Returns the offset (Integer, default 0), the scroll position (Integer, default -1) and the
     * paging cursor (String, default null), in the same order as the arguments to saveNewsState.
     * Callers must cast each element.
     */
    public static Object[] getNewsState(Context context) {
        return new Object[]{getPrefs(context).getInt("news_offset", 0),
                getPrefs(context).getInt("news_pos", -1),
                getPrefs(context).getString("paging_next", null)};
    }

    public static void markRegStartTime(Context context) {
        // Records wall-clock milliseconds. getRegStartTime returns 0 if this was never called.
        getPrefs(context).edit().putLong("pref_reg_start_time", System.currentTimeMillis()).apply();
    }

    public static long getRegStartTime(Context context) {
        return getPrefs(context).getLong("pref_reg_start_time", 0L);
    }

    public static boolean isUnreadable(Context context) {
        return getPrefs(context).getBoolean("pref_unreadable", false);
    }

    public static void setUnreadable(boolean unreadable, Context context) {
        getPrefs(context).edit().putBoolean("pref_unreadable", unreadable).apply();
    }

    /**
     * Uses the context from FlipsApp.getAppContext() instead of taking a parameter, so it works
     * where no Context is at hand.
     */
    public static void setFirebaseToken(String token) {
        getPrefs(FlipsApp.getAppContext()).edit().putString("pref_firebase_token", token).apply();
    }

    public static String getFirebaseToken() {
        return getPrefs(FlipsApp.getAppContext()).getString("pref_firebase_token", null);
    }
}
