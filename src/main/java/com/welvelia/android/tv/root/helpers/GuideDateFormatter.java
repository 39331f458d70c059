/*
 * Turns a timestamp into an uppercase day label for the guide, using one of three format patterns
 * read from string resources: today, tomorrow, or any other day. One shared instance is created on
 * first request and keeps the patterns loaded from that first context.
 */
package com.welvelia.android.tv.root.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Time;

import com.welvelia.android.tv.root.R;

public class GuideDateFormatter {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(GuideDateFormatter.class);


    public static GuideDateFormatter instance;
    String todayLabel;
    String tomorrowLabel;
    String anydayLabel;

    /**
     * Creates the instance lazily without synchronization. Later calls ignore their context, so
     * the patterns are never reloaded.
     */
    public static GuideDateFormatter getInstance(Context context) {
        if (null == instance) {
            instance = new GuideDateFormatter(context);
        }
        return instance;
    }

    private GuideDateFormatter(final Context context) {
        Resources resources = context.getResources();
        todayLabel = resources.getString(R.string.tv_guide_dateformatter_today);
        tomorrowLabel = resources.getString(R.string.tv_guide_dateformatter_tomorrow);
        anydayLabel = resources.getString(R.string.tv_guide_dateformatter_anyday);
    }

    public final CharSequence formatDayLabel(long dateInMillis, long now) {
        Time time = new Time();
        time.set(now);
        int todayYearDay = time.yearDay;
        int todayYear = time.year;
        time.set(dateInMillis);

        String monthDayLabel;
        // Days are compared by day of year and year in the default time zone, so the first day of
        // a new year, seen from the last day of the previous one, gets the other-day pattern.
        if (time.yearDay == todayYearDay && time.year == todayYear) {
            monthDayLabel = todayLabel;
        } else if (time.yearDay == todayYearDay + 1 && time.year == todayYear) {
            monthDayLabel = tomorrowLabel;
        }
        else {
            // next day
            time.monthDay++;
            time.normalize(true);
            monthDayLabel = anydayLabel;
            //reset time
            time.set(dateInMillis);
        }
        // The chosen label is applied as a Time.format pattern and the result is uppercased with
        // the default locale.
        return time.format(monthDayLabel).toUpperCase();
    }
}
