/*
 * Drives whole renewals through the GUI, then checks the outcome in the work folder's card files,
 * service records and log. One prepared work folder serves the class. Each test opens the program
 * on it, and the AfterEach hook closes every window before the next test opens it again. Tests
 * that need a given service state edit cms.json before opening or between steps. The helpers read
 * and write that file, count refusals in the log, and parse certificates from card files.
 */
package zalmeno.crypto.gui.enroll.renew;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;
import zalmeno.desktop.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The renewal of the sample renewal card (job J4, with the key diagnostic J5 on its way), from the
 * card list to the success panel, and what the card and the service records hold afterwards. One
 * work folder for the class; each test starts the program on it and renews its own card.
 */
class RenewTest {

    /**
     * Prefix of the holder data panel's element ids; the field and button names are appended to
     * it.
     */
    private static final String HOLDER = "holderDataModificationPanel_";

    private static Wizard wizard;

    @BeforeAll
    static void sampleData() throws IOException {
        // Prepared once and not opened here; each test opens it, so the tests share card files and
        // service records.
        wizard = Wizard.prepare();
    }

    @AfterEach
    void closeWindows() {
        // Closing every open view and waiting until none is left means the next test's open starts
        // with no windows, even after a test stopped midway.
        View.getOpenViews().forEach(View::close);
        wizard.waitUntil(() -> View.getOpenViews().isEmpty());
    }

    @Test
    void renewsTheCardCertificatesAndPdata() throws Exception {
        Wizard w = wizard;
        w.open();
        File cardFile = new File(w.work, "cards/renewal.json");
        // Serials of the certificates on the card before the renewal, so each certificate found
        // afterwards can be checked to be new.
        Set<String> oldSerials = serials(JsonParser.parseString(Files.readString(cardFile.toPath())).getAsJsonObject());

        w.click("cardManagementPanel_renew_button_R-00010000200001");
        w.click("cypherDisclaimerPanel_renew_button");

        // First an empty PIN, then a wrong one, each with its own message, before the right PIN.
        w.click("pinCodeEntryPanel_next_button");
        w.waitForText("pinCodeEntryPanel_pinError", "Inserisci il PIN.");
        w.type("pinCodeEntryPanel_pinInput", "0000");
        w.click("pinCodeEntryPanel_next_button");
        w.waitForText("pinCodeEntryPanel_pinError", "PIN errato.");
        w.type("pinCodeEntryPanel_pinInput", "11223344");
        w.click("pinCodeEntryPanel_next_button");

        // holder data: the inline messages, a mobile reserved to another holder, then a changed address
        // with an e-mail shared with another holder
        holder(w, "", "luca.ferrari@example.it", "3471234567", "Compila tutti i campi obbligatori.");
        // Each call fills CAP, e-mail and mobile, then waits for one message. Here the CAP has
        // letters; the next calls use an e-mail with no domain and a six-digit CAP.
        holder(w, "ABCDE", "luca.ferrari@example.it", "3471234567", "CAP non valido.");
        holder(w, "20121", "luca.ferrari@", "3471234567", "Indirizzo e-mail non valido.");
        holder(w, "201211", "luca.ferrari@example.it", "3471234567", "CAP non valido.");
        // A mobile number that belongs to another holder is refused.
        holder(w, "20121", "luca.ferrari@example.it", "3401112223",
                "Il numero di cellulare indicato è già assegnato a un altro titolare.");
        // The address is changed before the last submit, and the PDATA check at the end looks for
        // the new street.
        w.type(HOLDER + "addressInput", "Via Torino");
        // No message is awaited, because the shared e-mail leads to the OTP panel instead.
        holder(w, "20121", "famiglia@example.it", "3471234567", null);

        w.waitForText("otpRenewPanel_title", "E-mail già in uso");
        w.click("otpRenewPanel_keep_button");
        // Keeping the shared e-mail sends a code to that address, which is read back here.
        String code = w.code("famiglia@example.it");
        w.click("otpValidatePanel_next_button");
        w.waitForText("otpValidatePanel_otpError", "Inserisci il codice OTP.");
        // A wrong code made by changing only the first digit: a 9 becomes 0 and anything else
        // becomes 9. So "123456" turns into "923456" and "912345" into "012345", and the result
        // never equals the real code.
        w.type("otpValidatePanel_otpInput", (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        w.click("otpValidatePanel_next_button");
        w.waitForText("otpValidatePanel_otpError", "Codice OTP errato.");
        w.type("otpValidatePanel_otpInput", code);
        w.click("otpValidatePanel_next_button");

        // Waiting for the company name makes sure the billing panel has loaded its data before
        // going on.
        w.waitForText("billingInformationPanel_companyName", "Studio Ferrari");
        w.click("billingInformationPanel_next_button");

        w.element("conditionsPanel_next_button"); // the boxes' listeners use it: tick them once it is drawn
        w.click("conditionsPanel_condition_checkbox_1_box");
        w.click("conditionsPanel_condition_checkbox_2_box");
        // Next stays disabled until all three boxes are ticked.
        assertTrue(w.element("conditionsPanel_next_button").isDisabled());
        w.click("conditionsPanel_condition_checkbox_3_box");
        assertFalse(w.element("conditionsPanel_next_button").isDisabled());
        w.click("conditionsPanel_next_button");

        w.element("pdfViewer_file_0_page_0");
        w.click("pdfViewer_sign_button");

        // the card holds the new DS and CNS certificates of the stand-in CA and the new PDATA, nothing else
        w.element("renewSuccessOutcomePanel_close_button");
        JsonObject card = JsonParser.parseString(Files.readString(cardFile.toPath())).getAsJsonObject();
        X509Certificate ca;
        // The CA certificate kept in the work folder; its key must have signed every certificate
        // on the card.
        try (FileInputStream in = new FileInputStream(new File(w.work, "ca.crt.pem"))) {
            ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        X509Certificate ds = null;
        int cns = 0;
        // verify throws unless the CA key signed the certificate. A certificate counts as DS when
        // key usage bit 1 (non-repudiation) is set, and as CNS otherwise.
        for (JsonElement o : card.getAsJsonArray("objects")) {
            X509Certificate c = certificate(o.getAsJsonObject().get("certificate").getAsString());
            c.verify(ca.getPublicKey());
            assertFalse(oldSerials.contains(c.getSerialNumber().toString()));
            if (c.getKeyUsage()[1]) {
                ds = c;
            } else {
                cns++;
            }
        }
        // Exactly two objects, one of them CNS, leaves exactly one DS certificate, and the label
        // must show that certificate's expiry.
        assertEquals(2, card.getAsJsonArray("objects").size());
        assertEquals(1, cns);
        // The expected label is built from the DS certificate's notAfter, formatted as
        // day/month/year.
        assertEquals("Scade il " + new SimpleDateFormat("dd/MM/yyyy").format(ds.getNotAfter()),
                w.element("renewSuccessOutcomePanel_expiration_label").getInnerHTML());

        // The first renewal record for this card in the service file.
        JsonObject record = JsonParser.parseString(Files.readString(new File(w.work, "cms.json").toPath())).getAsJsonObject()
                .getAsJsonObject("renew").getAsJsonObject("carte").getAsJsonArray("0000200001").get(0).getAsJsonObject();
        byte[] pdata = Base64.getDecoder().decode(card.get("pdata").getAsString());
        // The card holds exactly the PDATA the service issued, and the record's hpdata is the
        // Base64 SHA-1 of the decoded bytes.
        assertEquals(record.get("pdata_b64").getAsString(), card.get("pdata").getAsString());
        assertArrayEquals(Base64.getDecoder().decode(record.get("hpdata").getAsString()),
                MessageDigest.getInstance("SHA-1").digest(pdata));
        String text = new String(pdata, StandardCharsets.UTF_8);
        // The decoded text must hold the holder's name and the changed street. The text itself is
        // passed as the failure message.
        assertTrue(text.contains("FERRARI") && text.contains("Via Torino 22"), text);
        // The renewal is completed (CF) and no signed-token file is left in the work folder.
        assertEquals("CF", record.get("statoRinnovo").getAsString());
        assertEquals(0, new File(w.work, "signedTokens").list().length);
    }

    /**
     * The third sample renewal, made available and with no conditions to accept: the holder update
     * that the service refuses (it closed the renewal meanwhile) is sent once and ends on the fail
     * panel; once the service has it again, signed and uploaded, the renewal goes from the
     * conditions to the end.
     */
    @Test
    void refusedHolderUpdateAndRenewalWithoutConditions() throws Exception {
        Wizard w = wizard;
        JsonObject root = w.json("cms.json");
        // The record is edited before open. The program then starts with this renewal available
        // and with every message of type 1, 2 or 3 removed, so there are no condition boxes to
        // tick.
        JsonObject record = record(root, "0000200003");
        record.addProperty("disponibilita", "1");
        JsonArray messages = new JsonArray();
        for (JsonElement m : record.getAsJsonArray("messaggi")) {
            if (!Set.of("1", "2", "3").contains(m.getAsJsonObject().get("tipo").getAsString())) {
                messages.add(m);
            }
        }
        record.add("messaggi", messages);
        write(w, root);
        w.open();
        w.click("cardManagementPanel_renew_button_R-00030000200003");
        w.click("cypherDisclaimerPanel_renew_button");
        w.type("pinCodeEntryPanel_pinInput", "33445566");
        w.click("pinCodeEntryPanel_next_button");

        // The record is set to CR only once the holder panel is shown, so the refusal falls on the
        // holder update itself.
        w.element(HOLDER + "next_button");
        root = w.json("cms.json");
        record(root, "0000200003").addProperty("statoRinnovo", "CR");
        write(w, root);
        // Refusals logged so far. The fail panel must come after exactly one more, which shows the
        // update was sent only once.
        long refused = updateRefusals(w);
        w.click(HOLDER + "next_button");
        w.waitForText("renewFailOutcomePanel_fail_label", "Rinnovo non riuscito");
        assertEquals(refused + 1, updateRefusals(w));

        root = w.json("cms.json");
        // Set back to AR, the state of a form already signed and uploaded, before the program is
        // closed and opened again.
        record(root, "0000200003").addProperty("statoRinnovo", "AR");
        write(w, root);
        w.click("renewFailOutcomePanel_close_button");
        w.waitUntil(() -> View.getOpenViews().isEmpty());
        w.open();
        w.click("cardManagementPanel_renew_button_R-00030000200003");
        w.click("cypherDisclaimerPanel_renew_button");
        w.type("pinCodeEntryPanel_pinInput", "33445566");
        w.click("pinCodeEntryPanel_next_button");
        // After the PIN this run goes to the conditions panel, which has nothing to tick, and from
        // there to the success panel.
        w.click("conditionsPanel_next_button");
        w.element("renewSuccessOutcomePanel_close_button");
        // The renewal ends in state CF.
        assertEquals("CF", record(w.json("cms.json"), "0000200003").get("statoRinnovo").getAsString());
    }

    /**
     * With time.back the PIN panel dates the signed token a month back, out of the service's window.
     */
    @Test
    void timeBackSignsATokenThatTheServiceRefuses() throws Exception {
        // The property is cleared in finally, so later tests in the same JVM sign tokens with the
        // current time again.
        System.setProperty("time.back", "true");
        try {
            wizard.open();
            wizard.click("cardManagementPanel_renew_button_R-00020000200002");
            wizard.click("cypherDisclaimerPanel_renew_button");
            wizard.type("pinCodeEntryPanel_pinInput", "22334455");
            wizard.click("pinCodeEntryPanel_next_button");
            // The refused token ends the renewal on the fail panel.
            wizard.waitForText("renewFailOutcomePanel_fail_label", "Rinnovo non riuscito");
        } finally {
            System.clearProperty("time.back");
        }
    }

    private static JsonObject record(JsonObject root, String serial) {
        // The first record under renew.carte for the card serial; if any level is missing, the
        // chain fails with an exception.
        return root.getAsJsonObject("renew").getAsJsonObject("carte").getAsJsonArray(serial).get(0).getAsJsonObject();
    }

    private static void write(Wizard w, JsonObject root) throws IOException {
        // Replaces the whole file with the compact JSON of root.
        Files.writeString(new File(w.work, "cms.json").toPath(), root.toString());
    }

    /**
     * @return how many holder updates the service has refused so far (the log)
     */
    private static long updateRefusals(Wizard w) throws IOException {
        // Counts every log line that has the refusal text, so callers compare the count before and
        // after an action.
        return Files.readAllLines(new File(w.work, "enroll.log").toPath()).stream()
                .filter(l -> l.contains("updateTitolare refused")).count();
    }

    /**
     * Fills the holder data panel and goes on; with a message, waits for it under the fields.
     */
    private static void holder(Wizard w, String cap, String email, String mobile, String message) {
        w.type(HOLDER + "capInput", cap);
        w.type(HOLDER + "emailInput", email);
        w.type(HOLDER + "mobilePhoneInput", mobile);
        w.click(HOLDER + "next_button");
        // With a null message nothing is awaited, and the caller continues on whatever panel comes
        // next.
        if (message != null) {
            w.waitForText(HOLDER + "errorLabel", message);
        }
    }

    private static Set<String> serials(JsonObject card) throws Exception {
        // Serials kept as decimal strings, the form compared after the renewal.
        Set<String> serials = new HashSet<>();
        for (JsonElement o : card.getAsJsonArray("objects")) {
            serials.add(certificate(o.getAsJsonObject().get("certificate").getAsString()).getSerialNumber().toString());
        }
        return serials;
    }

    private static X509Certificate certificate(String b64) throws Exception {
        // Card files hold each certificate as Base64-encoded DER.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
    }
}
