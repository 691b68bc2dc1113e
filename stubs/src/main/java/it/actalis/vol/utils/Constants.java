// Stand-in for the signature library's constants: logger name, default time zone, digest name.
package it.actalis.vol.utils;

import java.util.TimeZone;

/**
 * Constants shared by the card and crypto layer.
 */
public final class Constants {

    /** Name of the logger used by the card layer and the wizard. */
    public static final String CAPI_LOGGER_NAME = "capi";

    /** Time zone used to format signing times. */
    public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("Europe/Rome");

    /** JDK name of the SHA-1 digest. */
    public static final String SHA1 = "SHA-1";

    private Constants() {
    }
}
