/*
 * Formats dates and times as French-locale labels built from string resources. Parsed date strings
 * and millisecond timestamps both go through formatRelativeDate, which names today, yesterday or
 * tomorrow or else applies a short date pattern, then capitalises the first letter. The guide
 * helpers choose between fixed labels from an integer flag, and formatHourMinute renders a time in
 * the Europe/Paris zone.
 */
package com.welvelia.android.tv.root.helpers;

import android.content.Context;
import android.text.format.Time;

import com.welvelia.android.tv.root.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper for various date/time format
 */
public class TimeFormatter {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(TimeFormatter.class);


    /**
     * Format a date represented by a string
     */
    public static String formatDateString(Context context, String dateString) {
        // Returns null when the string does not match the resource date pattern, because the
        // ParseException is caught and this initial null is kept.
        String utilsDate = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString
                    (R.string.tv_time_utils_wsae_date_format), Locale.FRANCE);
            Date date = dateFormat.parse(dateString);
            utilsDate = formatRelativeDate(context, date);
        }
        catch (ParseException e) {
            // just ignore
        }
        return utilsDate;
    }

    /**
     * Format a reference date represented by a timestamp in ms
     */
    public static String formatDateMillis(Context context, long timestamp) {
        return formatRelativeDate(context, new Date(timestamp));
    }

    /**
     * Helper that formats a date relative to current day.
     * Formatted date starts with an uppercase letter.
     */
    public static String formatRelativeDate(Context context, Date date) {

        // Format date relative to today (label version)
        String relativeDate;
        if (com.welvelia.android.tv.model.common.util.DateUtils.isToday(date)) {
            relativeDate = context.getString(R.string.tv_time_utils_today_short);
        }
        else if (com.welvelia.android.tv.model.common.util.DateUtils.isYesterday(date)) {
            relativeDate = context.getString(R.string.tv_time_utils_yesterday_short);
        }
        else if (com.welvelia.android.tv.model.common.util.DateUtils.isTomorrow(date)) {
            relativeDate = context.getString(R.string.tv_time_utils_tomorrow_short);
        }
        else {
            SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.tv_time_utils_date_format_short), Locale.FRANCE);
            relativeDate = dateFormat.format(date);
        }

        // First letter is always uppercase
        if (relativeDate.length() > 1) {
            // Only the first character is uppercased, for example abc becomes Abc. A one-character
            // label is uppercased whole, and an empty label would throw
            // StringIndexOutOfBoundsException at charAt(0).
            final String firstCharUpper = Character.toString(relativeDate.charAt(0)).toUpperCase();
            relativeDate = firstCharUpper + relativeDate.substring(1);
        }
        else {
            relativeDate = Character.toString(relativeDate.charAt(0)).toUpperCase();
        }

        return relativeDate;
    }

    public static String formatGuideTime(Context context, int time, long now) {
        String label;
        switch (time){
            // Only a time of 0 selects the now label. Any other value formats now, not time, with
            // the resource time pattern and inserts it into the other-at-time label.
            case 0 : label = context.getString(R.string.tv_guide_time_label_now)
                    ; break;
            default: label = context.getString(R.string.tv_guide_time_label_other_at_time, new
                    SimpleDateFormat(context.getString(R.string.tv_time_utils_time_format),
                        Locale.FRANCE).format(new Date(now)));
        }
        return label;
    }

    public static String formatTonight(Context context, int tonight) {
        String label;
        // 0 selects the tonight label and any other value selects the other-tonight label.
        switch (tonight){
            case 0 : label = context.getString(R.string.tv_guide_time_label_tonight)
                ; break;
            default: label = context.getString(R.string.tv_guide_time_label_other_tonight);
        }
        return label;
    }

    public static String formatHourMinute(Long value) {
        // The zone is fixed to Europe/Paris whatever the device setting, so 0 ms formats as 01:00.
        // The Long is unboxed when passed to set, so a null value throws NullPointerException.
        Time time = new Time("Europe/Paris");
        time.set(value);
        return time.format("%H:%M");
    }
}
