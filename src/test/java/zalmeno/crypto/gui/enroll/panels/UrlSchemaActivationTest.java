/*
 * Starts the program with the link saved in link.txt of a fresh work folder, then checks the
 * empty-code and wrong-code messages before the right code activates card 0000100001. A second
 * link is built here: a URLSchemaData token with an empty fiscal code and document details,
 * serialised by Gson and passed through SecretStore.CryptByPassword with its own activation code.
 * Opening it on the same folder activates card 0000100002 with that code alone. ActivationTest
 * supplies the steps that start an activation and check the card file.
 */
package zalmeno.crypto.gui.enroll.panels;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;
import secretstoreutils.SecretStore;
import zalmeno.aruba.cms.client.SelfProvisioningState;
import zalmeno.crypto.gui.Wizard;
import zalmeno.crypto.gui.enroll.data.URLSchemaData;
import zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest;

import java.io.File;
import java.nio.file.Files;

/**
 * Activation from an arubaenroll:// link (job J3): the activation code alone completes it, for the
 * sample link (fiscal code) and for a link that gives the holder by document with an empty fiscal code.
 */
class UrlSchemaActivationTest {

    private static final String CODE = "urlSchemaActivationCodePanel_activationCode_input";
    private static final String ERROR = "urlSchemaActivationCodePanelActivationCodePanel_activationCodeError_label";
    /**
     * The ids are used exactly as the panel draws them, including their differing prefixes.
     */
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

        URLSchemaData token = new URLSchemaData();
        token.setCodice_attivazione("D3N8P5RT");
        token.setId_pratica("SP-0002");
        token.setStato(SelfProvisioningState.AA);
        token.setCodicefiscale("");
        token.setTipodocumento("IDC");
        token.setNazionedocumento("IT");
        token.setNumerodocumento("CA12345AB");
        // Opens again on the same work folder, so the first card stays activated; assertActivated
        // is then called with index 1 instead of 0.
        w.open("arubaenroll://attivazione?token=" + SecretStore.CryptByPassword("password", "D3N8P5RT", new Gson().toJson(token)));
        ActivationTest.newActivation(w, "0000100002");
        w.type(CODE, "D3N8P5RT");
        w.click(NEXT);
        ActivationTest.assertActivated(w, "cards/empty-document.json", 1);
    }
}
