package com.telsafen.nehakakkar;

import java.util.Locale;

/**
 * Formats the player's times for the screens' time labels.
 */
public final class TimeFormat {

    /** Milliseconds as minutes and seconds, "m:ss" (minutes run past 59); 0 gives "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
