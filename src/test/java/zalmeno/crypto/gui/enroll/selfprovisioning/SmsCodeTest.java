/*
 * A UI test of the SMS check. It leaves the OTP panel and comes back, which sends a new code, then
 * expects the earlier code to be refused and the newest one to complete the activation.
 */
package zalmeno.crypto.gui.enroll.selfprovisioning;

import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;

import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.CF;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.CODE;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.NEXT;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.OTP;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.OTP_ERROR;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.OTP_NEXT;

/**
 * The SMS code check: going back and on again sends a new code, and only the last one sent is accepted.
 */
class SmsCodeTest {

    /**
     * The number whose sent codes the test reads.
     */
    private static final String MOBILE = "+39 333 1234567";

    @Test
    void onlyTheLastCodeSentIsAccepted() throws Exception {
        Wizard w = Wizard.start();
        ActivationTest.newActivation(w, "0000100001");
        w.type(CODE, "K7Q4M2XA");
        w.type(CF, "RSSMRA80A01H501U");
        w.click(NEXT);
        // The test waits for the OTP input before reading the first code.
        w.element(OTP);
        String first = w.code(MOBILE);

        // Going back and clicking Next again makes the wizard send a new code.
        w.click("otpCodeEntryPanel_previous_button");
        w.click(NEXT);
        w.element(OTP);
        // The first code, now superseded, must be refused.
        w.type(OTP, first);
        w.click(OTP_NEXT);
        w.waitForText(OTP_ERROR, "Codice OTP errato.");

        // Reading the code again for the same number gives the newest one.
        w.type(OTP, w.code(MOBILE));
        w.click(OTP_NEXT);
        ActivationTest.assertActivated(w, "cards/empty-activation.json", 0);
    }
}
