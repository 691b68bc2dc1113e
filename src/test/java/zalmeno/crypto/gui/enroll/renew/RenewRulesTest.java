/*
 * Tests the renewal rules in two ways: through one program opened once for the whole class, and by
 * calling the renewal functions directly. The setup changes one card file so that card's key
 * diagnostic fails. The GUI test then checks that only that card is marked not renewable. The
 * other tests build RenewData from the card list and the first service record for a card serial.
 * They call the token, OTP and PDATA steps one at a time, with signed tokens made here on the card
 * itself.
 */
package zalmeno.crypto.gui.enroll.renew;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import it.actalis.ellips.capi.cms.CadesSignatureGenerator;
import it.actalis.ellips.capi.cms.CadesSignatureOptions;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.actalis.ellips.capi.provider.ActalisKeyStoreParameters;
import it.actalis.ellips.capi.provider.ActalisProvider;
import it.arubapec.ca.pkcs11.card.Card;
import it.arubapec.ca.pkcs11.card.CardService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.renew.CertificateResponse;
import zalmeno.crypto.gui.Wizard;
import zalmeno.crypto.gui.enroll.data.RenewData;
import zalmeno.crypto.gui.enroll.data.RenewDuplicatedContact;
import zalmeno.crypto.gui.enroll.data.RenewFailureState;
import zalmeno.crypto.gui.enroll.functionality.Renew;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the renewal rests on: the key diagnostic (job J5), the signed-token and OTP checks of the
 * session, and the PDATA hash check. One program runs for the whole class.
 */
class RenewRulesTest {

    /**
     * Shared by every test: it is prepared and opened once in start, so all tests work on the same
     * work folder and the same running program.
     */
    private static Wizard wizard;

    @BeforeAll
    static void start() throws Exception {
        // Prepared but not yet opened, so the card file can be edited first and the program opened
        // afterwards starts with openCns set to false for that card.
        wizard = Wizard.prepare();
        // the duplicate-contact card cannot take a CNS key: its key diagnostic fails
        Path card = new File(wizard.work, "cards/renewal-duplicate.json").toPath();
        JsonObject json = JsonParser.parseString(Files.readString(card)).getAsJsonObject();
        json.addProperty("openCns", false);
        Files.writeString(card, json.toString());
        wizard.open();
    }

    @Test
    void failedKeyDiagnosticMarksTheCardNotRenewable() throws Exception {
        // Card 0000200002 goes through the disclaimer and its PIN. The failed diagnostic brings
        // back the card list with that card's not-renewable label, and card 0000200001's renew
        // button is still shown, so the failure marks one card only.
        wizard.click("cardManagementPanel_renew_button_R-00020000200002");
        wizard.click("cypherDisclaimerPanel_renew_button");
        wizard.type("pinCodeEntryPanel_pinInput", "22334455");
        wizard.click("pinCodeEntryPanel_next_button");
        wizard.waitForText("cardManagementPanel_cardNotRenewable_0000200002", "Smartcard non rinnovabile");
        assertTrue(wizard.element("cardManagementPanel_renew_button_R-00010000200001").isDisplayed());
    }

    @Test
    void sessionNeedsAFreshTokenOfTheRenewalAndEachOtpOnce() throws Exception {
        // The renewal of card 0000200001, which every token below is checked against.
        RenewData data = renewal("0000200001");
        String now = String.valueOf(System.currentTimeMillis());
        // A current token signed on a different card, with that card's PIN, is refused, and the
        // failure is recorded in the data as VERIFY_TOKEN.
        assertThrows(CMSException.class, () -> Renew.verifyToken(data, token(card("0000300001"), "44556677", "DS0", now)));
        assertEquals(RenewFailureState.VERIFY_TOKEN, data.getFailureState());
        // The L makes the product a long: 30 * 24 * 60 * 60 * 1000 is 2,592,000,000 ms, which is
        // above the int maximum of 2,147,483,647, so in int arithmetic it would wrap to a negative
        // value.
        String monthAgo = String.valueOf(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
        // The renewal's own card and PIN are refused as well when the signed time is a month old.
        assertThrows(CMSException.class, () -> Renew.verifyToken(data, token(data.getCard(), "11223344", "DS0", monthAgo)));
        // A current token from the renewal's own card, signed with the CNS0 key, is accepted and
        // leaves a session token in the data.
        Renew.verifyToken(data, token(data.getCard(), "11223344", "CNS0", now));
        assertNotNull(data.getVerifyTokenResponse().getSessionToken());

        Renew.inviaOTP(data, RenewDuplicatedContact.EMAIL);
        String first = wizard.code("luca.ferrari@example.it");
        // A second send to the same contact; the code is read back again for the same address.
        Renew.inviaOTP(data, RenewDuplicatedContact.EMAIL);
        String second = wizard.code("luca.ferrari@example.it");
        // Two sends can produce the same code, so the first code is only expected to be refused
        // when it differs from the second.
        if (!first.equals(second)) {
            assertThrows(CMSException.class, () -> Renew.verificaOTP(data, first, RenewDuplicatedContact.EMAIL));
        }
        Renew.verificaOTP(data, second, RenewDuplicatedContact.EMAIL);
        // A code that was accepted once is refused the second time.
        assertThrows(CMSException.class, () -> Renew.verificaOTP(data, second, RenewDuplicatedContact.EMAIL));
    }

    @Test
    void pdataIsWrittenOnlyWhenItMatchesItsHash() throws Exception {
        // Card 0000200003's writes show up in renewal-unavailable.json, which the checks below
        // read. Its PIN is set on the data for the PDATA write to the card.
        RenewData data = renewal("0000200003");
        data.setPin("33445566");
        String pdata = data.getCurrentRenew().getPdata_b64();
        String before = cardFile("renewal-unavailable.json").get("pdata").getAsString();
        // The service's PDATA must differ from the card's, or the unchanged-file check after the
        // refusal would prove nothing.
        assertNotEquals(before, pdata);
        // A hash taken from another card's renewal record, so it does not match this PDATA.
        String otherHash = renewal("0000200001").getCurrentRenew().getHpdata();
        data.setCertificateResponse(new CertificateResponse(List.of(), pdata, otherHash));
        // The mismatch throws, and the card file still holds its old PDATA.
        assertThrows(CapiException.class, () -> Renew.updatePDATA(data));
        assertEquals(before, cardFile("renewal-unavailable.json").get("pdata").getAsString());

        // With the renewal's own hash, the same PDATA is written to the card.
        data.setCertificateResponse(new CertificateResponse(List.of(), pdata, data.getCurrentRenew().getHpdata()));
        Renew.updatePDATA(data);
        assertEquals(pdata, cardFile("renewal-unavailable.json").get("pdata").getAsString());
    }

    /**
     * Builds the data a renewal starts from: the card found by serial and the first record the
     * service lists for it.
     */
    private static RenewData renewal(String serial) throws Exception {
        RenewData data = new RenewData();
        data.setCard(card(serial));
        data.setCurrentRenew(Renew.getStatoRinnovo(data.getCard()).get(0));
        return data;
    }

    private static Card card(String serial) {
        // findFirst().get() throws NoSuchElementException when no listed card has that serial.
        return CardService.getInstance().retrieveCardList().stream().filter(c -> serial.equals(c.getSerial())).findFirst().get();
    }

    private static JsonObject cardFile(String name) throws Exception {
        return JsonParser.parseString(Files.readString(new File(wizard.work, "cards/" + name).toPath())).getAsJsonObject();
    }

    /**
     * A signed token as the PIN panel makes it: CAdES-BES enveloping the time in ms, by the key of the label.
     */
    private static String token(Card card, String pin, String label, String time) throws Exception {
        // The session is opened with the PIN before the keystore is loaded over the token. It is
        // closed in finally even when signing throws, so each call opens its own session.
        TokenSpi token = card.getToken();
        token.openSession(false, pin);
        try {
            KeyStore keyStore = KeyStore.getInstance("ActalisKeyStore", new ActalisProvider());
            keyStore.load(new ActalisKeyStoreParameters(token));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CadesSignatureOptions options = new CadesSignatureOptions();
            options.setAlias(label);
            // The signed content is the bytes of the time string. It holds only decimal digits, so
            // the default charset gives the same bytes everywhere.
            options.setInput(DataHandlerBuilder.get().setBytes(time.getBytes()).buildInput());
            options.setOutput(DataHandlerBuilder.get().setOutputStream(out).buildOutput());
            options.setKeyStore(keyStore);
            options.setKeyStorePassword(pin);
            new CadesSignatureGenerator().sign(options);
            // The CAdES output collected in the stream, returned as Base64 text.
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } finally {
            token.closeSession();
        }
    }
}
