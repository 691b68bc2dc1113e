// Stand-in for the signature library's logger factory: wraps java.util.logging loggers.
package it.actalis.ellips.capi.logging;

import java.util.logging.Logger;

/**
 * Gives loggers by name.
 */
public final class EllipsLoggerFactory {

    private EllipsLoggerFactory() {
    }

    /**
     * @param name logger name
     * @return a logger writing to the java.util.logging logger of that name
     */
    public static EllipsLogger getLogger(String name) {
        return new EllipsLogger(Logger.getLogger(name));
    }
}
