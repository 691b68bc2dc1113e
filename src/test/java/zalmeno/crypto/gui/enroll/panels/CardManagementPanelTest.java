/*
 * Runs one program for the whole class and checks the card list against the service records in
 * cms.json. Setup waits for the first list to finish loading and keeps the records' text; after
 * each test that text is written back and the list reloaded, so every test starts from the sample
 * records. Tests change records by parsing cms.json, editing the renewal arrays under renew.carte
 * keyed by card number, writing the file back and clicking reload. Element ids join a panel prefix
 * with a card number, or with a renewal id followed by the card number.
 */
package zalmeno.crypto.gui.enroll.panels;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;
import zalmeno.desktop.dom.DOMElement;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The card list (job J1) on the sample cards, and the rules it rests on. One program runs for the
 * whole class; each test changes the service records or the reader folder as the service or the
 * user would, and the records are put back after it.
 */
class CardManagementPanelTest {

    /**
     * Renewal id then card number: a renewal with idPraticaRinnovo "R-0004" on card 0000200003
     * gets the suffix R-00040000200003, as the unavailable-renewal test shows.
     */
    private static final String RENEWAL = "R-00010000200001";
    private static final String UNAVAILABLE = "R-00030000200003";

    private static Wizard wizard;
    private static Path cms;
    /**
     * The cms.json text taken once the first list was drawn; restoreRecords writes it back after
     * each test.
     */
    private static String records;

    @BeforeAll
    static void start() throws Exception {
        wizard = Wizard.start();
        cms = new File(wizard.work, "cms.json").toPath();
        // A known button first shows the list is drawn; then the loading area must be hidden
        // before the records are read.
        wizard.element("cardManagementPanel_newActivation_button_0000400001");
        wizard.waitUntil(() -> !wizard.view().getElement("cardManagementPanel_loadingAreaContainer").isDisplayed());
        records = Files.readString(cms);
    }

    @AfterEach
    void restoreRecords() throws Exception {
        Files.writeString(cms, records);
        // Reloading after the restore makes the list match the sample records again before the
        // next test.
        reload();
    }

    @Test
    void showsWhatEachSampleCardOffers() throws Exception {
        assertEquals("Attiva certificato", wizard.element("cardManagementPanel_newActivation_button_0000100001").getInnerHTML());

        // Card 0000100003 offers a purchase, with its alert shown.
        wizard.element("cardManagementPanel_newBuy_button_0000100003");
        assertTrue(wizard.element("cardManagementPanel_newBuyAlertContainer").isDisplayed());

        X509Certificate ds = certificate("renewal.json", "DS0");
        // The expiry is the DS0 notAfter as a local date in the system zone, matching how the
        // expected labels are formatted.
        LocalDate expiry = ds.getNotAfter().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        wizard.element("cardManagementPanel_renew_button_" + RENEWAL);
        wizard.element("cardManagementPanel_dsCertificate_" + RENEWAL);
        wizard.element("cardManagementPanel_cnsCertificate_" + RENEWAL);
        assertEquals("Scade il " + expiry.format(format), text("cardManagementPanel_expiration_" + RENEWAL));
        // Renewable from two months before expiry plus one day: an expiry on the 10th of a month
        // gives the 11th two months earlier; minusMonths clamps a day past the shorter month's end
        // before the day is added.
        assertEquals("Rinnovabile dal " + expiry.minusMonths(2).plusDays(1).format(format), text("cardManagementPanel_renewable_" + RENEWAL));
        assertEquals("30,00 € + IVA", text("cardManagementPanel_priceRenew_" + RENEWAL));

        String type4 = null;
        // The message of tipo "4" is Base64-decoded as UTF-8; if several have that type the last
        // one wins.
        for (JsonElement m : renewals(root(), "0000200003").get(0).getAsJsonObject().getAsJsonArray("messaggi")) {
            if ("4".equals(m.getAsJsonObject().get("tipo").getAsString())) {
                type4 = new String(Base64.getDecoder().decode(m.getAsJsonObject().get("msg").getAsString()), StandardCharsets.UTF_8);
            }
        }
        assertEquals(type4, wizard.element("cardManagementPanel_renew_noCertAvailable_" + UNAVAILABLE).getInnerHTML());
        // An unavailable renewal shows that message and no Rinnova button.
        assertNull(wizard.view().getElement("cardManagementPanel_renew_button_" + UNAVAILABLE));

        assertTrue(wizard.element("cardManagementPanel_dataNotFoundAlertContainer").isDisplayed());
        wizard.element("cardManagementPanel_newActivation_button_0000300001");
    }

    @Test
    void matchesRecordsToCardCertificatesBySerialAndIssuer() throws Exception {
        JsonObject root = root();
        JsonArray renewalCerts = renewals(root, "0000200001").get(0).getAsJsonObject().getAsJsonArray("cert");
        // The first renewal certificate gets a different issuer; the second gets the issuer in
        // lower case without spaces, and the test expects that one still to match.
        renewalCerts.get(0).getAsJsonObject().addProperty("ca", "CN=Altra CA, O=Altro Ente, C=IT");
        renewalCerts.get(1).getAsJsonObject().addProperty("ca", "cn=ca cittadini stand-in,o=regione esempio,c=it");
        // Serial "1" on every certificate of card 0000200003 leaves none matching the card, so the
        // renewal disappears.
        for (JsonElement c : renewals(root, "0000200003").get(0).getAsJsonObject().getAsJsonArray("cert")) {
            c.getAsJsonObject().addProperty("seriale", "1");
        }
        write(root);
        reload();

        // serial matches but the DS issuer differs: shown, without the DS certificate
        wizard.element("cardManagementPanel_renew_button_" + RENEWAL);
        assertNull(wizard.view().getElement("cardManagementPanel_dsCertificate_" + RENEWAL));
        wizard.element("cardManagementPanel_cnsCertificate_" + RENEWAL);
        // no serial matches a card certificate: not shown, activation offered
        wizard.element("cardManagementPanel_newActivation_button_0000200003");
        assertNull(wizard.view().getElement("cardManagementPanel_renew_noCertAvailable_" + UNAVAILABLE));
    }

    @Test
    void showsEveryRenewalOfACardAfterAnUnavailableOne() throws Exception {
        JsonObject root = root();
        JsonArray renewals = renewals(root, "0000200003");
        for (String[] copy : new String[][] {{"R-0004", "0"}, {"R-0005", "1"}}) {
            // deepCopy keeps the original entry unchanged; each copy gets its own id and
            // availability, "0" and "1".
            JsonObject renewal = renewals.get(0).deepCopy().getAsJsonObject();
            renewal.addProperty("idPraticaRinnovo", copy[0]);
            renewal.addProperty("disponibilita", copy[1]);
            renewals.add(renewal);
        }
        write(root);
        reload();

        // Entries after an unavailable one are still listed: the "0" copy as unavailable, the "1"
        // copy with a Rinnova button.
        assertNotNull(wizard.view().getElement("cardManagementPanel_renew_noCertAvailable_" + UNAVAILABLE));
        assertNotNull(wizard.view().getElement("cardManagementPanel_renew_noCertAvailable_R-00040000200003"));
        assertNotNull(wizard.view().getElement("cardManagementPanel_renew_button_R-00050000200003"));
    }

    @Test
    void hidesFinishedAndRefusedRenewals() throws Exception {
        JsonObject root = root();
        // Renewals in state CF and CR are dropped, leaving both cards with an activation offer.
        renewals(root, "0000200001").get(0).getAsJsonObject().addProperty("statoRinnovo", "CF");
        renewals(root, "0000200003").get(0).getAsJsonObject().addProperty("statoRinnovo", "CR");
        write(root);
        reload();

        wizard.element("cardManagementPanel_newActivation_button_0000200001");
        wizard.element("cardManagementPanel_newActivation_button_0000200003");
        assertNull(wizard.view().getElement("cardManagementPanel_renew_button_" + RENEWAL));
        assertNull(wizard.view().getElement("cardManagementPanel_renew_noCertAvailable_" + UNAVAILABLE));
    }

    @Test
    void showsDataNotFoundOnlyForCardsTheServiceDoesNotKnow() throws Exception {
        JsonObject root = root();
        // An empty renewal list is enough for the card to count as known: the alert hides and the
        // title stays the normal one.
        root.getAsJsonObject("renew").getAsJsonObject("carte").add("0000300001", new JsonArray());
        write(root);
        reload();
        assertFalse(wizard.view().getElement("cardManagementPanel_dataNotFoundAlertContainer").isDisplayed());
        assertEquals("Gestione smart card", text("cardManagementPanel_title"));

        // an empty card the service does not know
        root.getAsJsonObject("renew").getAsJsonObject("carte").remove("0000100001");
        write(root);
        reload();
        assertTrue(wizard.view().getElement("cardManagementPanel_dataNotFoundAlertContainer").isDisplayed());
        assertEquals("Attenzione", text("cardManagementPanel_title"));
        wizard.element("cardManagementPanel_newActivation_button_0000100001");
    }

    @Test
    void followsCardsTakenOutAndPutBack() throws Exception {
        Path card = new File(wizard.work, "cards/renewal.json").toPath();
        Path out = new File(wizard.work, "renewal.json").toPath();
        // Moving the card file out of the cards folder is read as taking the card out; the list
        // drops its container while the other card's renewal stays.
        Files.move(card, out);
        try {
            wizard.waitUntil(() -> wizard.view().getElement("cardManagementPanel_cardContainer_0000200001") == null);
            wizard.element("cardManagementPanel_renew_button_R-00020000200002");
        } finally {
            // Put back in finally so the card returns even when a wait fails, keeping later tests
            // and the restore on the full card set.
            Files.move(out, card);
        }
        wizard.element("cardManagementPanel_renew_button_" + RENEWAL);
        // Waiting for loading to end leaves a finished list for the reload in restoreRecords.
        wizard.waitUntil(() -> !wizard.view().getElement("cardManagementPanel_loadingAreaContainer").isDisplayed());
    }

    @Test
    void startsOneActivationOnADoubleClick() throws Exception {
        DOMElement button = wizard.element("cardManagementPanel_newActivation_button_0000100001");
        wizard.waitUntil(button::hasClickListener);
        button.click();
        // Two clicks back to back, with no wait for the first to take effect.
        button.click();
        String next = wizard.element("certificateActivationCodePanel_next_button").getInnerHTML();
        // The count uses the next button's text, so two drawn activation panels would give 2.
        Thread.sleep(2000); // time for a second activation to draw its panel
        assertEquals(1, shownButtons(next), "the activation panel was drawn twice");

        // Going back leaves the list shown for the later tests of this shared program.
        wizard.click("certificateActivationCodePanel_previous_button");
        wizard.waitUntil(() -> wizard.view().getElement("cardManagementPanel_mainContainer").isDisplayed());
    }

    /** How many buttons with that text the window shows. */
    private static int shownButtons(String text) throws Exception {
        int[] shown = new int[1];
        // invokeAndWait runs the count on the Swing event thread and blocks until it ends; the
        // one-element array lets the lambda hand the result out.
        SwingUtilities.invokeAndWait(() -> shown[0] = count(wizard.view().getPage(), text));
        return shown[0];
    }

    private static int count(Container container, String text) {
        // A showing button with exactly that text counts 1; then every child container is
        // searched, so nested buttons are counted too.
        int n = container instanceof AbstractButton && container.isShowing() && text.equals(((AbstractButton) container).getText()) ? 1 : 0;
        for (Component child : container.getComponents()) {
            if (child instanceof Container) {
                n += count((Container) child, text);
            }
        }
        return n;
    }

    /** Clicks the reload button and waits until the list is drawn again. */
    private static void reload() {
        // Taken before the click so the wait watches the loading area of the list being reloaded.
        DOMElement loading = wizard.view().getElement("cardManagementPanel_loadingAreaContainer");
        wizard.click("cardManagementPanel_reloadCardButton");
        wizard.waitUntil(() -> !loading.isDisplayed());
    }

    private static String text(String id) {
        return wizard.element(id).getInnerHTML();
    }

    private static JsonObject root() throws Exception {
        return JsonParser.parseString(Files.readString(cms)).getAsJsonObject();
    }

    /**
     * Returns the live array inside root, so edits to it are written by write(root).
     */
    private static JsonArray renewals(JsonObject root, String serial) {
        return root.getAsJsonObject("renew").getAsJsonObject("carte").getAsJsonArray(serial);
    }

    private static void write(JsonObject root) throws Exception {
        Files.writeString(cms, new GsonBuilder().setPrettyPrinting().create().toJson(root));
    }

    /**
     * Unlike CnsRenewTest, a missing label fails with an AssertionError naming label and card
     * file.
     */
    private static X509Certificate certificate(String cardFile, String label) throws Exception {
        JsonObject card = JsonParser.parseString(Files.readString(new File(wizard.work, "cards/" + cardFile).toPath())).getAsJsonObject();
        for (JsonElement o : card.getAsJsonArray("objects")) {
            if (label.equals(o.getAsJsonObject().get("label").getAsString())) {
                byte[] der = Base64.getDecoder().decode(o.getAsJsonObject().get("certificate").getAsString());
                return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            }
        }
        throw new AssertionError("no " + label + " on " + cardFile);
    }
}
