/*
 * A UI test of activating a certificate with an activation code. It fills the code panel with
 * wrong and missing inputs, then the right ones, and passes the SMS check with a wrong code and
 * then a right one. Finally it checks the success panel against the DS certificate written to the
 * card. newActivation and assertActivated are public static, and the input ids are
 * package-visible, so the other tests in this package reuse them. Call newActivation first: it
 * opens the code panel. Call assertActivated last, once the final Next or install click has been
 * made.
 */
package zalmeno.crypto.gui.enroll.selfprovisioning;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Activation of a new certificate with an activation code (job J2) on the empty sample card.
 */
public class ActivationTest {

    /**
     * Element ids of the code panel and the OTP panel, which the other tests in the package
     * import.
     */
    static final String CODE = "certificateActivationCodePanel_activationCode_input";
    static final String CODE_ERROR = "certificateActivationCodePanel_activationCodeError_label";
    static final String CF = "certificateActivationCodePanel_fiscalCode_input";
    static final String CF_ERROR = "certificateActivationCodePanel_fiscalCodeError_label";
    static final String NEXT = "certificateActivationCodePanel_next_button";
    static final String OTP = "otpCodeEntryPanel_otp_input";
    static final String OTP_ERROR = "otpCodeEntryPanel_otpInputError_label";
    static final String OTP_NEXT = "otpCodeEntryPanel_next";

    @Test
    void wrongInputsShowTheirMessagesThenTheSmsCodeActivatesTheCard() throws Exception {
        Wizard w = Wizard.start();
        newActivation(w, "0000100001");

        // With both fields empty, only the activation code message is awaited. The fiscal code
        // message follows once a code is typed.
        w.click(NEXT);
        w.waitForText(CODE_ERROR, "Inserisci il codice di attivazione.");
        w.type(CODE, "K7Q4M2XA");
        w.click(NEXT);
        w.waitForText(CF_ERROR, "Inserisci il codice fiscale.");
        w.type(CODE, "K7Q4M2XB");
        w.type(CF, "RSSMRA80A01H501U");
        w.click(NEXT);
        w.waitForText(CODE_ERROR, "Codice di attivazione errato.");

        // The test expects the lowercase form of the valid code to pass, after the wrong code
        // K7Q4M2XB was refused.
        w.type(CODE, "k7q4m2xa");
        w.click(NEXT);
        // The OTP panel title must show the mobile number of the dossier.
        w.waitForText("otpCodeEntryPanel_title", "+39 333 1234567");
        w.type(OTP, "000000");
        w.click(OTP_NEXT);
        w.waitForText(OTP_ERROR, "Codice OTP errato.");
        // Reads the code for the same number the title showed, so the second attempt uses the
        // current code.
        w.type(OTP, w.code("+39 333 1234567"));
        w.click(OTP_NEXT);

        // Dossier 0 is the first selfProvisioning record in cms.json, and DS is the key of the map
        // that assertActivated returns.
        X509Certificate ds = assertActivated(w, "cards/empty-activation.json", 0).get("DS");
        w.waitForText("activationSuccessOutcomePanel_success_label", "Certificato attivato");
        w.waitForText("activationSuccessOutcomePanel_subject_label", "Intestato a: ROSSI MARIO");
        w.waitForText("activationSuccessOutcomePanel_cardSerial_label", "0000100001");
        // The expected text is built from the DS certificate's notAfter. For example, a notAfter
        // on 5 March 2027 gives "Scade il 05/03/2027".
        w.waitForText("activationSuccessOutcomePanel_expiration_label",
                "Scade il " + new SimpleDateFormat("dd/MM/yyyy").format(ds.getNotAfter()));
    }

    /**
     * Clicks the card's new-activation button once the card list has finished loading.
     */
    public static void newActivation(Wizard w, String serial) {
        // The serial is appended to the id, so serial 0000100001 targets that card's own button.
        String button = "cardManagementPanel_newActivation_button_" + serial;
        w.element(button);
        // The click is made only once the loading area is no longer displayed.
        w.waitUntil(() -> !w.view().getElement("cardManagementPanel_loadingAreaContainer").isDisplayed());
        w.click(button);
    }

    /**
     * Waits for the end of the activation, then checks that the card holds a DS and a CNS certificate
     * of the stand-in CA, each next to its key, and the PIN and PUK the dossier handed out.
     *
     * @return the card's certificates by area
     */
    public static Map<String, X509Certificate> assertActivated(Wizard w, String cardFile, int dossier) throws Exception {
        // && binds tighter than ||, so the wait ends as soon as the success container exists. A
        // fail container ends it only once it is also displayed.
        w.waitUntil(() -> w.view().getElement("activationSuccessOutcomePanel_mainContainer") != null
                || w.view().getElement("activationFailOutcomePanel_mainContainer") != null
                && w.view().getElement("activationFailOutcomePanel_mainContainer").isDisplayed());
        // When the fail panel ended the wait, this assertion stops the test with "activation
        // failed".
        assertNotNull(w.view().getElement("activationSuccessOutcomePanel_mainContainer"), "activation failed");
        JsonObject card = w.json(cardFile);
        // The dossier index picks the record in the selfProvisioning array. That record must have
        // stato "PC" and the same PIN and PUK as the card file.
        JsonObject records = w.json("cms.json").getAsJsonArray("selfProvisioning").get(dossier).getAsJsonObject();
        assertEquals("PC", records.get("stato").getAsString());
        assertEquals(records.get("pin").getAsString(), card.get("pin").getAsString());
        assertEquals(records.get("puk").getAsString(), card.get("puk").getAsString());

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate ca;
        // The CA certificate is read from the test's work directory. Each card certificate is
        // verified against it.
        try (InputStream in = new FileInputStream(w.work + "/ca.crt.pem")) {
            ca = (X509Certificate) factory.generateCertificate(in);
        }
        Map<String, X509Certificate> certificates = new HashMap<>();
        for (JsonElement e : card.getAsJsonArray("objects")) {
            JsonObject o = e.getAsJsonObject();
            // Each object holds its certificate as Base64 of the DER encoding. verify throws when
            // the certificate was not signed by the CA's key.
            X509Certificate c = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(o.get("certificate").getAsString())));
            c.verify(ca.getPublicKey());
            // The stored public key must be byte-equal to the certificate's encoded key, and a
            // private key entry must sit beside it.
            assertArrayEquals(Base64.getDecoder().decode(o.get("publicKey").getAsString()), c.getPublicKey().getEncoded());
            assertTrue(o.has("privateKey"));
            certificates.put(o.get("area").getAsString(), c);
        }
        // Exactly two objects are expected: the DS and CNS areas.
        assertEquals(2, card.getAsJsonArray("objects").size());
        // In the JDK key usage array, index 1 is nonRepudiation and index 0 is digitalSignature.
        assertTrue(certificates.get("DS").getKeyUsage()[1], "DS certificate for non-repudiation");
        assertTrue(certificates.get("CNS").getKeyUsage()[0], "CNS certificate for authentication");
        return certificates;
    }
}
