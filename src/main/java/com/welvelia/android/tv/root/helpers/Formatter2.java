/*
 * Turns raw price strings and durations in seconds into localized display text, using the app's
 * string and plural resources. formatPrice first tries to parse the price as a number and passes
 * it to formatEuroPrice; only text that fails to parse is checked against the zero spellings in
 * isFreePrice or shown as it is. formatDuration picks a single unit, while formatRemainingTime and
 * formatRemainingTimeLong both go through buildRemainingTime, which adds a prefix and up to two
 * units and differs only in which prefix string it uses.
 */
package com.welvelia.android.tv.root.helpers;

import android.content.Context;
import android.content.res.Resources;

import com.welvelia.android.tv.root.R;

import java.util.Locale;

public class Formatter2 {
    public static String formatPrice(Context context, String price) {
        String formatted;
        try {
            // Float.valueOf accepts only a dot as decimal separator, so "4.5" is parsed here while
            // "4,50" throws and takes the catch path below.
            Float myPrice = Float.valueOf(price);
            formatted = formatEuroPrice(context, myPrice);
        } catch (NumberFormatException nfe) {
            // Comma spellings such as "0,00" reach this check because they cannot be parsed; any
            // other unparseable text, for example "4,50", is put into euro_price unchanged.
            if (isFreePrice(price)) {
                formatted = context.getString(R.string.free_price);
            } else {
                formatted = context.getString(R.string.euro_price, price);
            }
        }
        return formatted;
    }

    private static boolean isFreePrice(String price) {
        return (price.equalsIgnoreCase("0.00")) || (price.equalsIgnoreCase("0.0"))
                || (price.equalsIgnoreCase("0,0")) || (price.equalsIgnoreCase("0,00"))
                || (price.equalsIgnoreCase("0"));
    }

    private static String formatEuroPrice(Context context, Float price) {
        String formatted;
        // Zero and negative prices are both shown as free, so "0.00" ends up free whether it is
        // parsed or matched by isFreePrice.
        if (price.floatValue() > 0) {
            // Locale.FRANCE gives a comma separator with two decimals, so 4.5f becomes "4,50".
            formatted = context.getString(R.string.euro_price, String.format(Locale.FRANCE, "%.2f", price));
        } else {
            formatted = context.getString(R.string.free_price);
        }
        return formatted;
    }

    public static String formatDuration(Context context, Integer duration) {
        String formatRemainingTime;
        Resources res = context.getResources();
        // The tests are strict, so exactly 86400 seconds falls to the hours branch as 24 hours and
        // exactly 3600 gives 60 minutes; 90000 gives 1 day with the remainder dropped, and under
        // 60 seconds gives 0 minutes.
        if (duration.intValue() > 86400) {
            int days = duration.intValue() / 86400;
            formatRemainingTime = res.getQuantityString(R.plurals.vod_fiche_remaining_time_days, days, new Object[]{Integer.valueOf(days)});
        } else if (duration.intValue() > 3600) {
            int hours = duration.intValue() / 3600;
            formatRemainingTime = res.getQuantityString(R.plurals.vod_fiche_remaining_time_hours, hours, new Object[]{Integer.valueOf(hours)});
        } else {
            int minutes = duration.intValue() / 60;
            formatRemainingTime = res.getQuantityString(R.plurals.vod_fiche_remaining_time_minutes, minutes, new Object[]{Integer.valueOf(minutes)});
        }
        return formatRemainingTime;
    }

    public static String formatRemainingTime(Context context, Integer remainingTime) {
        return buildRemainingTime(context, remainingTime, false);
    }

    public static String formatRemainingTimeLong(Context context, Integer remainingTime) {
        return buildRemainingTime(context, remainingTime, true);
    }

    /**
     * longManner only chooses between the long and the short prefix string; the units and
     * separator are the same for both.
     */
    private static String buildRemainingTime(Context context, Integer remainingTime, boolean longManner) {
        String remainingTimeText;
        Resources res = context.getResources();
        if (remainingTime.intValue() > 86400) {
            int days = remainingTime.intValue() / 86400;
            remainingTimeText = res.getString(longManner ? R.string.tvroot_remaining_time_start_long : R.string.tvroot_remaining_time_start) + res.getQuantityString(R.plurals.tvroot_remaining_time_days, days, new Object[]{Integer.valueOf(days)});
            // Only the hours left after whole days are added, and only when non-zero: 93600 gives
            // 1 day and 2 hours, 86460 gives just 1 day, and minutes are never shown in this
            // branch.
            int hours = (remainingTime.intValue() - days * 24 * 60 * 60) / 3600;
            if (hours > 0) {
                remainingTimeText = remainingTimeText + res.getString(R.string.tvroot_remaining_time_separator) + res.getQuantityString(R.plurals.tvroot_remaining_time_hours, hours, new Object[]{Integer.valueOf(hours)});
            }
        } else if (remainingTime.intValue() > 3600) {
            int hours = remainingTime.intValue() / 3600;
            remainingTimeText = res.getString(longManner ? R.string.tvroot_remaining_time_start_long : R.string.tvroot_remaining_time_start) + res.getQuantityString(R.plurals.tvroot_remaining_time_hours, hours, new Object[]{Integer.valueOf(hours)});
            // Same pattern one unit down: 5400 gives 1 hour and 30 minutes, while 7200 gives just
            // 2 hours.
            int minutes = (remainingTime.intValue() - hours * 60 * 60) / 60;
            if (minutes > 0) {
                remainingTimeText = remainingTimeText + res.getString(R.string.tvroot_remaining_time_separator) + res.getQuantityString(R.plurals.tvroot_remaining_time_minutes, minutes, new Object[]{Integer.valueOf(minutes)});
            }
        } else {
            int minutes = remainingTime.intValue() / 60;
            remainingTimeText = res.getString(longManner ? R.string.tvroot_remaining_time_start_long : R.string.tvroot_remaining_time_start) + res.getQuantityString(R.plurals.tvroot_remaining_time_minutes, minutes, new Object[]{Integer.valueOf(minutes)});
        }
        return remainingTimeText;
    }
}
