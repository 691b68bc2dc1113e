/*
 * Renews card 0000200002 through renewal R-0002 up to the PIN, after which the OTP panel reports
 * the e-mail as already in use and offers keep or modify. Choosing modify and pressing next with
 * no new address shows the same-contact message; a different address then gets a code, which the
 * test reads from otp.txt through Wizard.code and enters. The holder form must then hold the new
 * address, and after going on, cms.json must store it as the e-mail of the holder of that card's
 * first renewal.
 */
package zalmeno.crypto.gui.enroll.renew;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;
import zalmeno.desktop.dom.TextInput;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The renewal of a card whose holder shares the e-mail with another holder (job J4, duplicate contact
 * found by the session check): the user changes the contact, confirms it by OTP and goes on.
 */
class DuplicateContactTest {

    @Test
    void changesTheSharedEmailAndConfirmsIt() throws Exception {
        Wizard w = Wizard.start();
        w.click("cardManagementPanel_renew_button_R-00020000200002");
        w.click("cypherDisclaimerPanel_renew_button");
        w.type("pinCodeEntryPanel_pinInput", "22334455");
        w.click("pinCodeEntryPanel_next_button");

        w.waitForText("otpRenewPanel_title", "E-mail già in uso");
        assertTrue(w.element("otpRenewPanel_keep_button").isDisplayed());
        w.click("otpRenewPanel_modify_button");
        w.click("otpRenewPanel_next_button");
        w.waitForText("otpRenewPanel_sameContactLabel", "Inserisci un indirizzo e-mail diverso da quello attuale.");
        w.type("otpRenewPanel_contactInput", "sara.colombo@example.it");
        w.click("otpRenewPanel_next_button");

        w.waitForText("otpValidatePanel_infoContact", "sara.colombo@example.it");
        // code returns the last line for that address in otp.txt, or null if none was sent.
        w.type("otpValidatePanel_otpInput", w.code("sara.colombo@example.it"));
        w.click("otpValidatePanel_next_button");

        assertEquals("sara.colombo@example.it", ((TextInput) w.element("holderDataModificationPanel_emailInput")).getText());
        w.click("holderDataModificationPanel_next_button");
        // Waiting for the conditions panel makes sure the holder step finished before cms.json is
        // read.
        w.element("conditionsPanel_condition_checkbox_1");
        assertEquals("sara.colombo@example.it", JsonParser.parseString(Files.readString(new File(w.work, "cms.json").toPath()))
                .getAsJsonObject().getAsJsonObject("renew").getAsJsonObject("carte").getAsJsonArray("0000200002").get(0)
                .getAsJsonObject().getAsJsonObject("titolare").get("email").getAsString());
    }
}
