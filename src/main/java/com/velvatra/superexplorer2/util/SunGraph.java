/*
 * Decides from a fixed per-month table of start and end times whether the current local time falls
 * in that month's daylight window, and how long remains until the next boundary. Both public
 * methods read the month and time of day from a fresh Calendar and compare milliseconds since
 * midnight with the month's Daylight entry, whose times are converted once in its constructor.
 */
package com.velvatra.superexplorer2.util;

import java.util.Calendar;

public class SunGraph {

    /**
     * Indexed by Calendar.MONTH, so entry 0 is January and all 12 entries must be filled.
     */
    private static Daylight[] sDaylightTimes;

    static {
        sDaylightTimes = new Daylight[12];
        sDaylightTimes[0] = new Daylight(7, 18, 16, 52);
        sDaylightTimes[1] = new Daylight(6, 50, 17, 30);
        sDaylightTimes[2] = new Daylight(6, 50, 17, 30);

        sDaylightTimes[2] = new Daylight(6, 50, 18, 30);
        sDaylightTimes[3] = new Daylight(6, 16, 19, 35);
        sDaylightTimes[4] = new Daylight(5, 38, 20, 0);

        sDaylightTimes[5] = new Daylight(5, 24, 20, 29);
        sDaylightTimes[6] = new Daylight(5, 38, 20, 25);
        sDaylightTimes[7] = new Daylight(6, 6, 19, 53);

        sDaylightTimes[8] = new Daylight(6, 37, 19, 4);
        sDaylightTimes[9] = new Daylight(7, 7, 18, 15);
        sDaylightTimes[10] = new Daylight(7, 7, 17, 0);
        sDaylightTimes[11] = new Daylight(7, 12, 16, 30);
    }

    /**
     * Both bounds are inclusive: a time equal to startMillis or endMillis counts as daylight.
     */
    public static boolean isDaylight() {
        Calendar calendar = Calendar.getInstance();
        Daylight daylight = sDaylightTimes[calendar.get(Calendar.MONTH)];
        long timeNow = milisFromMidnight(calendar);
        if (timeNow < daylight.startMillis) {
            return false;
        } else if (timeNow > daylight.endMillis) {
            return false;
        }
        return true;
    }

    public static long getNextCycleMilis() {
        Calendar calendar = Calendar.getInstance();
        Daylight daylight = sDaylightTimes[calendar.get(Calendar.MONTH)];
        long timeNow = milisFromMidnight(calendar);
        if (timeNow < daylight.startMillis) {
            return daylight.startMillis - timeNow;
        } else if (timeNow < daylight.endMillis) {
            return daylight.endMillis - timeNow;
        } else {
            // After the window ends, the wait runs to the next day's start using this month's
            // table; e.g. at 22:00 with a 7:18 start that is 7:18 + 24:00 − 22:00 = 9 h 18 min.
            return daylight.startMillis + 86400000L - timeNow;
        }
    }

    /**
     * Seconds are the finest unit; milliseconds of the current second are dropped, so results can
     * be up to 999 ms off.
     */
    private static long milisFromMidnight(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600000L
                + calendar.get(Calendar.MINUTE) * 60000L
                + calendar.get(Calendar.SECOND) * 1000L;
    }

    static class Daylight {
        long startMillis;
        long endMillis;

        public Daylight(int startHour, int startMinute,
                        int endHour, int endMinute) {
            // Converts hour and minute to milliseconds since midnight; e.g. 7:18 becomes 7 ×
            // 3600000 + 18 × 60000 = 26280000.
            this.startMillis = startHour * 3600000L + startMinute * 60000L;
            this.endMillis = endHour * 3600000L + endMinute * 60000L;
        }
    }

}
