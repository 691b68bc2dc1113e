// Stand-in for the signature library's NTP time: there is no network here, so it returns the machine's clock.
package it.actalis.ellips.capi.util;

/**
 * Current time.
 */
public final class NTPDateUtils {

    private NTPDateUtils() {
    }

    /** @return current time in epoch milliseconds (the local clock) */
    public static long getTimestamp() {
        return System.currentTimeMillis();
    }
}
