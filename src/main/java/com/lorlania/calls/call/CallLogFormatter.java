/*
 * Pure formatting for the call log: durations, clock times and the day bucket a call falls in,
 * measured from a given local midnight so callers decide the time zone.
 */
package com.lorlania.calls.call;

import java.util.Locale;

/** Text helpers shared by the call-log screen, the main screen and the in-call timer. */
public final class CallLogFormatter {

    private CallLogFormatter() {
        // Utility class; not instantiable.
    }

    /** m:ss below an hour (65 gives 1:05), h:mm:ss from an hour on. */
    public static String formatDuration(int seconds) {
        int s = Math.max(0, seconds);
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int sec = s % 60;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%d:%02d", m, sec);
    }

    /** 24-hour HH:mm. */
    public static String formatClock(int hour, int minute) {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /** 0 for today (from startOfToday on), 1 for yesterday, 2 the day before, and so on. */
    public static int dayBucket(long time, long startOfToday, long dayLength) {
        if (time >= startOfToday) return 0;
        return (int) (1 + (startOfToday - time - 1) / dayLength);
    }
}
