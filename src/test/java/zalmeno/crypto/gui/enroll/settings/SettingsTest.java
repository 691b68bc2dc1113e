package zalmeno.crypto.gui.enroll.settings;

import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.TextInput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.LogManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings: a log level chosen and left with INDIETRO lasts across a restart, while the proxy is not
 * saved; a manual proxy and a log level saved with SALVA; the log saved to a file.
 */
class SettingsTest {

    @Test
    void logLevelLastsAndManualProxyIsSaved() throws Exception {
        Wizard w = Wizard.start();
        System.setProperty("user.home", w.work.getPath());
        File settings = new File(w.work, "enroll.properties");
        File log = new File(w.work, "enroll.log");

        // INDIETRO: the proxy is not saved, the log level chosen is
        w.click("enroll_optIcon");
        w.click("settingsPanel_manualConfigurationProxy_radioButton");
        w.type("settingsPanel_host_input", "ignored.example");
        w.click("settingsPanel_advancedCategory");
        w.click("settingsPanel_standardAdvanced_radioButton");
        w.element("settings_restart_app_div");
        w.click("settingsPanel_cancel_button");
        w.element("cardManagementPanel_mainContainer");
        assertEquals("INFO", load(settings).getProperty("log.level.enroll"));
        assertNull(load(settings).getProperty("proxy.generic.host"));

        // exit and start again (the handlers closed as at the end of a process): the panel shows the
        // level and the log gets no debug lines
        w.click("enrollMainContainer_menuBar_exit");
        w.waitUntil(() -> View.getOpenViews().isEmpty());
        LogManager.getLogManager().reset();
        long logged = log.length();
        w.open();
        w.click("enroll_optIcon");
        w.click("settingsPanel_advancedCategory");
        assertTrue(w.element("settingsPanel_standardAdvanced_radioButton").getInnerHTML().startsWith("\u25CF"));
        String restarted = Files.readString(log.toPath()).substring((int) logged);
        assertTrue(restarted.contains(" INFO "));
        assertFalse(restarted.contains(" FINE "), restarted);
        w.click("settingsPanel_cancel_button");
        DOMElement list = w.element("cardManagementPanel_mainContainer");

        // manual SOCKS5 proxy and debug log level, saved with SALVA; the log is saved to a file
        w.click("enroll_optIcon");
        w.click("settingsPanel_manualConfigurationProxy_radioButton");
        w.type("settingsPanel_host_input", "proxy.example");
        w.type("settingsPanel_port_input", "3128");
        w.click("settingsPanel_socks5Proxy_radioButton");
        w.click("settingsPanel_advancedCategory");
        w.click("settingsPanel_debugAdvanced_radioButton");
        w.click("settings_avanzate_download_log_button");
        w.waitUntil(() -> w.work.list((dir, name) -> name.startsWith("enroll-log-")).length == 1);
        w.click("settingsPanel_save_button");
        w.waitUntil(list::isDisplayed);

        // the file as a new start reads it
        Properties saved = load(settings);
        assertEquals("manual", saved.getProperty("proxy.generic.mode"));
        assertEquals("proxy.example", saved.getProperty("proxy.generic.host"));
        assertEquals("3128", saved.getProperty("proxy.generic.port"));
        assertEquals("socks5", saved.getProperty("proxy.generic.type"));
        assertEquals("DEBUG", saved.getProperty("log.level.enroll"));

        // the panel shows them again (checked radios start with a filled dot)
        w.click("enroll_optIcon");
        assertEquals("proxy.example", ((TextInput) w.element("settingsPanel_host_input")).getText());
        assertTrue(w.element("settingsPanel_socks5Proxy_radioButton").getInnerHTML().startsWith("\u25CF"));
        assertTrue(w.view().getElement("settingsPanel_debugAdvanced_radioButton").getInnerHTML().startsWith("\u25CF"));
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
