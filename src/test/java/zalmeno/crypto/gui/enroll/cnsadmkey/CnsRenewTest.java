/*
 * Drives the CNS renewal windows end to end through Wizard on one work folder prepared once: each
 * test opens the program with "cns", acts on the card list and the renewal panels, and then closes
 * every window. Checks read the card files of the work folder as JSON. From them the tests find
 * certificates by label, follow the PIN and PUK try counters and pick out the certificate the
 * renewal wrote. Because the folder is shared, a card changed by one test stays changed for the
 * later ones.
 */
package zalmeno.crypto.gui.enroll.cnsadmkey;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.Wizard;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Renewal of a CNS certificate through the admin-key service (job J8), started with "cns", on the sample
 * CNS cards: the card list's eligibility rules, the PIN, PUK and refusal paths. One work folder for the
 * class (the reader and the settings are per process); each test starts the program on it and uses its
 * own cards.
 */
class CnsRenewTest {

    /**
     * Set once in sampleData and shared by every test, so card files written during one test are
     * what the next test reads.
     */
    private static Wizard wizard;

    /**
     * Only prepares the folder and properties; the program is started per test in start, after the
     * previous test's windows are gone.
     */
    @BeforeAll
    static void sampleData() throws IOException {
        wizard = Wizard.prepare();
    }

    @BeforeEach
    void start() throws Exception {
        // open returns once at least one window is open, which is why closeWindows must leave none
        // behind.
        wizard.open("cns");
    }

    @AfterEach
    void closeWindows() {
        // Waiting for the open-view list to empty matters: if an old window lingered, the next
        // open would return at once and element lookups on view() could hit that stale window.
        View.getOpenViews().forEach(View::close);
        wizard.waitUntil(() -> View.getOpenViews().isEmpty());
    }

    @Test
    void renewsTheCnsCertificateOfTheRenewableCard() throws Exception {
        // startRenewal leaves the document panel drawn with its box unticked, so this first
        // Rinnova click tests the guard.
        startRenewal("cns-renewable.json");
        wizard.click("cnsAdmkeyDocumentPanel_renew_button");
        // The newest window must hold no PIN panel element yet; getElement returns null for an id
        // not drawn.
        assertNull(wizard.view().getElement("pinEntryCnsPanel_mainContainer"), "Rinnova works before the box is ticked");
        wizard.click("cnsAdmkeyDocumentPanel_disclaimer_cb_box");
        wizard.click("cnsAdmkeyDocumentPanel_renew_button");
        // enter types the code into pinEntryCnsPanel_pinInput and clicks
        // pinEntryCnsPanel_next_button.
        enter("pinEntryCnsPanel", "pinInput", "246810");

        wizard.waitForText("renewSuccessOutcomePanel_success_label", "Certificato rinnovato");
        assertEquals("Intestato a: LUIGI VERDI", wizard.element("renewSuccessOutcomePanel_subject_label").getInnerHTML());
        // Read from the card file after success, so the expected label is built from the
        // certificate actually written, formatted dd/MM/yyyy.
        X509Certificate renewed = newCertificate("cns-renewable.json");
        assertEquals("Scade il " + new SimpleDateFormat("dd/MM/yyyy").format(renewed.getNotAfter()),
                wizard.element("renewSuccessOutcomePanel_expiration_label").getInnerHTML());
        // verify throws, failing the test, unless the certificate was signed by the key of
        // ca.crt.pem in the work folder.
        renewed.verify(ca().getPublicKey());
        // The renewed certificate keeps the subject of the card's original CNS0 certificate.
        assertEquals(certificate(card("cns-renewable.json"), "CNS0").getSubjectX500Principal(), renewed.getSubjectX500Principal());
        // Parses the certificate policies extension and requires the listed policy OID; a missing
        // extension makes getExtension null and the test fails there.
        assertNotNull(CertificatePolicies.getInstance(new JcaX509CertificateHolder(renewed)
                .getExtension(Extension.certificatePolicies).getParsedValue())
                .getPolicyInformation(new ASN1ObjectIdentifier("1.3.76.16.2.1")), "not a CNS certificate");
    }

    @Test
    void listsEachCnsCardByWhetherItsCertificateCanBeRenewed() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        // the list is rebuilt on reader events: wait for each text. The card the service refuses
        // is renewable by the list's rules, and no test changes it.
        String serial = certificate(card("cns-refused.json"), "CNS0").getSerialNumber().toString();
        wizard.waitForText("cardManagementCnsPanel_renew_button_" + serial, "Rinnova");
        wizard.waitForText("cardManagementCnsPanel_subject_" + serial, "Intestato a: FRANCESCA ROMANO");

        wizard.waitForText("cardManagementCnsPanel_already_renewed_0000500004", "Certificato non rinnovabile presente nella carta:");
        wizard.waitForText("cardManagementCnsPanel_expirationDate_0000500004", "Certificato scaduto il:");
        wizard.waitForText("cardManagementCnsPanel_expDate_0000500004",
                format.format(certificate(card("cns-expired.json"), "CNS0").getNotAfter()));

        // For the renewed card the date shown is that of CNS1, the certificate a previous renewal
        // placed, not of CNS0.
        wizard.waitForText("cardManagementCnsPanel_already_renewed_0000500003", "Certificato già rinnovato per la carta:");
        wizard.waitForText("cardManagementCnsPanel_expDate_0000500003",
                format.format(certificate(card("cns-renewed.json"), "CNS1").getNotAfter()));

        // a DS certificate only, and no personal data
        for (String card : new String[] {"0000400001", "0000100001"}) {
            wizard.waitForText("cardManagementCnsPanel_subject_" + card, "Nessun certificato rinnovabile presente nella carta:");
        }
        // The expired card must have no Rinnova button under its CNS0 serial.
        assertNull(wizard.view().getElement("cardManagementCnsPanel_renew_button_"
                + certificate(card("cns-expired.json"), "CNS0").getSerialNumber()));
    }

    @Test
    void checksPinAndPukAndMakesTheSignatureFileSystemWithThePuk() throws Exception {
        startRenewal("cns-puk.json");
        wizard.click("cnsAdmkeyDocumentPanel_disclaimer_cb_box");
        wizard.click("cnsAdmkeyDocumentPanel_renew_button");

        // A four-digit PIN is refused by the panel itself: pinTries on the card file stays at 3.
        enter("pinEntryCnsPanel", "pinInput", "1234");
        assertEquals("PIN errato o troppo corto.", wizard.element("pinEntryCnsPanel_pinError").getInnerHTML());
        assertEquals(3, card("cns-puk.json").get("pinTries").getAsInt(), "a short PIN reached the card");
        // A six-digit wrong PIN reaches the card and lowers pinTries from 3 to 2; the wait covers
        // the time until the card file is rewritten.
        enter("pinEntryCnsPanel", "pinInput", "999999");
        wizard.waitUntil(() -> card("cns-puk.json").get("pinTries").getAsInt() == 2);
        assertTrue(wizard.element("pinEntryCnsPanel_pinError").isDisplayed());
        enter("pinEntryCnsPanel", "pinInput", "246810");

        // After the right PIN this card leads to the PUK panel, where the same length check and
        // try counter apply with eight digits.
        enter("pukEntryCnsPanel", "pukInput", "1234");
        assertEquals("PUK errato o troppo corto.", wizard.element("pukEntryCnsPanel_pukError").getInnerHTML());
        assertEquals(3, card("cns-puk.json").get("pukTries").getAsInt(), "a short PUK reached the card");
        enter("pukEntryCnsPanel", "pukInput", "99999999");
        wizard.waitUntil(() -> card("cns-puk.json").get("pukTries").getAsInt() == 2);
        enter("pukEntryCnsPanel", "pukInput", "13579135");

        wizard.waitForText("renewSuccessOutcomePanel_success_label", "Certificato rinnovato");
        // dsFs set on the card file shows the signature file system was made after the PUK.
        assertTrue(card("cns-puk.json").get("dsFs").getAsBoolean());
        newCertificate("cns-puk.json").verify(ca().getPublicKey());
    }

    @Test
    void showsTheFailPanelWhenTheServiceRefusesAndSavesTheLog() throws Exception {
        startRenewal("cns-refused.json");
        wizard.click("cnsAdmkeyDocumentPanel_disclaimer_cb_box");
        wizard.click("cnsAdmkeyDocumentPanel_renew_button");
        enter("pinEntryCnsPanel", "pinInput", "246810");

        wizard.waitForText("renewFailOutcomePanel_fail_label", "Errore verifica certificato da rinnovare");
        // The card still holds only its one object, so nothing was written to it after the
        // refusal.
        assertEquals(1, card("cns-refused.json").getAsJsonArray("objects").size());
        // Pointing user.home at the work folder makes the saved log land there, where exactly one
        // enroll-log- file is expected.
        System.setProperty("user.home", wizard.work.getPath());
        wizard.click("renewFailOutcomePanel_closeProcedure3_label");
        wizard.waitUntil(() -> wizard.work.list((dir, name) -> name.startsWith("enroll-log-")).length == 1);
    }

    @Test
    void aDoubleClickOnTheConditionsShowsTheNoticeOnce() throws Exception {
        // Uses the refused card because no test changes it, so its Rinnova button is always in the
        // list.
        wizard.click("cardManagementCnsPanel_renew_button_" + certificate(card("cns-refused.json"), "CNS0").getSerialNumber());
        DOMElement next = wizard.element("cnsAdmKeyDisclaimerPanel_renew_button");
        wizard.waitUntil(next::hasClickListener);
        // The second click below comes straight after the notice is drawn, with no wait in
        // between.
        next.click();
        DOMElement box = wizard.element("cnsAdmkeyDocumentPanel_disclaimer_cb");
        next.click();
        // Same instance means the notice panel was not rebuilt by the second click; a redraw would
        // replace the element object.
        assertSame(box, wizard.view().getElement("cnsAdmkeyDocumentPanel_disclaimer_cb"), "the notice was drawn twice");
    }

    /** Clicks the card's Rinnova and the conditions' Avanti. */
    private void startRenewal(String cardFile) throws Exception {
        wizard.click("cardManagementCnsPanel_renew_button_" + certificate(card(cardFile), "CNS0").getSerialNumber());
        wizard.click("cnsAdmKeyDisclaimerPanel_renew_button");
        // Waiting for the checkbox lets callers click on the document panel knowing it is drawn.
        wizard.element("cnsAdmkeyDocumentPanel_disclaimer_cb");
    }

    private void enter(String panel, String input, String code) {
        wizard.type(panel + "_" + input, code);
        wizard.click(panel + "_next_button");
    }

    /**
     * Rereads the file on every call so checks see the card's current state; the IOException is
     * wrapped so this can run inside waitUntil lambdas.
     */
    private JsonObject card(String file) {
        try {
            return wizard.json("cards/" + file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the first object whose label matches, decoded from Base64 DER, or null when none
     * does, which makes callers fail with a null pointer.
     */
    private static X509Certificate certificate(JsonObject card, String label) throws Exception {
        for (JsonElement o : card.getAsJsonArray("objects")) {
            if (label.equals(o.getAsJsonObject().get("label").getAsString())) {
                return parse(Base64.getDecoder().decode(o.getAsJsonObject().get("certificate").getAsString()));
            }
        }
        return null;
    }

    /** The certificate the renewal added to the card: the one not under a label of the sample card. */
    private X509Certificate newCertificate(String file) throws Exception {
        for (JsonElement o : card(file).getAsJsonArray("objects")) {
            JsonObject object = o.getAsJsonObject();
            // The label test runs first; an object whose certificate is JSON null is skipped even
            // under a new label.
            if (!object.get("label").getAsString().startsWith("CNS") && !object.get("certificate").isJsonNull()) {
                return parse(Base64.getDecoder().decode(object.get("certificate").getAsString()));
            }
        }
        throw new AssertionError("no new certificate on the card");
    }

    private X509Certificate ca() throws Exception {
        // CertificateFactory reads the PEM text of the CA file directly.
        try (InputStream in = new FileInputStream(new File(wizard.work, "ca.crt.pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static X509Certificate parse(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
