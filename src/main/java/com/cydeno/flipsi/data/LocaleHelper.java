/*
 * Applies an app language by replacing the default Locale and the Resources configuration. It can
 * optionally tell the server through FlipsApi, and applySavedLocale reapplies the language stored
 * in AppPrefs.
 */
package com.cydeno.flipsi.data;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;

import java.util.Locale;

public class LocaleHelper {

    /**
     * A null context or a null or empty code does nothing. The country is kept from the current
     * default, so for example "de" with a default of en_US gives de_US.
     */
    public static void setLocale(String languageCode, Context context, final boolean sendToServer) {
        if (context == null || languageCode == null || languageCode.isEmpty()) {
            return;
        }
        Locale locale = new Locale(languageCode, Locale.getDefault().getCountry());
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = context.getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        if (sendToServer) {
            FlipsApi flipsApi = FlipsApi.getInstance(context);
            // The server reply is ignored, so a failed upload leaves the local locale applied
            // anyway.
            flipsApi.setLanguage(languageCode, new FlipsApi.ResponseCallback() {
                @Override
                public void onResponse(String result) {
                }
            });
        }
    }

    /**
     * Returns true whenever a non-null language preference exists, and applies it without sending
     * it to the server. An empty stored value still returns true, but setLocale then changes
     * nothing.
     */
    public static boolean applySavedLocale(Context context) {
        boolean result = false;
        String preference = AppPrefs.getLanguage(context);
        if (preference != null) {
            setLocale(preference, context, false);
            result = true;
        }
        return result;
    }
}
