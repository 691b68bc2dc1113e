// Stand-in for the card library's application utilities: opens a file with the desktop's default program.
package it.arubapec.ca.utils;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Desktop utilities.
 */
public final class ApplicationUtils {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private ApplicationUtils() {
    }

    /** Opens the file in the default program, or logs when the desktop cannot. */
    public static void openFileWithDefProgram(String absolutePath) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(new File(absolutePath));
        } else {
            logger.info("No default program can be started here; file: {}", absolutePath);
        }
    }
}
