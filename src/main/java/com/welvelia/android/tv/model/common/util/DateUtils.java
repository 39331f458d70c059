package com.welvelia.android.tv.model.common.util;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The broadcast-day helpers treat 05:00 local time as the start of a day.
 */
public class DateUtils {

    private static final Logger LOG = LoggerFactory.getLogger(DateUtils.class);

    /**
     * Returns the given hours and minutes on the day of (now - 5 hours)
     * @param hours the hour time of day
     * @param minutes the number of minutes past the hour
     * @return the time offset from the epoch
     */
    public static final long atTime(long now, int hours, int minutes) {

        // now is moved back 5 hours (18 000 000 ms) before its date is taken, so times before
        // 05:00 count toward the previous day. At 03:00, atTime(now, 5, 0) gives 05:00 of the
        // previous calendar day; at 06:00 it gives 05:00 of the same day.
        Time now_t = new Time();
        now_t.set(now - (1000 * 5 * 60 * 60));    // 5 hours earlier

        // Seconds are reset to 0. The date fields come from the shifted time, and the hour and
        // minute come from the arguments.
        now_t.set(0, minutes, hours, now_t.monthDay, now_t.month, now_t.year);

        // Time will make the sync correctly
        return now_t.toMillis(false);
    }

    /**
     * Returns the next occurrence of the time of day of the given reference time
     * @param now the time to return the result in relation to
     * @param nowPlusOneDay the time now + one day
     * @param nowInSeconds the time giving the hour and minutes of day
     * @return the next occurrence of the time of day as time offset from the epoch
     */
    public static final long nextOccurrence(long now, long nowPlusOneDay, long nowInSeconds) {
        // Same as nextOccurrenceAligned, without rounding the minute.
        return nextOccurrenceAligned(now, nowPlusOneDay, nowInSeconds, false);
    }

    /**
     * Returns the next occurrence of the given time of day
     *
     * @param now           the time to return the result in relation to
     * @param nowPlusOneDay the time now + one day
     * @return the next day's occurrence of the given time of day as time offset from the epoch
     */

    public static final long nextOccurrenceAligned(long now, long nowPlusOneDay, long nowInSeconds, boolean align) {


        // Only the local hour and minute of nowInSeconds are used. The value is read as
        // milliseconds, and its date is ignored.
        Time nowInSeconds_t = new Time();
        nowInSeconds_t.set(nowInSeconds);

        int hours = nowInSeconds_t.hour;
        int minutes = nowInSeconds_t.minute;

        if (align) {
            // Rounds down to a multiple of five: 17 becomes 15.
            minutes = minutes / 5 * 5;
        }

        Time now_t = new Time();
        now_t.set(now);

        now_t.set(0, minutes, hours, now_t.monthDay, now_t.month, now_t.year);

        // A target equal to now counts as not yet passed and is returned as is.
        if (now_t.toMillis(false) >= now) {
            return now_t.toMillis(false);
        }

        // The target has already passed today. It is moved by a fixed 86 400 000 ms and used only
        // if it does not go past nowPlusOneDay.
        if ((now_t.toMillis(false) + 1000 * 60 * 60 * 24) <= nowPlusOneDay) {
            return now_t.toMillis(false) + 1000 * 60 * 60 * 24;
        }
        // When the next-day occurrence lies beyond nowPlusOneDay, now itself is returned.
        return now;
    }

    /**
     * Returns 05:00 local time of the day of (now - 5 hours)
     *
     * @return 5am of the broadcast day
     */
    public static long atFiveAm(long now) {
        return atTime(now, 5, 0);
    }

    /**
     * Returns 5am today
     * @return today at 5am
     */
    public static long fiveAmToday() {
        // At 02:00 this gives 05:00 of the previous calendar day.
        return atTime(now(), 5, 0);
    }

    /**
     * Return now
     * @return now as a time offset from the epoch
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Return the start of the current hour
     * @return the current hour with minutes and seconds set to zero
     */
    public static long startOfToday() {

        Time now_t = new Time();
        now_t.set(now());

        // Minutes and seconds become 0 but the hour is kept: at 14:37 the result is 14:00 on the
        // current local date.
        now_t.set(0, 0, now_t.hour, now_t.monthDay, now_t.month, now_t.year);

        return now_t.toMillis(false);
    }



    /**
     * Formats a duration in seconds as a friendly display string
     * @param duration the duration to display
     * @return the displayable duration
     */
    public static String formatDuration(long duration) {

        // duration is in seconds, and leftover seconds are dropped. For example, 3725 gives hours
        // 1 and minutes 2, shown as "1 h 02 minutes".
        int hours          = (int) (duration / 3600);

        // Minutes
        int minutes_total  = (int) (duration - (hours * 3600L));
        int minutes        = minutes_total / 60;

        String strDuration = "";

        // Exact hours show no minutes part, so 3600 gives "1 h " with its trailing space. Anything
        // under 60 gives "0 minute".
        if (hours > 0) {
            strDuration += Integer.toString(hours) + " h ";
        }
        if (minutes > 0) {

            // Minutes are padded to two digits only after an hour part.
            if ((minutes < 10) && (hours > 0)) {
                strDuration += "0";
            }

            strDuration += Integer.toString(minutes) + ((minutes > 1)? " minutes" : " minute");
        }
        else if (hours == 0) {
            strDuration += "0 minute";
        }

        return strDuration;
    }

    /**
     * Returns true if the given time is in the future
     */
    public static boolean isInFuture(long time) {
        return time > now();
    }

    /**
     * Returns today at 21:00
     */
    public static long ninePmToday() {
        Calendar calendar = Calendar.getInstance();
        // Uses today's date in the default time zone. After 21:00 the result is still today's
        // 21:00, which is then in the past.
        calendar.set(Calendar.HOUR_OF_DAY, 21);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    public static long twoAmTomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 2);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // The day is added after the hour is set, so the result is always 02:00 of the next
        // calendar day, even just after midnight.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    public static boolean isBroadcastDay(long start, long end) {
        // Both bounds must match to the millisecond: start equal to the current broadcast day's
        // 05:00, and end exactly 24 h later.
        return (start == DateUtils.fiveAmToday())
                && (end == start + ((long) 24 * 3600 * 1000));
    }

    public static boolean isNextBroadcastDay(long start, long end) {
        // Same check, shifted by 24 h to the following broadcast day.
        return (start == DateUtils.fiveAmToday() + (long) 24 * 3600 * 1000)
                && (end == start + ((long) 24 * 3600 * 1000));
    }

    public static boolean isBeforeBroadcastDay() {
        Calendar cal = Calendar.getInstance();
        // Uses the default time zone. The result is true from 00:00 to 04:59, while the current
        // broadcast day began on the previous calendar day.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        return ((hour < 5) || ((hour == 5) && (minute < 0)));
    }

    public static String formatTime(long value){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(value);
        // A new SimpleDateFormat is created per call, as instances are not thread-safe; output
        // uses the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(calendar.getTime());
    }

    public static String formatDayTime(long value){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(value);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM HH:mm");
        return simpleDateFormat.format(calendar.getTime());
    }

    public static String formatDayMonthTime(long value){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(value);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM HH:mm");
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Formats the absolute value of the clock using the format: h:mm:ss or mm:ss
     * @param time for formatting
     * @return formatted string
     */
    public static String formatClock(long time) {
        return formatClockOptionalSign(time, false);
    }

    /**
     * Formats the clock using the format: [(-|+)]h:mm:ss or [(-|+)]mm:ss
     * @param time for formatting
     * @param positiveSign add a '+' when the time is positive or zero, a '-' otherwise
     * @return formatted string
     */
    public static String formatClockOptionalSign(long time, boolean positiveSign) {
        StringBuilder stringBuilder = new StringBuilder();
        Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());

        String plusMinusSign = "";
        if (positiveSign) {
            if (time >= 0) {
                plusMinusSign = "+";
            }
            else {
                plusMinusSign = "-";
            }
        }

        time = Math.abs(time); // abs() ensures no "--" with Java format
        // Milliseconds are truncated to whole seconds: 3 725 999 gives "1:02:05". Below one hour
        // the hour is omitted, so 65 000 gives "01:05", or "+01:05" with positiveSign.
        time = time / 1000;
        long second = time % 60;
        long minute = time / 60 % 60;
        long hour = time / 3600;

        stringBuilder.setLength(0);
        return hour > 0 ? formatter.format("%s%d:%02d:%02d", plusMinusSign, hour, minute, second).toString()
                : formatter.format("%s%02d:%02d", plusMinusSign, minute, second).toString();
    }

    /**
     * Return true if between is inside [start, end)
     */
    public static final boolean isWithin(long start, long end, long between) {
        return (start <= between) && (between < end);
    }

    public static boolean isToday(Date date) {
        // Days are compared in the default time zone. Locale.FRANCE affects week fields only, not
        // the year and day-of-year compared here.
        Calendar cToday = Calendar.getInstance(Locale.FRANCE);
        Calendar cDate = Calendar.getInstance(Locale.FRANCE);
        cDate.setTime(date);
        return cDate.get(Calendar.YEAR) == cToday.get(Calendar.YEAR)
                && cDate.get(Calendar.DAY_OF_YEAR) == cToday.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isYesterday(Date date) {
        Calendar cYesterday = Calendar.getInstance(Locale.FRANCE);
        // The year is compared too, so the last day of a year is still matched as yesterday from
        // the first day of the next.
        cYesterday.add(Calendar.DATE, -1);
        Calendar cDate = Calendar.getInstance(Locale.FRANCE);
        cDate.setTime(date);
        return cDate.get(Calendar.YEAR) == cYesterday.get(Calendar.YEAR)
                && cDate.get(Calendar.DAY_OF_YEAR) == cYesterday.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isTomorrow(Date date) {
        Calendar cTomorrow = Calendar.getInstance(Locale.FRANCE);
        cTomorrow.add(Calendar.DATE, 1);
        Calendar cDate = Calendar.getInstance(Locale.FRANCE);
        cDate.setTime(date);
        return cDate.get(Calendar.YEAR) == cTomorrow.get(Calendar.YEAR)
                && cDate.get(Calendar.DAY_OF_YEAR) == cTomorrow.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns -1 for yesterday, 0 for today, 1 for tomorrow, and 2 for any other day, earlier or
     * later.
     */
    public static int relativeDayIndex(long date) {
        Calendar cDate = Calendar.getInstance(Locale.FRANCE);
        cDate.setTimeInMillis(date);
        Calendar cYesterday = Calendar.getInstance(Locale.FRANCE);
        cYesterday.add(Calendar.DATE, -1);
        if (cDate.get(Calendar.DAY_OF_YEAR) == cYesterday.get(Calendar.DAY_OF_YEAR) &&
                cDate.get(Calendar.YEAR) == cYesterday.get(Calendar.YEAR)) {
            return -1;
        }
        Calendar cToday = Calendar.getInstance(Locale.FRANCE);
        // Subtracting and then adding a day leaves today's date.
        cToday.add(Calendar.DATE, -1);
        cToday.add(Calendar.DATE, 1);
        if (cDate.get(Calendar.DAY_OF_YEAR) == cToday.get(Calendar.DAY_OF_YEAR) &&
                cDate.get(Calendar.YEAR) == cToday.get(Calendar.YEAR)) {
            return 0;
        }
        Calendar cTomorrow = Calendar.getInstance(Locale.FRANCE);
        cTomorrow.add(Calendar.DATE, -1);
        cTomorrow.add(Calendar.DATE, 1);
        cTomorrow.add(Calendar.DATE, 1);
        if (cDate.get(Calendar.DAY_OF_YEAR) == cTomorrow.get(Calendar.DAY_OF_YEAR) &&
                cDate.get(Calendar.YEAR) == cTomorrow.get(Calendar.YEAR)) {
            return 1;
        }
        return 2;
    }

    public static long parseDateTime(String date){
        // A string that does not match "yyyy-MM-dd HH:mm:ss" gives 0, the epoch, rather than an
        // error. The text is read in the default time zone.
        long time = 0;
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
            Date dateTemp = df.parse(date);
            time = dateTemp.getTime();
        } catch (ParseException ignore) {}
        return time;
    }
}
