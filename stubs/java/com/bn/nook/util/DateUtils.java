/*
 * Stand-in for the platform's date helpers. All times are epoch milliseconds, in the local time zone.
 */
package com.bn.nook.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Today's local midnight. */
    public static long get12AMToday() {
        return startOfDay(Calendar.getInstance()).getTimeInMillis();
    }

    public static String getFormattedDateString(long ms, boolean yearAgo, boolean relativeDate,
            boolean includeTime) {
        return getFormattedDateString(Calendar.getInstance(), ms, yearAgo, relativeDate, includeTime);
    }

    /**
     * The date of ms seen from now. With relativeDate, "today" and "yesterday" stand for those days;
     * with yearAgo, a date more than a year back reads "over a year ago".
     */
    public static String getFormattedDateString(Calendar now, long ms, boolean yearAgo,
            boolean relativeDate, boolean includeTime) {
        if (yearAgo) {
            Calendar yearBack = (Calendar) now.clone();
            yearBack.add(Calendar.YEAR, -1);
            if (ms < yearBack.getTimeInMillis()) {
                return "over a year ago";
            }
        }
        if (relativeDate) {
            Calendar day = startOfDay(now);
            if (ms >= day.getTimeInMillis()) {
                day.add(Calendar.DAY_OF_MONTH, 1);
                if (ms < day.getTimeInMillis()) {
                    return "today";
                }
            } else {
                day.add(Calendar.DAY_OF_MONTH, -1);
                if (ms >= day.getTimeInMillis()) {
                    return "yesterday";
                }
            }
        }
        DateFormat format = includeTime
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                : DateFormat.getDateInstance(DateFormat.MEDIUM);
        return format.format(new Date(ms));
    }

    /** The whole days in a duration. */
    public static int getDayCount(long durationMs) {
        return (int) (durationMs / DAY_MS);
    }

    private static Calendar startOfDay(Calendar c) {
        Calendar day = (Calendar) c.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
