/*
 * Converts milliseconds to minute and second text, dropping the remainder, so 1999 ms shows
 * "0:01".
 */
package seven.turkish.music.sh;

import java.util.Locale;

/** Formats a playback time for the time labels. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Gives "m:ss" for a time in milliseconds, e.g. 65000 -> "1:05"; a negative time gives "0:00". */
    static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        int seconds = ms / 1000;
        // Minutes are not capped at 59, e.g. 3725000 ms gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
