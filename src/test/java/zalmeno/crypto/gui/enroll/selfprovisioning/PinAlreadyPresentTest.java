package zalmeno.crypto.gui.enroll.selfprovisioning;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.CF;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.CF_ERROR;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.CODE;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.NEXT;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.OTP;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.OTP_NEXT;

/**
 * A card that already holds a certificate and has its own PIN: the fiscal code must be that of its
 * certificate, the factory codes do not open it, so the PIN panel asks for its PIN; the new
 * certificate is installed next to the old one and the card keeps its PIN.
 */
class PinAlreadyPresentTest {

    private static final String PIN = "pinCodeAlreadyPresentPanel_pin_input";
    private static final String PIN_ERROR = "pinCodeAlreadyPresentPanel_pinInputError_label";
    private static final String INSTALL = "pinCodeAlreadyPresentPanel_installCertificate_button";

    @Test
    void pinPanelLeadsToSuccess() throws Exception {
        Wizard w = Wizard.start();
        ActivationTest.newActivation(w, "0000400001");
        w.type(CODE, "C9W2H6LM");
        w.type(CF, "RSSMRA80A01H501U");
        w.click(NEXT);
        w.waitForText(CF_ERROR, "Il codice fiscale non corrisponde a quello del certificato sulla carta.");
        w.type(CF, "NREGLI85C41D612X");
        w.click(NEXT);
        w.element(OTP);
        w.type(OTP, w.code("+39 335 3456789"));
        w.click(OTP_NEXT);

        w.click(INSTALL);
        w.waitForText(PIN_ERROR, "Inserisci il PIN.");
        w.type(PIN, "12345678");
        w.click(INSTALL);
        w.waitForText(PIN_ERROR, "PIN errato.");
        w.type(PIN, "13572468");
        w.click(INSTALL);

        w.waitForText("activationSuccessOutcomePanel_subject_label", "Intestato a: NERI GIULIA");
        JsonObject card = w.json("cards/with-certificate.json");
        assertEquals("13572468", card.get("pin").getAsString());
        assertEquals(3, card.get("pinTries").getAsInt());
        assertEquals(2, card.getAsJsonArray("objects").size());
        assertEquals(w.json("cms.json").getAsJsonArray("selfProvisioning").get(2).getAsJsonObject().get("certificato_fd"),
                card.getAsJsonArray("objects").get(1).getAsJsonObject().get("certificate"));
    }
}
