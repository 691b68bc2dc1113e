package zalmeno.crypto.gui.enroll.settings;

import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.TextInput;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings: a manual proxy and a log level saved to the settings file; the log saved to a file;
 * INDIETRO leaves without saving the proxy.
 */
class SettingsTest {

    @Test
    void manualProxyAndLogLevelAreSaved() throws Exception {
        Wizard w = Wizard.start();
        System.setProperty("user.home", w.work.getPath());
        DOMElement list = w.element("cardManagementPanel_mainContainer");
        File settings = new File(w.work, "enroll.properties");

        // INDIETRO: nothing saved, back to the card list
        w.click("enroll_optIcon");
        w.click("settingsPanel_manualConfigurationProxy_radioButton");
        w.type("settingsPanel_host_input", "ignored.example");
        assertFalse(list.isDisplayed());
        w.click("settingsPanel_cancel_button");
        w.waitUntil(list::isDisplayed);
        assertFalse(settings.exists());

        // manual SOCKS5 proxy and INFO log level, saved with SALVA; the log is saved to a file
        w.click("enroll_optIcon");
        w.click("settingsPanel_manualConfigurationProxy_radioButton");
        w.type("settingsPanel_host_input", "proxy.example");
        w.type("settingsPanel_port_input", "3128");
        w.click("settingsPanel_socks5Proxy_radioButton");
        w.click("settingsPanel_advancedCategory");
        w.click("settingsPanel_standardAdvanced_radioButton");
        w.element("settings_restart_app_div");
        w.click("settings_avanzate_download_log_button");
        w.waitUntil(() -> w.work.list((dir, name) -> name.startsWith("enroll-log-")).length == 1);
        w.click("settingsPanel_save_button");
        w.waitUntil(list::isDisplayed);

        // the file as a new start reads it
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(settings)) {
            saved.load(in);
        }
        assertEquals("manual", saved.getProperty("proxy.generic.mode"));
        assertEquals("proxy.example", saved.getProperty("proxy.generic.host"));
        assertEquals("3128", saved.getProperty("proxy.generic.port"));
        assertEquals("socks5", saved.getProperty("proxy.generic.type"));
        assertEquals("INFO", saved.getProperty("log.level.enroll"));

        // the panel shows them again (checked radios start with a filled dot)
        w.click("enroll_optIcon");
        assertEquals("proxy.example", ((TextInput) w.element("settingsPanel_host_input")).getText());
        assertTrue(w.element("settingsPanel_socks5Proxy_radioButton").getInnerHTML().startsWith("\u25CF"));
        assertTrue(w.view().getElement("settingsPanel_standardAdvanced_radioButton").getInnerHTML().startsWith("\u25CF"));
    }
}
