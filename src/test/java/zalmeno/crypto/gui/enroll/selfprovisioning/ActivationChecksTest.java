package zalmeno.crypto.gui.enroll.selfprovisioning;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.CF;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.CF_ERROR;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.CODE;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.CODE_ERROR;
import static zalmeno.crypto.gui.enroll.selfprovisioning.ActivationTest.NEXT;

/**
 * The self-provisioning service's checks on the activation code panel and the messages they show
 * there: each refusal keeps the user on the panel with its message, an unsupported card goes back to
 * the card list.
 */
class ActivationChecksTest {

    private static final String DOC = "certificateActivationCodePanel_docSerial__input";
    private static final String DOC_ERROR = "certificateActivationCodePanel_docSerialError_label";
    private static final String NOT_FOUND = "Dati non trovati: controlla il codice fiscale o il documento.";

    private Wizard w;

    @Test
    void refusalsShowTheirMessages() throws Exception {
        w = Wizard.start();
        ActivationTest.newActivation(w, "0000100001");

        // fiscal code, then document, not those of the dossier
        w.type(CODE, "K7Q4M2XA");
        w.type(CF, "RSSMRA80A01H501X");
        w.click(NEXT);
        w.waitForText(CF_ERROR, NOT_FOUND);
        w.click("certificateActivationCodePanel_fiscalCode_hide");
        w.type(CODE, "D3N8P5RT");
        w.type(DOC, "CA12345AC");
        w.click(NEXT);
        w.waitForText(DOC_ERROR, NOT_FOUND);

        // dossier assigned to another card
        records(root -> dossier(root, 1).addProperty("serialeCarta", "0000100002"));
        w.type(DOC, "CA12345AB");
        w.click(NEXT);
        w.waitForText(CODE_ERROR, "Codice di attivazione già usato o non valido per questa smart card.");

        // the holder's other dossier is being activated on another card
        records(root -> {
            dossier(root, 1).remove("serialeCarta");
            dossier(root, 2).addProperty("codiceFiscale", "RSSMRA80A01H501U");
            dossier(root, 2).addProperty("serialeCarta", "0000400001");
            dossier(root, 2).addProperty("stato", "AC");
        });
        w.click("certificateActivationCodePanel_doc_hide");
        w.type(CODE, "K7Q4M2XA");
        w.type(CF, "RSSMRA80A01H501U");
        w.click(NEXT);
        w.waitForText(CODE_ERROR, "Questo codice fiscale è già associato a un altro certificato.");

        // dossier already completed on this card
        records(root -> {
            dossier(root, 2).remove("serialeCarta");
            dossier(root, 0).addProperty("serialeCarta", "0000100001");
            dossier(root, 0).addProperty("stato", "PC");
        });
        w.click(NEXT);
        w.waitForText(CODE_ERROR, "L'attivazione di questo certificato è già stata completata.");

        // card model not supported by the service
        String atr = w.json("cards/empty-activation.json").get("atr").getAsString();
        records(root -> {
            JsonArray blacklist = new JsonArray();
            blacklist.add(atr);
            root.add("atrBlacklist", blacklist);
        });
        w.click(NEXT);
        w.waitForText("cardManagementPanel_atrBlacklistAlertLabel", "Questa smart card non è supportata");
    }

    private static JsonObject dossier(JsonObject root, int index) {
        return root.getAsJsonArray("selfProvisioning").get(index).getAsJsonObject();
    }

    /** Changes the service records as the service's back office would. */
    private void records(Consumer<JsonObject> change) throws Exception {
        JsonObject root = w.json("cms.json");
        change.accept(root);
        Files.writeString(new File(w.work, "cms.json").toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(root));
    }
}
