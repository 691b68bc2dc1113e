package zalmeno.crypto.gui.enroll.panels;

import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;
import zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest;

import java.io.File;
import java.nio.file.Files;

/**
 * Activation from the sample arubaenroll:// link (job J3): the activation code alone completes it.
 */
class UrlSchemaActivationTest {

    private static final String CODE = "urlSchemaActivationCodePanel_activationCode_input";
    private static final String ERROR = "urlSchemaActivationCodePanelActivationCodePanel_activationCodeError_label";
    private static final String NEXT = "urlschemaActivationCodePanel_next_button";

    @Test
    void theActivationCodeAloneActivatesTheCard() throws Exception {
        Wizard w = Wizard.prepare();
        w.open(Files.readString(new File(w.work, "link.txt").toPath()).trim());
        ActivationTest.newActivation(w, "0000100001");

        w.click(NEXT);
        w.waitForText(ERROR, "Inserisci il codice di attivazione.");
        w.type(CODE, "K7Q4M2XB");
        w.click(NEXT);
        w.waitForText(ERROR, "Codice di attivazione errato.");
        w.type(CODE, "K7Q4M2XA");
        w.click(NEXT);

        ActivationTest.assertActivated(w, "cards/empty-activation.json", 0);
        w.waitForText("activationSuccessOutcomePanel_subject_label", "Intestato a: ROSSI MARIO");
    }
}
