/*
 * Small static helpers for the current time, millisecond-to-Date conversion and picking a
 * time-of-day greeting, all through the default Calendar.
 */
package com.privatro.android.util;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    public static long currentTimeSeconds() {
        // Integer division drops the leftover milliseconds, e.g. 1500 ms gives 1 second.
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    public static long currentTimeMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static Date toDate(long millis) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.getTime();
    }

    public static String formatGreeting(
            Date date,
            String morning,
            String afternoon,
            String evening,
            boolean appendComma) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The hour is read in the default time zone on a 0–23 clock.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Hours 0–11 pick morning, 12–16 afternoon and all others evening, so 16:59 is afternoon
        // and 17:00 is evening.
        String suffix = evening;

        if (hour >= 0 && hour < 12) {
            suffix = morning;
        } else if (hour >= 12 && hour < 17) {
            suffix = afternoon;
        }

        return (appendComma) ? suffix + "," : suffix + ".";
    }
}
