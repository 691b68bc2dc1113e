package zalmeno.crypto.gui.utils;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.desktop.View;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Opening web pages and saving the program's log.
 */
public final class GUIUtils {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private GUIUtils() {
    }

    /**
     * Opens the page in the system browser; the address is logged either way.
     */
    public static void openUrl(String url) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            logger.info("No browser available, page not opened: {}", url);
            return;
        }
        try {
            logger.info("Opening in the browser: {}", url);
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Copies the program's log into the user's home folder and tells the user where.
     */
    public static void saveCryptLog(EllipsLogger logger, View view) throws IOException {
        saveLog(logger, view);
    }

    /**
     * Copies the program's log into the user's home folder and tells the user where.
     */
    public static void saveClearLog(EllipsLogger logger, View view) throws IOException {
        saveLog(logger, view);
    }

    private static void saveLog(EllipsLogger logger, View view) throws IOException {
        File log = new File(ClientProperties.getInstance().get(AppProperties.WORK_FOLDER), "enroll.log");
        File copy = new File(System.getProperty("user.home"),
                "enroll-log-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".log");
        Files.copy(log.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        logger.info("Log saved to {}", copy.getAbsolutePath());
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(() -> {
                JDialog dialog = new JOptionPane("Il log è stato salvato in:\n" + copy.getAbsolutePath(),
                        JOptionPane.INFORMATION_MESSAGE).createDialog("Security");
                dialog.setModal(false);
                // the notice goes with the window, so that closing it ends the program
                view.onClose(v -> dialog.dispose());
                dialog.setVisible(true);
            });
        }
    }
}
