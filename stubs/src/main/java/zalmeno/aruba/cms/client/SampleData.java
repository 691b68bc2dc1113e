// Stand-in data maker: makes the sample cards, service records and CA that stand in for real cards and the real
// services (ca.crt.pem, ca.key.pem, cms.json, cards/*.json and link.txt in a target folder), in the formats that
// CardFile, CMSRenew, CMSSelfProvisioning and CnsAdmKey read.
package zalmeno.aruba.cms.client;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.arubapec.ca.pkcs11.card.CardFile;
import secretstoreutils.SecretStore;
import zalmeno.crypto.gui.enroll.data.URLSchemaData;
import zalmeno.enroll.constants.KeyType;

/**
 * Sample data generator: one method per sample card; dates relative to the given time.
 */
public final class SampleData {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping()
            .create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Subject of the stand-in CA (contracts). */
    private static final String CA_SUBJECT = "CN=CA Cittadini Stand-in, O=Regione Esempio, C=IT";
    private static final String ATR_OCS3 = "3B DF 18 00 81 31 FE 7D 00 6B 15 0C 01 81 01 11 01 43 4E 53 10 31 80 E8";
    private static final String ATR_ATHENA = "3B DF 96 00 80 B1 FE 45 1F 83 00 31 C0 64 1A 18 01 00 0F 90 00 52";
    private static final String FACTORY_CODE = "12345678";

    /** Holder data used by the records, the certificates and the PDATA; birth date yyyyMMdd. */
    private record Holder(String cognome, String nome, String cf, String sesso, String nascita, String provNascita,
            String comuneNascita, String via, String civico, String cap, String prov, String belfiore, String comune,
            String email, String cellulare) {
    }

    private static final Holder ROSSI = new Holder("ROSSI", "MARIO", "RSSMRA80A01H501U", "M", "19800101", "RM",
            "Roma", "Via del Corso", "10", "00186", "RM", "H501", "Roma", "mario.rossi@example.it", "+39 333 1234567");
    private static final Holder BIANCHI = new Holder("BIANCHI", "ANNA", null, "F", "19900315", "MI", "Milano",
            "Via Dante", "5", "20121", "MI", "F205", "Milano", "anna.bianchi@example.it", "+39 334 2345678");
    private static final Holder NERI = new Holder("NERI", "GIULIA", "NREGLI85C41D612X", "F", "19850301", "FI",
            "Firenze", "Via dei Servi", "3", "50122", "FI", "D612", "Firenze", "giulia.neri@example.it",
            "+39 335 3456789");
    private static final Holder FERRARI = new Holder("FERRARI", "LUCA", "FRRLCU75D12F205Z", "M", "19750412", "MI",
            "Milano", "Corso Buenos Aires", "22", "20124", "MI", "F205", "Milano", "luca.ferrari@example.it",
            "3471234567");
    private static final Holder COLOMBO = new Holder("COLOMBO", "SARA", "CLMSRA82E52L219W", "F", "19820512", "TO",
            "Torino", "Via Po", "18", "10123", "TO", "L219", "Torino", "famiglia@example.it", "3489876543");
    /** Holder of a renewal without a card, sharing COLOMBO's e-mail. */
    private static final Holder MARINO = new Holder("MARINO", "ELENA", "MRNLNE79A41L219T", "F", "19790101", "TO",
            "Torino", "Via Roma", "7", "10121", "TO", "L219", "Torino", "famiglia@example.it", "3401112223");
    private static final Holder RICCI = new Holder("RICCI", "MARCO", "RCCMRC68H15F839V", "M", "19680615", "NA",
            "Napoli", "Via Toledo", "100", "80134", "NA", "F839", "Napoli", "marco.ricci@example.it", "3395556667");
    private static final Holder GALLI = new Holder("GALLI", "ROBERTO", "GLLRRT72L20H501P", "M", "19720720", "RM",
            "Roma", "Via Appia", "40", "00179", "RM", "H501", "Roma", "roberto.galli@example.it", "3382223334");
    private static final Holder VERDI = new Holder("VERDI", "LUIGI", "VRDLGU70B02F205X", "M", "19700202", "MI",
            "Milano", "Via Torino", "12", "20123", "MI", "F205", "Milano", "luigi.verdi@example.it", "3317778889");
    private static final Holder BRUNO = new Holder("BRUNO", "CHIARA", "BRNCHR79M48D612S", "F", "19790808", "FI",
            "Firenze", "Via Guelfa", "9", "50129", "FI", "D612", "Firenze", "chiara.bruno@example.it", "3324445556");
    private static final Holder GRECO = new Holder("GRECO", "ANDREA", "GRCNDR66T10H501E", "M", "19661210", "RM",
            "Roma", "Via Nazionale", "50", "00184", "RM", "H501", "Roma", "andrea.greco@example.it", "3361212121");
    private static final Holder ESPOSITO = new Holder("ESPOSITO", "GIUSEPPE", "SPSGPP65C05F839T", "M", "19650305",
            "NA", "Napoli", "Via Chiaia", "21", "80121", "NA", "F839", "Napoli", "giuseppe.esposito@example.it",
            "3391234500");
    private static final Holder ROMANO = new Holder("ROMANO", "FRANCESCA", "RMNFNC83P62H501T", "F", "19830922",
            "RM", "Roma", "Via Cavour", "8", "00184", "RM", "H501", "Roma", "francesca.romano@example.it",
            "3357654300");

    private final File cards;
    private final Date now;
    private final JsonArray dossiers = new JsonArray();
    private final JsonObject renewals = new JsonObject();
    private final JsonArray admCards = new JsonArray();
    private String link;

    private SampleData(File folder, Date now) {
        this.cards = new File(folder, "cards");
        this.now = now;
    }

    /**
     * @param args target folder
     */
    public static void main(String[] args) {
        write(new File(args[0]), new Date());
    }

    /**
     * Writes the CA, the service records, the card files and the activation link into the folder.
     */
    public static void write(File folder, Date now) {
        String cms = System.getProperty("enroll.cms");
        try {
            new File(folder, "cards").mkdirs();
            writeCa(folder, now);
            // StandInCa reads the CA next to the records file
            System.setProperty("enroll.cms", new File(folder, "cms.json").getPath());
            SampleData data = new SampleData(folder, now);
            data.emptyActivation();
            data.emptyDocument();
            data.noAtr();
            data.renewal();
            data.renewalDuplicate();
            data.renewalUnavailable();
            data.unknown();
            data.withCertificate();
            data.cns("cns-renewable", "0000500001", VERDI, 60, true, false);
            data.cns("cns-puk", "0000500002", BRUNO, 60, false, false);
            data.cns("cns-renewed", "0000500003", GRECO, 60, true, true);
            data.cns("cns-expired", "0000500004", ESPOSITO, -30, true, false);
            data.cns("cns-refused", "0000500005", ROMANO, 60, true, false);
            data.admCards.get(data.admCards.size() - 1).getAsJsonObject().addProperty("rifiuta", true);
            data.writeRecords(folder);
        } finally {
            if (cms == null)
                System.clearProperty("enroll.cms");
            else
                System.setProperty("enroll.cms", cms);
        }
    }

    // ---- sample cards

    /** Empty card with ATR, factory codes, a CNS_FD dossier by fiscal code and the link for it. */
    private void emptyActivation() {
        save("empty-activation", card("0000100001", ATR_OCS3, "OCS3", FACTORY_CODE, FACTORY_CODE));
        JsonObject dossier = dossier("K7Q4M2XA", "SP-0001", ROSSI, "CNS_FD");
        dossiers.add(dossier);
        renewals.add("0000100001", new JsonArray());
        URLSchemaData token = new URLSchemaData();
        token.setCodice_attivazione("K7Q4M2XA");
        token.setId_pratica("SP-0001");
        token.setStato(SelfProvisioningState.valueOf(dossier.get("stato").getAsString()));
        token.setCodicefiscale(ROSSI.cf());
        link = "arubaenroll://attivazione?token="
                + SecretStore.CryptByPassword("password", "K7Q4M2XA", new Gson().toJson(token));
    }

    /** Empty card with ATR and a dossier of a holder identified by an identity card (IDC, IT). */
    private void emptyDocument() {
        save("empty-document", card("0000100002", ATR_OCS3, "OCS3", FACTORY_CODE, FACTORY_CODE));
        JsonObject dossier = dossier("D3N8P5RT", "SP-0002", BIANCHI, "CNS_FD");
        dossier.addProperty("tipoDocumento", "IDC");
        dossier.addProperty("nazioneDocumento", "IT");
        dossier.addProperty("numeroDocumento", "CA12345AB");
        dossiers.add(dossier);
        renewals.add("0000100002", new JsonArray());
    }

    /** Empty card whose ATR was not read: the list offers a purchase. */
    private void noAtr() {
        CardFile c = card("0000100003", null, "ATE", FACTORY_CODE, FACTORY_CODE);
        c.manufacturer = null;
        c.version = null;
        save("no-atr", c);
        renewals.add("0000100003", new JsonArray());
    }

    /** DS and CNS certificates ending in 3 weeks, renewal AS, SPA with price, payment links and billing data. */
    private void renewal() {
        CardFile c = card("0000200001", ATR_OCS3, "OCS3", "11223344", "55667788");
        JsonObject record = renewalCard(c, FERRARI, "R-0001");
        record.addProperty("tipoRinnovo", "M");
        record.addProperty("prezzoRinnovo", "30,00");
        record.addProperty("urlCreditCard", "https://pagamenti.example.it/carta?pratica=R-0001");
        record.addProperty("urlPaypal", "https://pagamenti.example.it/paypal?pratica=R-0001");
        record.addProperty("organizzazione", "Studio Ferrari");
        record.addProperty("cfpiva", "01234567890");
        record.addProperty("titolo", "Dott.");
        record.addProperty("certificate_description", "Firma digitale e CNS");
        JsonObject billing = new JsonObject();
        billing.addProperty("ragioneSociale", "Studio Ferrari");
        billing.addProperty("codiceFiscale", FERRARI.cf());
        billing.addProperty("partitaIva", "01234567890");
        billing.addProperty("indirizzo", "Corso Buenos Aires 22");
        billing.addProperty("cap", "20124");
        billing.addProperty("comune", "Milano");
        billing.addProperty("provincia", "MI");
        record.add("datiFatturazione", billing);
        record.getAsJsonArray("messaggi").add(message("5",
                "Il pagamento del rinnovo va completato entro 30 giorni."));
        save("renewal", c);
    }

    /**
     * Renewal of a holder whose e-mail is also the e-mail of another holder (a finished renewal without a card,
     * whose mobile is reserved to that holder); paid by a convention.
     */
    private void renewalDuplicate() {
        CardFile c = card("0000200002", ATR_OCS3, "OCS3", "22334455", "66778899");
        JsonObject record = renewalCard(c, COLOMBO, "R-0002");
        record.addProperty("codiceConvenzione", "CONV-0042");
        record.addProperty("paymentChargedToConvention", true);
        save("renewal-duplicate", c);

        JsonObject other = new JsonObject();
        other.addProperty("idPraticaRinnovo", "R-0000");
        other.addProperty("serialeCarta", "0000299999");
        other.addProperty("statoRinnovo", "CF");
        other.addProperty("tipoProcedura", "CNS_FD");
        other.add("cert", new JsonArray());
        other.add("certs", new JsonArray());
        other.add("titolare", renewalHolder(MARINO));
        other.add("deroghe", new JsonArray());
        other.add("recapitiEsclusivi", strings("MOBILE"));
        renewals.add("0000299999", records(other));
    }

    /** Renewal not available now (disponibilita "0") with its type-4 message. */
    private void renewalUnavailable() {
        CardFile c = card("0000200003", ATR_OCS3, "OCS3", "33445566", "77889900");
        JsonObject record = renewalCard(c, RICCI, "R-0003");
        record.addProperty("disponibilita", "0");
        record.addProperty("prezzoRinnovo", "30,00");
        record.getAsJsonArray("messaggi").add(message("4",
                "Il rinnovo di questa carta non è al momento disponibile. Riprova tra qualche giorno."));
        save("renewal-unavailable", c);
    }

    /** A DS certificate of a card the renewal service does not know (error 193). */
    private void unknown() {
        CardFile c = card("0000300001", ATR_OCS3, "OCS3", "44556677", "88990011");
        certify(c, "DS0", KeyType.DS, 2048, dsSubject(GALLI), days(-730), days(365));
        save("unknown", c);
    }

    /** A DS certificate and a custom PIN, no renewal, and an FD dossier of the same holder. */
    private void withCertificate() {
        CardFile c = card("0000400001", ATR_OCS3, "OCS3", "13572468", "24681357");
        certify(c, "DS0", KeyType.DS, 2048, dsSubject(NERI), days(-365), days(730));
        save("with-certificate", c);
        dossiers.add(dossier("C9W2H6LM", "SP-0003", NERI, "FD"));
        renewals.add("0000400001", new JsonArray());
    }

    /**
     * CNS card for the admin-key renewal: a CNS certificate issued before 2021-02-01 ending in {@code days} days
     * (negative: expired), PDATA and the admin-key record. Without dsFs the PUK is asked; renewed adds a newer
     * valid certificate with the same subject.
     */
    private void cns(String name, String serial, Holder h, int days, boolean dsFs, boolean renewed) {
        CardFile c = card(serial, ATR_ATHENA, "ATHENA", "246810", "13579135");
        c.dsFs = dsFs;
        Date from = new GregorianCalendar(2020, Calendar.JUNE, 1).getTime();
        certify(c, "CNS0", KeyType.CNS, 1024, cnsSubject(h, serial), from, days(days));
        if (renewed)
            certify(c, "CNS1", KeyType.CNS, 1024, cnsSubject(h, serial), days(-30), days(3 * 365));
        c.pdata = pdata(h, from, days(days));
        save(name, c);
        renewals.add(serial, new JsonArray());
        if (renewed)
            return;
        JsonObject adm = new JsonObject();
        adm.addProperty("serialeCarta", serial);
        adm.addProperty("cn", h.cf() + "/" + serial);
        adm.addProperty("codiceFiscale", h.cf());
        adm.addProperty("nome", h.nome());
        adm.addProperty("cognome", h.cognome());
        adm.addProperty("admSecret", c.admSecret);
        adm.addProperty("rifiuta", false);
        admCards.add(adm);
    }

    // ---- records

    /** A self-provisioning dossier in state AA for any card. */
    private static JsonObject dossier(String code, String id, Holder h, String procedure) {
        JsonObject d = new JsonObject();
        d.addProperty("codiceAttivazione", code);
        d.addProperty("idPratica", id);
        d.addProperty("codiceFiscale", h.cf());
        d.add("serialeCarta", null);
        d.addProperty("cellulare", h.cellulare());
        d.addProperty("stato", "AA");
        d.addProperty("tipoProcedura", procedure);
        d.addProperty("tipo_cns", "1");
        d.addProperty("country_fd", "IT");
        d.addProperty("country_cns", "IT");
        d.addProperty("dim_key_fd", "2048");
        d.addProperty("dim_key_cns", "1024");
        JsonObject t = new JsonObject();
        t.addProperty("codiceEmittente", "05");
        t.addProperty("cognome", h.cognome());
        t.addProperty("nome", h.nome());
        t.addProperty("dataDiNascita", ddMMyyyy(h));
        t.addProperty("sesso", h.sesso());
        t.addProperty("cittadinanza", "ITA");
        t.addProperty("comuneDiNascita", h.comuneNascita().toUpperCase());
        t.addProperty("comuneResidenza", h.comune().toUpperCase());
        t.addProperty("indirizzoResidenza", (h.via() + " " + h.civico()).toUpperCase());
        d.add("titolare", t);
        return d;
    }

    /**
     * DS and CNS certificates (3 years, ending 3 weeks from now) on the card, and its renewal record in state AS,
     * SPA, procedure CNS_FD with the conditions (messages 1 to 3).
     */
    private JsonObject renewalCard(CardFile c, Holder h, String id) {
        X509Certificate ds = certify(c, "DS0", KeyType.DS, 2048, dsSubject(h), days(21 - 3 * 365), days(21));
        X509Certificate cns = certify(c, "CNS0", KeyType.CNS, 1024, cnsSubject(h, c.serial), days(21 - 3 * 365),
                days(21));
        c.pdata = pdata(h, days(21 - 3 * 365), days(21));
        JsonObject r = new JsonObject();
        r.addProperty("idPraticaRinnovo", id);
        r.addProperty("serialeCarta", c.serial);
        r.addProperty("statoRinnovo", "AS");
        r.addProperty("tipoProcedura", "CNS_FD");
        r.addProperty("canaleDiVendita", "SPA");
        r.add("codiceConvenzione", null);
        r.addProperty("paymentChargedToConvention", false);
        r.addProperty("disponibilita", "1");
        JsonArray messages = new JsonArray();
        messages.add(message("1", "Accetto le <a href=\"https://www.example.it/condizioni\">condizioni generali</a>"
                + " del servizio di rinnovo."));
        messages.add(message("2", "Approvo le <a href=\"https://www.example.it/clausole\">clausole</a> ai sensi"
                + " degli artt. 1341 e 1342 c.c."));
        messages.add(message("3", "Dichiaro di aver letto l'<a href=\"https://www.example.it/privacy\">informativa"
                + " sul trattamento dei dati personali</a>."));
        r.add("messaggi", messages);
        JsonArray certInfo = new JsonArray();
        certInfo.add(certInfo("2", ds, "2048"));
        certInfo.add(certInfo("1", cns, "1024"));
        r.add("cert", certInfo);
        r.add("certs", strings(der(ds), der(cns)));
        r.add("titolare", renewalHolder(h));
        r.add("deroghe", new JsonArray());
        r.add("recapitiEsclusivi", new JsonArray());
        renewals.add(c.serial, records(r));
        return r;
    }

    private static JsonObject certInfo(String type, X509Certificate cert, String keySize) {
        JsonObject i = new JsonObject();
        i.addProperty("tipo", type);
        i.addProperty("seriale", cert.getSerialNumber().toString());
        i.addProperty("ca", CA_SUBJECT);
        i.addProperty("dim_key", keySize);
        i.addProperty("country", "IT");
        return i;
    }

    /** The holder of a renewal record (field names of VerifyTokenResponse). */
    private static JsonObject renewalHolder(Holder h) {
        JsonObject t = new JsonObject();
        t.addProperty("cognome", h.cognome());
        t.addProperty("nome", h.nome());
        t.addProperty("codiceFiscale", h.cf());
        t.addProperty("sesso", h.sesso());
        t.addProperty("dataNascita", h.nascita());
        t.addProperty("nazioneNascita", "IT");
        t.addProperty("luogoNascitaEstero", "");
        t.addProperty("codiceProvinciaNascita", h.provNascita());
        t.addProperty("comuneNascita", h.comuneNascita());
        t.addProperty("viaResidenza", h.via());
        t.addProperty("civicoResidenza", h.civico());
        t.addProperty("capResidenza", h.cap());
        t.addProperty("codiceProvinciaResidenza", h.prov());
        t.addProperty("codiceBelfioreComuneResidenza", h.belfiore());
        t.addProperty("comuneResidenza", h.comune());
        t.addProperty("email", h.email());
        t.addProperty("cellulare", h.cellulare());
        t.addProperty("telefono", "02" + h.cellulare().substring(h.cellulare().length() - 7));
        return t;
    }

    /** A renewal message: type and Base64 of the UTF-8 HTML text. */
    private static JsonObject message(String type, String html) {
        JsonObject m = new JsonObject();
        m.addProperty("tipo", type);
        m.addProperty("msg", Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
        return m;
    }

    /** Writes cms.json and link.txt. */
    private void writeRecords(File folder) {
        JsonObject messages = new JsonObject();
        messages.addProperty("upd_titolare_01", "L'indirizzo e-mail indicato è già assegnato a un altro titolare.");
        messages.addProperty("upd_titolare_02", "Il numero di cellulare indicato è già assegnato a un altro titolare.");
        JsonObject renew = new JsonObject();
        renew.add("messaggiErrore", messages);
        renew.add("carte", renewals);
        JsonObject admKey = new JsonObject();
        admKey.addProperty("fuoriServizio", false);
        admKey.add("carte", admCards);
        JsonObject root = new JsonObject();
        root.add("atrBlacklist", new JsonArray());
        root.add("selfProvisioning", dossiers);
        root.add("renew", renew);
        root.add("admKey", admKey);
        text(new File(folder, "cms.json"), GSON.toJson(root));
        text(new File(folder, "link.txt"), link + "\n");
    }

    // ---- cards, keys and certificates

    /** A card with the family's factory codes, 3 tries each, open CNS area, DS file system and admin secret. */
    private static CardFile card(String serial, String atr, String family, String pin, String puk) {
        CardFile c = new CardFile();
        c.serial = serial;
        c.atr = atr;
        c.family = family;
        c.defaultPin = FACTORY_CODE;
        c.defaultPuk = FACTORY_CODE;
        c.pin = pin;
        c.puk = puk;
        c.pinTries = 3;
        c.pukTries = 3;
        c.manufacturer = "IDEMIA";
        c.version = "9.0";
        c.openCns = true;
        c.dsFs = true;
        byte[] secret = new byte[16];
        RANDOM.nextBytes(secret);
        c.admSecret = Base64.getEncoder().encodeToString(secret);
        return c;
    }

    private void save(String name, CardFile c) {
        text(new File(cards, name + ".json"), GSON.toJson(c));
    }

    /**
     * A new key pair on the card under the label and its certificate from the stand-in CA.
     */
    private static X509Certificate certify(CardFile c, String label, KeyType type, int bits, String subject,
            Date from, Date to) {
        KeyPair keys = keyPair(bits);
        try {
            X509Certificate cert = StandInCa.issue(new JcaPKCS10CertificationRequestBuilder(new X500Name("C=IT"),
                    keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())),
                    subject, type, from, to);
            CardFile.CardObject o = new CardFile.CardObject();
            o.label = label;
            o.area = type.name();
            o.privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
            o.publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
            o.certificate = der(cert);
            c.objects.add(o);
            return cert;
        } catch (OperatorCreationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Subject of a DS certificate, as the services issue it. */
    private static String dsSubject(Holder h) {
        return StandInCa.subject("IT", h.cognome(), h.nome(), "TINIT-" + h.cf(), h.cognome() + " " + h.nome());
    }

    /** Subject of a CNS certificate: CN = fiscal code / card serial. */
    private static String cnsSubject(Holder h, String serial) {
        return StandInCa.subject("IT", h.cognome(), h.nome(), null, h.cf() + "/" + serial);
    }

    /**
     * Base64 PDATA (contracts' layout): issuer, issue and expiry dates, then the holder's data.
     */
    private static String pdata(Holder h, Date from, Date to) {
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
        String pdata = StandInCa.pdata("Regione Esempio", format.format(from), format.format(to), h.cognome(),
                h.nome(), ddMMyyyy(h), h.sesso(), "", h.cf(), "ITA", h.comuneNascita().toUpperCase(), "", "",
                h.comune().toUpperCase(), (h.via() + " " + h.civico()).toUpperCase(), "");
        return Base64.getEncoder().encodeToString(pdata.getBytes(StandardCharsets.US_ASCII));
    }

    /** Self-signed CA certificate and key (RSA 2048), valid 10 years before and 20 after now. */
    private static void writeCa(File folder, Date now) {
        KeyPair keys = keyPair(2048);
        try {
            X500Name name = new X500Name(CA_SUBJECT);
            Calendar from = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            from.setTime(now);
            from.add(Calendar.YEAR, -10);
            Calendar to = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            to.setTime(now);
            to.add(Calendar.YEAR, 20);
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                    new BigInteger(63, RANDOM).add(BigInteger.ONE), from.getTime(), to.getTime(), name,
                    keys.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            builder.addExtension(Extension.subjectKeyIdentifier, false,
                    new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.getPublic()));
            X509Certificate ca = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
            text(new File(folder, "ca.crt.pem"), pem(ca));
            text(new File(folder, "ca.key.pem"), pem(new JcaPKCS8Generator(keys.getPrivate(), null)));
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalStateException("Cannot make the CA", e);
        }
    }

    private static KeyPair keyPair(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- small helpers

    /** The date n days from now. */
    private Date days(int n) {
        return new Date(now.getTime() + n * 24L * 60 * 60 * 1000);
    }

    private static String ddMMyyyy(Holder h) {
        return h.nascita().substring(6) + h.nascita().substring(4, 6) + h.nascita().substring(0, 4);
    }

    private static String der(X509Certificate cert) {
        try {
            return Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        for (String v : values)
            array.add(v);
        return array;
    }

    private static JsonArray records(JsonObject... records) {
        JsonArray array = new JsonArray();
        for (JsonObject r : records)
            array.add(r);
        return array;
    }

    private static String pem(Object object) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }

    private static void text(File file, String text) {
        try {
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
