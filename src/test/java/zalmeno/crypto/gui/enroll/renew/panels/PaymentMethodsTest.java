package zalmeno.crypto.gui.enroll.renew.panels;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;

import java.io.File;
import java.nio.file.Files;

/**
 * The payment panel (job J7), opened from the success panel of the sample renewal: its buttons ask
 * the browser for the renewal's payment links (without a browser the program logs the address).
 */
class PaymentMethodsTest {

    @Test
    void paymentButtonsOpenTheRenewalLinks() throws Exception {
        Wizard w = Wizard.start();
        JsonObject record = JsonParser.parseString(Files.readString(new File(w.work, "cms.json").toPath())).getAsJsonObject()
                .getAsJsonObject("renew").getAsJsonObject("carte").getAsJsonArray("0000200001").get(0).getAsJsonObject();
        w.click("cardManagementPanel_renew_button_R-00010000200001");
        w.click("cypherDisclaimerPanel_renew_button");
        w.type("pinCodeEntryPanel_pinInput", "11223344");
        w.click("pinCodeEntryPanel_next_button");
        w.click("holderDataModificationPanel_next_button");
        w.click("billingInformationPanel_next_button");
        for (String type : new String[] { "1", "2", "3" }) {
            w.click("conditionsPanel_condition_checkbox_" + type + "_box");
        }
        w.click("conditionsPanel_next_button");
        w.click("pdfViewer_sign_button");

        w.click("renewSuccessOutcomePanel_goToPaymentButton_button");
        w.waitForText("paymentMethodsPanel_title", "Pagamento immediato");
        w.click("paymentMethodsPanel_card_button");
        opened(w, record.get("urlCreditCard").getAsString());
        w.click("paymentMethodsPanel_paypal_button");
        opened(w, record.get("urlPaypal").getAsString());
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
