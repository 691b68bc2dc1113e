package zalmeno.crypto.gui.enroll.renew;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;
import zalmeno.desktop.View;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An interrupted renewal finished by later starts (job J6), through the state steps of the renewal:
 * the first start stops after the certificates are issued (AI), the second resumes from AI and stops
 * before the renewal is finalised (AC), the third offers it from the signed-token file and finishes it.
 * The program is started again in the same JVM (the work folder is the state that carries over).
 */
class InterruptedRenewTest {

    private static final String RENEW = "cardManagementPanel_renew_button_R-00010000200001";

    @Test
    void finishesTheRenewalAfterFailuresAndRestarts() throws Exception {
        System.setProperty("renew.fail.installdscertificate", "true");
        Wizard w = Wizard.start();
        File token = new File(w.work, "signedTokens/R-0001");
        w.click(RENEW);
        w.click("cypherDisclaimerPanel_renew_button");
        pin(w);
        w.click("holderDataModificationPanel_next_button");
        w.click("billingInformationPanel_next_button");
        conditions(w);
        w.element("pdfViewer_file_0_page_0");
        w.click("pdfViewer_sign_button");
        failAndRestart(w, "AI", "renew.fail.installdscertificate");

        // AI: the card still holds its old DS certificate, so the renewal is listed as before
        System.setProperty("renew.fail.finalizarenew", "true");
        w.click(RENEW);
        w.click("cypherDisclaimerPanel_renew_button");
        pin(w);
        conditions(w);
        failAndRestart(w, "AC", "renew.fail.finalizarenew");
        assertTrue(token.isFile());

        // AC: only new certificates on the card; the renewal comes from the signed-token file
        w.click(RENEW);
        pin(w);
        w.element("renewSuccessOutcomePanel_close_button");
        assertEquals("CF", state(w));
        assertFalse(token.exists());
    }

    private static void pin(Wizard w) {
        w.type("pinCodeEntryPanel_pinInput", "11223344");
        w.click("pinCodeEntryPanel_next_button");
    }

    private static void conditions(Wizard w) {
        w.element("conditionsPanel_next_button"); // the boxes' listeners use it: tick them once it is drawn
        for (String type : new String[] { "1", "2", "3" }) {
            w.click("conditionsPanel_condition_checkbox_" + type + "_box");
        }
        w.click("conditionsPanel_next_button");
    }

    /**
     * Waits for the fail panel, checks the renewal's state, closes the program and starts it again
     * without the failure property.
     */
    private static void failAndRestart(Wizard w, String state, String failure) throws Exception {
        w.waitForText("renewFailOutcomePanel_fail_label", "Rinnovo non riuscito");
        assertEquals(state, state(w));
        System.clearProperty(failure);
        w.click("renewFailOutcomePanel_close_button");
        w.waitUntil(() -> View.getOpenViews().isEmpty());
        w.open();
    }

    private static String state(Wizard w) throws Exception {
        JsonObject root = JsonParser.parseString(Files.readString(new File(w.work, "cms.json").toPath())).getAsJsonObject();
        return root.getAsJsonObject("renew").getAsJsonObject("carte").getAsJsonArray("0000200001").get(0)
                .getAsJsonObject().get("statoRinnovo").getAsString();
    }
}
