package zalmeno.crypto.gui.enroll.renew.panels;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The payment panel (job J7), opened from the success panel of the sample renewal: its buttons ask
 * the browser for the renewal's payment links (without a browser the program logs the address). The
 * renewal starts in state AR (form already signed and uploaded, as the service leaves it), so it
 * goes from the conditions straight to the new certificates; the signed form is RenewTest's. One
 * program, on the payment panel, for the class.
 */
class PaymentMethodsTest {

    private static Wizard w;

    private static JsonObject record;

    @BeforeAll
    static void openPaymentPanel() throws Exception {
        w = Wizard.prepare();
        File cms = new File(w.work, "cms.json");
        JsonObject root = JsonParser.parseString(Files.readString(cms.toPath())).getAsJsonObject();
        record = root.getAsJsonObject("renew").getAsJsonObject("carte").getAsJsonArray("0000200001")
                .get(0).getAsJsonObject();
        record.addProperty("statoRinnovo", "AR");
        Files.writeString(cms.toPath(), root.toString());
        w.open();

        w.click("cardManagementPanel_renew_button_R-00010000200001");
        w.click("cypherDisclaimerPanel_renew_button");
        w.type("pinCodeEntryPanel_pinInput", "11223344");
        w.click("pinCodeEntryPanel_next_button");
        w.element("conditionsPanel_next_button"); // the boxes' listeners use it: tick them once it is drawn
        for (String type : new String[] { "1", "2", "3" }) {
            w.click("conditionsPanel_condition_checkbox_" + type + "_box");
        }
        w.click("conditionsPanel_next_button");

        w.click("renewSuccessOutcomePanel_goToPaymentButton_button");
        w.waitForText("paymentMethodsPanel_title", "Pagamento immediato");
    }

    @Test
    void paymentButtonsOpenTheRenewalLinks() throws Exception {
        w.click("paymentMethodsPanel_card_button");
        opened(w, record.get("urlCreditCard").getAsString());
        w.click("paymentMethodsPanel_paypal_button");
        opened(w, record.get("urlPaypal").getAsString());
    }

    @Test
    void paymentOptionsShowAgainAfterTheSettings() {
        w.click("enroll_optIcon");
        w.click("settingsPanel_cancel_button");
        assertTrue(w.view().getElement("paymentMethodsPanel_infoContainer").isDisplayed());
    }

    private static void opened(Wizard w, String url) {
        File log = new File(w.work, "enroll.log");
        w.waitUntil(() -> {
            try {
                return Files.readString(log.toPath()).contains(url);
            } catch (Exception e) {
                return false;
            }
        });
    }
}
