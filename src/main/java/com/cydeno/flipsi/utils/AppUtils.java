/*
 * Collects static helpers for the app. They pick a likely user email from the device accounts,
 * read the version code, format byte sizes and second counts for display, and read a last known
 * location. Others check for an active network, build share and SMS intents that carry the store
 * link, and test whether the app is the default SMS handler. The methods share no state and can be
 * called in any order; each one that takes a Context reads system services or resources from it.
 */
package com.cydeno.flipsi.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Patterns;

import com.cydeno.flipsi.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class AppUtils {

    private static long lastTimestamp = 0;

    public static String getAccountEmail(Context context) {
        String possibleEmail = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        List<String> accountList = new ArrayList<>();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                accountList.add(account.name);
            }
        }
        // The set only drives the loop over distinct names; the counts still come from the full
        // list, so repeated accounts raise a name's score.
        Set<String> accountSet = new HashSet<>(accountList);
        int maxRepeatCount = 0;
        List<String> bestAccounts = new ArrayList<>();

        for (String s : accountSet) {
            int repeatCount = Collections.frequency(accountList, s);
            if (repeatCount > maxRepeatCount) {
                bestAccounts.clear();
                bestAccounts.add(s);
                maxRepeatCount = repeatCount;
            } else if(repeatCount == maxRepeatCount) {
                bestAccounts.add(s);
            }
        }
        if (bestAccounts.size() == 1) {
            possibleEmail = bestAccounts.get(0);
        } else if (bestAccounts.size() > 1) {
            //filter for "gmail"
            for (String s : bestAccounts) {
                if (s.contains("gmail")) {
                    possibleEmail = s;
                    break;
                }
            }
            if (possibleEmail == null) { //no gmail => get first
                possibleEmail = bestAccounts.get(0);
            }
        }

        return possibleEmail;
    }

    /**
     * Looks up this app's own package and returns its version code. A NameNotFoundException is
     * rethrown unchecked, so callers never receive a sentinel value.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Picks the largest 1024-based unit whose value stays under 1024 and prints it with at most
     * two fraction digits, using the default-locale DecimalFormat, grouping separators included.
     * Example: 1536 gives k = 1.5, so "1.5 KB". Negative sizes always fall into the byte branch,
     * and values of 1024 TB or more stay in TB.
     */
    public static String formatFileSize(long size) {
        String hrSize;
        DecimalFormat dec = new DecimalFormat();
        dec.setMaximumFractionDigits(2);
        try {
            double b = size;
            double k = size/1024.0;
            double m = ((size/1024.0)/1024.0);
            double g = (((size/1024.0)/1024.0)/1024.0);
            double t = ((((size/1024.0)/1024.0)/1024.0)/1024.0);

            if (b < 1024) {
                hrSize = dec.format(b).concat(" Byte(s)");
            } else if (k < 1024) {
                hrSize = dec.format(k).concat(" KB");
            } else if (m < 1024) {
                hrSize = dec.format(m).concat(" MB");
            } else if (g < 1024) {
                hrSize = dec.format(g).concat(" GB");
            } else {
                hrSize = dec.format(t).concat(" TB");
            }
        } catch (Exception e) {
            // Any formatting exception falls back to the raw byte count with no unit scaling.
            hrSize = String.valueOf(size).concat(" Byte(s)");
        }
        return hrSize;
    }

    /**
     * Uses h:mm:ss only when the input is more than 3600 seconds, and m:ss otherwise; %2d pads the
     * leading field to two characters with a space. Example: 3725 gives " 1:02:05" and 125 gives "
     * 2:05".
     */
    public static String formatDuration(long durationSeconds) {
        return (durationSeconds-3600)>0
                ? String.format("%2d:%02d:%02d", durationSeconds/3600, (durationSeconds%3600)/60, (durationSeconds%60))
                : String.format("%2d:%02d", (durationSeconds%3600)/60, (durationSeconds%60));
    }

    /**
     * Returns the cached fix of the best enabled provider for a fine-accuracy criteria and does
     * not request a new update. The result can therefore be stale, or null when no provider is
     * enabled or the provider has no fix yet.
     */
    public static Location getCurrentLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location result = null;
        if (locationManager != null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            String best = locationManager.getBestProvider(criteria, true);
            if (best != null) {
                result = locationManager.getLastKnownLocation(best);
            }
        }
        return result;
    }

    /**
     * Reports only that an active network exists. It does not check that the network is connected
     * or can reach the internet.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Create a sharing intent
     *
     * @param context The app context.
     * @return The intent that can be used to broadcast the sharing intent.
     */
    public static Intent createShareIntent(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        String appName = context.getResources().getString(R.string.app_name);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
        // The package name is appended to a store link and placed into the app_share_message
        // format string; createSmsIntent builds the same text.
        String downloadMessage = context.getString(R.string.app_share_message,
                "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        sendIntent.putExtra(Intent.EXTRA_TEXT, downloadMessage);
        // A null chooser title leaves the heading to the system.
        return Intent.createChooser(sendIntent, null);
    }

    public static Intent createSmsIntent(String number, Context context) {
        String action;
        String uriSchema;
        // KitKat and later use SENDTO with the "smsto" scheme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            action = Intent.ACTION_SENDTO;
            uriSchema = "smsto";
        } else {
            action = Intent.ACTION_VIEW;
            uriSchema = "sms";
        }
        Intent intent = new Intent(action, Uri.fromParts(uriSchema, number, null));
        String downloadMessage = context.getString(R.string.app_share_message,
                "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        // "sms_body" is the extra that SMS apps read for the prefilled message text; it is set for
        // both the SENDTO and the VIEW form.
        intent.putExtra("sms_body", downloadMessage);
        return intent;
    }

    /**
     * Checks if the app is set as the default SMS.
     *
     * @param context The context.
     * @return {@code true} if this app is the default SMS app for Android.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public static boolean isDefaultSmsApp(Context context) {
        // Telephony.Sms.getDefaultSmsPackage exists only from KitKat on, so older releases always
        // report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        String myPackage = context.getPackageName();
        return myPackage.equals(Telephony.Sms.getDefaultSmsPackage(context));
    }
}
