package zalmeno.crypto.gui;

import zalmeno.crypto.gui.enroll.ArubaEnrollController;
import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.arubasign.ArubaEnrollControllerAS;
import zalmeno.crypto.gui.enroll.cnsadmkey.panels.CardManagementCnsPanel;
import zalmeno.crypto.gui.enroll.data.CardsInfoLoader;
import zalmeno.crypto.gui.enroll.data.ProvinceDataLoader;
import zalmeno.crypto.gui.enroll.panels.CardManagementPanel;
import zalmeno.crypto.gui.enroll.properties.EnrollProperties;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.NetworkProperties;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.Region;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.swt.SWTView;

import it.actalis.ellips.capi.logging.LoggerLevel;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Starts the program: the card list in its own window. Arguments: an arubaenroll:// link (the
 * activation from a link) and/or the word "cns" (the CNS renewal card list). With the setting
 * enroll.isStandalone=false the window uses the controller of the embedding signing program.
 */
public class EnrollMain {

    private static final String TITLE = "Security";
    private static final String CONTAINER = "enrollMainContainer";
    private static final String PAGE = "/zalmeno/crypto/gui/enroll/panels/Enroll.html";
    private static final String SCRIPT = "/zalmeno/crypto/gui/enroll/panels/Enroll.js";

    /** The program's logger, kept so that its level stays set. */
    private static final Logger CAPI_LOGGER = Logger.getLogger(Constants.CAPI_LOGGER_NAME);

    public static void main(String[] args) throws Exception {
        ClientProperties properties = ClientProperties.getInstance();
        configureLogging(properties);

        for (String arg : args) {
            if (arg.startsWith("arubaenroll://")) {
                // for this run only: a system property overrides the settings file and is never saved
                System.setProperty(EnrollProperties.URL_SCHEMA.getValue(), arg);
            }
        }
        boolean cns = List.of(args).contains("cns");
        boolean standalone = !"false".equals(properties.get(EnrollProperties.IS_STANDALONE, "true"));

        CardsInfoLoader.load();
        ProvinceDataLoader.load();

        SWTView.startUIThread(() -> {
            CGTraversablePanelController controller = standalone
                    ? new ArubaEnrollController(CONTAINER, null, TITLE, PAGE, List.of(SCRIPT))
                    : new ArubaEnrollControllerAS(CONTAINER, null, TITLE, PAGE);
            controller.setContent(cns ? new CardManagementCnsPanel(null, controller)
                    : new CardManagementPanel(null, controller));

            View view = new ViewBuilder(controller).setDecorated(false).setResizable(false)
                    .setImage(ImageHandler.retrieveByteArrayImage("icon.png"))
                    .setDragArea(new Region(80, 0, 530, 40)).setViewArea(new Region(0, 0, 0, 0)).build();
            if (!standalone) {
                // the embedded controller's exit runs the onClose tasks but does not close the window
                controller.addOnClose(view::close);
            }
            view.show();
        });
    }

    /**
     * Root logger: console and work-folder/enroll.log (appended), one line per record. The program's
     * logger takes the level of the setting NetworkProperties.LOG_LEVEL_ENROLL; the others log from
     * INFO up (their debug records are the toolkit's).
     */
    private static void configureLogging(ClientProperties properties) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %3$s - %5$s%6$s%n");
        String name = properties.get(NetworkProperties.LOG_LEVEL_ENROLL, LoggerLevel.DEBUG.name());
        Level level = LoggerLevel.NONE.name().equals(name) ? Level.OFF
                : LoggerLevel.INFO.name().equals(name) ? Level.INFO : Level.FINE;

        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        Handler console = new ConsoleHandler();
        Handler file = new FileHandler(new File(properties.get(AppProperties.WORK_FOLDER), "enroll.log").getPath(), true);
        for (Handler handler : new Handler[] { console, file }) {
            handler.setFormatter(new SimpleFormatter());
            handler.setLevel(level);
            root.addHandler(handler);
        }
        root.setLevel(level == Level.FINE ? Level.INFO : level);
        CAPI_LOGGER.setLevel(level);
    }
}
