package zalmeno.crypto.gui.utils;

import java.util.TimeZone;

/**
 * Time zone of the dates exchanged with the services.
 */
public final class TimezoneUtils {

    private TimezoneUtils() {
    }

    /**
     * @return the Italian time zone
     */
    public static TimeZone getTimezone() {
        return TimeZone.getTimeZone("Europe/Rome");
    }
}
