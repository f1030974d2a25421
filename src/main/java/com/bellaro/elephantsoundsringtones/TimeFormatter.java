/*
 * Formats milliseconds as m:ss; partial seconds are dropped, so 1999 gives "0:01", and minutes
 * never roll over into hours.
 */
package com.bellaro.elephantsoundsringtones;

import java.util.Locale;

public final class TimeFormatter {
    /**
     * Milliseconds as minutes and two-digit seconds, for example 75000 gives "1:15" and 0 gives
     * "0:00".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
