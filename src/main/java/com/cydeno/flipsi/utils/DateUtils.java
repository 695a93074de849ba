/*
 * Date and Calendar formatting helpers reached through a lazily created singleton, although no
 * instance method keeps state. formatDate and formatRelativeDate pick a pattern with or without
 * the year through isThisYear and format it with formatDateWithPattern, in the locale of the
 * context's configuration. Times follow the device's 12 or 24 hour setting, and all day and year
 * comparisons use the default time zone.
 */
package com.cydeno.flipsi.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts for the lists and screens, in the user's locale and time format.
 */
public class DateUtils {

    private static DateUtils instance;

    /**
     * The method is synchronized so two threads cannot each create an instance on first use.
     */
    public static synchronized DateUtils getInstance() {
        if (instance == null) {
            instance = new DateUtils();
        }
        return instance;
    }

    /**
     * The local midnight that starts the day of a time in seconds, in milliseconds. Times of the
     * same day give the same value.
     */
    public static long startOfDay(long seconds) {
        // Calendar.getInstance uses the default time zone, so the result is the device's local
        // midnight and moves when the zone changes.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The time of day, e.g. "14:05" or "2:05 PM" as the device is set.
     */
    public String formatTime(Date date, Context context) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * The day, e.g. "31 January", with the year when it is not the current year.
     */
    public String formatDate(Date date, Context context) {
        return formatDateWithPattern(date, isThisYear(date) ? "d MMMM" : "d MMMM yyyy", context);
    }

    public String formatDateWithPattern(Date date, String pattern, Context context) {
        // A new SimpleDateFormat is made on each call, so calls from several threads never share a
        // formatter.
        return new SimpleDateFormat(pattern, currentLocale(context)).format(date);
    }

    /**
     * Today's dates show the time only and yesterday's the word "yesterday"; older ones show the
     * day (short month names when shortMonth is set) and the year when it is not the current
     * year. withTime adds the time to the dates of earlier days.
     */
    public String formatRelativeDate(Date date, boolean shortMonth, boolean withTime, Context context) {
        String time = formatTime(date, context);
        // Today is checked first, so a date of today never reaches the check for yesterday.
        if (android.text.format.DateUtils.isToday(date.getTime())) {
            return time;
        }
        String day;
        // Adding one day and testing for today picks out yesterday. getRelativeTimeSpanString with
        // day resolution then gives the localized word.
        if (android.text.format.DateUtils.isToday(date.getTime() + android.text.format.DateUtils.DAY_IN_MILLIS)) {
            day = android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                    android.text.format.DateUtils.DAY_IN_MILLIS).toString();
        } else {
            String month = shortMonth ? "MMM" : "MMMM";
            // E.g. shortMonth with a date from another year gives the pattern "d MMM yyyy".
            day = formatDateWithPattern(date, isThisYear(date) ? "d " + month : "d " + month + " yyyy", context);
        }
        // Only dates before today reach this line, because today's dates return early with the
        // time alone.
        return withTime ? day + ", " + time : day;
    }

    private static boolean isThisYear(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // Only the calendar year is compared, so a date a few days back across New Year counts as
        // another year and shows its year.
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
    }

    private static Locale currentLocale(Context context) {
        // The configuration's locale, so month names follow the language the app is set to.
        return context.getResources().getConfiguration().locale;
    }
}
