/*
 * Converts milliseconds to m:ss, or h:mm:ss from one hour, truncating partial seconds and treating
 * negatives as zero; 3725999 gives 1:02:05 and 65000 gives 1:05.
 */
package net.mivorio.dev260045.app406940;

import java.util.Locale;

/**
 * Formats a playback position or duration given in milliseconds as m:ss, or h:mm:ss from an hour.
 */
public final class TimeFormatter
{
    private TimeFormatter() {
    }

    public static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
