/*
 * Formats a duration as minutes and seconds; negative values show 0:00, and one hour shows as
 * 60:00.
 */
package com.ZALRERIA.DJdonal;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * 61000 ms gives "1:01".
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
