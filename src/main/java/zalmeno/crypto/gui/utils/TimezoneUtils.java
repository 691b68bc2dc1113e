package zalmeno.crypto.gui.utils;

import java.util.TimeZone;

/**
 * Time zone of the dates exchanged with the services.
 */
public final class TimezoneUtils {

    private TimezoneUtils() {
    }

    /**
     * @return the machine's time zone, the one in which certificate dates are shown (and parsed back)
     */
    public static TimeZone getTimezone() {
        return TimeZone.getDefault();
    }
}
