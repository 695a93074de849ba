/*
 * Holds a saved login session read from the private "flips_pref" shared preferences.
 * loadFromPrefs() fills each field from its "flips_" key, using null, 0 or false when a key is
 * missing. clear() resets the fields and removes the same keys. Only the phone is exposed through
 * a getter.
 */
package com.cydeno.flipsi.network.flipsnetwork;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionPrefs {
    private String sessionId;
    private String uid;
    private String login;
    private String phone;
    private String name;
    private String image;
    private long sessionDieTime;
    private boolean vip;
    private long sessionLifeTime;

    public String getPhone() {
        return phone;
    }

    /**
     * Returns true only when phone, login and name are all stored. A missing sessid, uid or image
     * does not make it false.
     */
    public boolean loadFromPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("flips_pref", Context.MODE_PRIVATE);
        uid = prefs.getString("flips_uid", null);
        login = prefs.getString("flips_login", null);
        phone = prefs.getString("flips_phone", null);
        sessionId = prefs.getString("flips_sessid", null);
        sessionDieTime = prefs.getLong("flips_sessdietime", 0);
        sessionLifeTime = prefs.getLong("flips_sesslifetime", 0);
        name = prefs.getString("flips_name", null);
        image = prefs.getString("flips_image", null);
        vip = prefs.getBoolean("flips_vip", false);
        return phone != null && login != null && name != null;
    }

    /**
     * commit() writes to disk before returning, and its result is ignored. After clear(),
     * loadFromPrefs() returns false until the keys are written again.
     */
    public void clear(Context context) {
        sessionId = null;
        uid = null;
        login = null;
        phone = null;
        name = null;
        image = null;
        vip = false;
        sessionDieTime = 0;
        sessionLifeTime = 0;
        SharedPreferences prefs = context.getSharedPreferences("flips_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
            editor.remove("flips_uid");
            editor.remove("flips_login");
            editor.remove("flips_phone");
            editor.remove("flips_sessid");
            editor.remove("flips_sessdietime");
            editor.remove("flips_sesslifetime");
            editor.remove("flips_name");
            editor.remove("flips_image");
            editor.remove("flips_vip");
            editor.commit();
    }
}
