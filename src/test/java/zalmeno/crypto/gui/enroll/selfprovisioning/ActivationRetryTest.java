/*
 * Runs a self-provisioning activation whose setAE step is made to fail. It checks the fail panel's
 * card serial, the dossier's AI state and the saved log file. Then it presses Retry and checks
 * that the activation completes on the same card.
 */
package zalmeno.crypto.gui.enroll.selfprovisioning;

import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.CF;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.CODE;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.NEXT;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.OTP;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.OTP_NEXT;

/**
 * Retry from a failure state: the service's setAE fails (selfprov.fail.setae), the fail panel saves
 * the log, and its Retry completes the activation from that step.
 */
class ActivationRetryTest {

    @Test
    void retryAfterFailedSetAeCompletesTheActivation() throws Exception {
        // Set before the program starts, so the failure is already active when setAE is called.
        System.setProperty("selfprov.fail.setae", "true");
        Wizard w = Wizard.start();
        // user.home points at the work folder, which is where the wait below looks for the saved
        // log.
        System.setProperty("user.home", w.work.getPath());
        ActivationTest.newActivation(w, "0000100001");
        w.type(CODE, "K7Q4M2XA");
        w.type(CF, "RSSMRA80A01H501U");
        w.click(NEXT);
        // Waits for the OTP field before reading and typing the code sent to the mobile number.
        w.element(OTP);
        w.type(OTP, w.code("+39 333 1234567"));
        w.click(OTP_NEXT);

        w.waitForText("activationFailOutcomePanel_fail_label", "Attivazione non riuscita");
        w.waitForText("activationFailOutcomePanel_cardSerial_label", "0000100001");
        // The first dossier stops in AI, the state that Retry continues from.
        assertEquals("AI", w.json("cms.json").getAsJsonArray("selfProvisioning").get(0).getAsJsonObject().get("stato").getAsString());
        w.click("activationFailOutcomePanel_closeProcedure5_label");
        // Exactly one file starting with enroll-log- must appear once the save link is clicked.
        w.waitUntil(() -> w.work.list((dir, name) -> name.startsWith("enroll-log-")).length == 1);

        w.click("activationFailOutcomePanel_retry_button");
        ActivationTest.assertActivated(w, "cards/empty-activation.json", 0);
    }
}
