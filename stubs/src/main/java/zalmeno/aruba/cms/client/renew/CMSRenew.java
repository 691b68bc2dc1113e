// Stand-in for the card-management service's renewal client: instead of calling the service it does the
// service's checks and work itself, on the renewal records in the "renew" section of the service records
// (ServiceRecords, file named by the system property "enroll.cms"), and issues the certificates with StandInCa.
// A record holds the fields of GetStatoRinnovoResponse plus the holder, the certificates and the session state.
package zalmeno.aruba.cms.client.renew;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import zalmeno.aruba.cms.client.CMSError;
import zalmeno.aruba.cms.client.CMSErrorCode;
import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.ProcedureType;
import zalmeno.aruba.cms.client.RenewState;
import zalmeno.aruba.cms.client.ServiceRecords;
import zalmeno.aruba.cms.client.StandInCa;
import zalmeno.aruba.cms.client.renew.bean.CertificateInfoBean;
import zalmeno.aruba.cms.client.renew.bean.CertificateToGenerateBean;
import zalmeno.aruba.cms.client.renew.bean.Contact;
import zalmeno.aruba.cms.client.renew.bean.GeneratedCertificateBean;
import zalmeno.aruba.cms.client.renew.bean.OTPContact;
import zalmeno.enroll.constants.KeyType;

/**
 * Renewal service. Every call reads the records, checks the request, changes the renewal and writes the records
 * back. A refusal is a CMSException with an error code (193: unknown card; 191/192: ATR lists; the
 * CMSErrorCode codes otherwise); a failure of the service itself (records file, CA) is a CMSException without
 * error, as a transport failure would be.
 */
public class CMSRenew {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Largest distance between the signed token's time and now. */
    private static final long TOKEN_WINDOW_MS = 24L * 60 * 60 * 1000;
    /** Validity of an OTP. */
    private static final long OTP_VALIDITY_MS = 10L * 60 * 1000;
    /** Municipality list of the program, used to name the municipality of a Belfiore code. */
    private static final String MUNICIPALITIES = "/zalmeno/crypto/gui/enroll/data/Elenco-comuni-italiani.json";

    private static final String EMAIL = "EMAIL";
    private static final String MOBILE = "MOBILE";

    /**
     * Nothing to connect to: the records are read on every call.
     */
    public CMSRenew(NetworkConfig networkConfig, String username, String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException {
    }

    /**
     * The renewals of a card (also finished ones). For CNS procedures without a stored PDATA, the PDATA the
     * renewal would write today.
     */
    public List<GetStatoRinnovoResponse> getStatoRinnovo(GetStatoRinnovoRequest request) throws CMSException {
        return serve("getStatoRinnovo", root -> {
            List<GetStatoRinnovoResponse> renewals = new ArrayList<>();
            for (JsonElement record : records(root, request.getSerialeCarta())) {
                GetStatoRinnovoResponse renewal = GSON.fromJson(record, GetStatoRinnovoResponse.class);
                if (renewal.getTipoProcedura() != ProcedureType.FD && renewal.getPdata_b64() == null) {
                    Date[] validity = StandInCa.validity();
                    byte[] pdata = pdata(holder(record.getAsJsonObject()), validity[0], validity[1]);
                    renewal.setPdata_b64(b64(pdata));
                    renewal.setHpdata(b64(StandInCa.digest("SHA-1", pdata)));
                }
                renewals.add(renewal);
            }
            return renewals;
        });
    }

    /**
     * Opens a session: ATR lists, signed token (signer among the renewal's certificates, time within 24 hours of
     * now), then a new session token, the holder's data and the contact check.
     */
    public VerifyTokenResponse verifyToken(VerifyTokenRequest request) throws CMSException {
        return serve("verifyToken", root -> {
            if (ServiceRecords.atrListed(root, "atrBlacklist", request.getAtr()))
                throw new Refused(CMSErrorCode.ATR_BLACKLIST.getCode(), "ATR blacklisted: " + request.getAtr());
            if (root.get("atrWhitelist") instanceof JsonArray
                    && !ServiceRecords.atrListed(root, "atrWhitelist", request.getAtr()))
                throw new Refused(CMSErrorCode.ATR_WHITELIST.getCode(), "ATR not whitelisted: " + request.getAtr());
            JsonObject record = openRecord(root, request.getSerialeCarta(), request.getIdPraticaRinnovo());
            checkSignedToken(record, request.getSignedToken());

            byte[] random = new byte[32];
            RANDOM.nextBytes(random);
            String sessionToken = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            record.addProperty("sessionToken", sessionToken);

            JsonObject holder = holder(record);
            VerifyTokenResponse response = GSON.fromJson(holder, VerifyTokenResponse.class);
            response.setSerialeCarta(request.getSerialeCarta());
            response.setSessionToken(sessionToken);
            response.setMessaggiErrore(ServiceRecords.messages(section(root).getAsJsonObject("messaggiErrore")));
            UpdateTitolareResponse contacts = checkContacts(root, record, s(holder, "email"), s(holder, "cellulare"),
                    false, false);
            response.setEsitoRecapiti(contacts.getEsitoRecapiti());
            response.setEccezioni(contacts.getEccezioni());
            response.setDeroghe(contacts.getDeroghe());
            return response;
        });
    }

    /**
     * Sends a new 6-digit OTP to each contact (to otp.txt); it replaces the earlier one for the same contact.
     */
    public void inviaOTP(OTPRequest request) throws CMSException {
        List<String[]> sent = serve("inviaOTP", root -> {
            JsonObject record = session(root, request);
            List<String[]> codes = new ArrayList<>();
            for (OTPContact contact : request.getRecapiti()) {
                if (!EMAIL.equals(contact.getKey()) && !MOBILE.equals(contact.getKey())
                        || s(contact.getValue()).isEmpty())
                    throw refused("contact not valid: " + contact.getKey() + " " + contact.getValue());
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                JsonArray otps = array(record, "otp");
                findContact(otps, contact.getKey(), contact.getValue(), true);
                JsonObject otp = contact(contact.getKey(), contact.getValue());
                otp.addProperty("hash", b64(StandInCa.digest("SHA-256", code.getBytes(StandardCharsets.UTF_8))));
                otp.addProperty("scadenza", System.currentTimeMillis() + OTP_VALIDITY_MS);
                otps.add(otp);
                codes.add(new String[] { contact.getValue(), code });
            }
            return codes;
        });
        for (String[] code : sent)
            ServiceRecords.deliver(code[0], code[1]);
    }

    /**
     * Checks each typed OTP (Base64 of SHA-256) against the last one sent to the contact, which it uses up;
     * the contact is then confirmed.
     */
    public void verificaOTP(OTPRequest request) throws CMSException {
        serve("verificaOTP", root -> {
            JsonObject record = session(root, request);
            for (OTPContact contact : request.getRecapiti()) {
                JsonObject otp = findContact(array(record, "otp"), contact.getKey(), contact.getValue(), true);
                if (otp == null || otp.get("scadenza").getAsLong() < System.currentTimeMillis()
                        || !otp.get("hash").getAsString().equals(contact.getOtp()))
                    throw refused("OTP wrong or expired for " + contact.getValue());
                JsonArray confirmed = array(record, "recapitiConfermati");
                findContact(confirmed, contact.getKey(), contact.getValue(), true);
                confirmed.add(contact(contact.getKey(), contact.getValue()));
            }
            return null;
        });
    }

    /**
     * Contact check of the new data (a contact reserved to another holder is refused), then, when it is OK,
     * stores the holder's residence and contacts.
     */
    public UpdateTitolareResponse updateTitolare(UpdateTitolareRequest request) throws CMSException {
        return serve("updateTitolare", root -> {
            JsonObject record = session(root, request);
            UpdateTitolareResponse response = checkContacts(root, record, request.getEmail(), request.getCellulare(),
                    request.isForzaRecapiti(), true);
            if ("OK".equals(response.getEsitoRecapiti())) {
                JsonObject holder = holder(record);
                holder.addProperty("viaResidenza", request.getViaResidenza());
                holder.addProperty("civicoResidenza", request.getCivicoResidenza());
                holder.addProperty("capResidenza", request.getCapResidenza());
                holder.addProperty("codiceProvinciaResidenza", request.getCodiceProvinciaResidenza());
                holder.addProperty("codiceBelfioreComuneResidenza", request.getCodiceBelfioreComuneResidenza());
                String municipality = municipality(request.getCodiceBelfioreComuneResidenza());
                if (municipality != null)
                    holder.addProperty("comuneResidenza", municipality);
                holder.addProperty("email", request.getEmail());
                holder.addProperty("cellulare", request.getCellulare());
                holder.addProperty("telefono", request.getTelefono());
            }
            return response;
        });
    }

    /**
     * The renewal form (state AS), one PDF page with the holder's data.
     */
    public GetPDFRinnovoResponse getPDFRinnovo(GetPDFRinnovoRequest request) throws CMSException {
        return serve("getPDFRinnovo", root -> {
            JsonObject record = session(root, request);
            requireState(record, RenewState.AS);
            return new GetPDFRinnovoResponse(b64(form(record)));
        });
    }

    /**
     * Takes the signed form (state AS): a PDF whose signature covers the whole file and is by the renewal's DS
     * certificate (by its CNS certificate when it has no DS); the renewal moves to AR.
     */
    public void uploadModuloFirmato(UploadModuloFirmatoRequest request) throws CMSException {
        serve("uploadModuloFirmato", root -> {
            JsonObject record = session(root, request);
            requireState(record, RenewState.AS);
            if (!"pdf".equalsIgnoreCase(request.getPdf_rinnovo_b64_estensione()))
                throw refused("not a PDF: " + request.getPdf_rinnovo_b64_estensione());
            checkSignedForm(record, Base64.getMimeDecoder().decode(request.getPdf_rinnovo_b64()));
            record.addProperty("statoRinnovo", RenewState.AR.name());
            return null;
        });
    }

    /**
     * Issues the certificates (state AR): each CSR a valid PKCS#10 for a certificate of the renewal, subject
     * "C=country", RSA key of the renewal's size (CNS/AUTH: also the client's "cns.keySize" override), for 3
     * years; for CNS procedures also the new PDATA. The renewal moves to AI.
     */
    public CertificateResponse generateCertificate(GenerateCertificateRequest request) throws CMSException {
        return serve("generateCertificate", root -> {
            JsonObject record = session(root, request);
            requireState(record, RenewState.AR);
            GetStatoRinnovoResponse renewal = GSON.fromJson(record, GetStatoRinnovoResponse.class);
            if (request.getCert() == null || request.getCert().isEmpty())
                throw refused("no certificate requested");
            JsonObject holder = holder(record);
            Date[] validity = StandInCa.validity();
            List<GeneratedCertificateBean> issued = new ArrayList<>();
            for (CertificateToGenerateBean wanted : request.getCert()) {
                CertificateInfoBean info = renewal.getCert().stream()
                        .filter(c -> c.getTipo().equals(wanted.getTipo())).findFirst()
                        .orElseThrow(() -> refused("certificate type not in the renewal: " + wanted.getTipo()));
                PKCS10CertificationRequest csr = checkCsr(wanted, info);
                KeyType type = "2".equals(info.getTipo()) ? KeyType.DS
                        : "1".equals(info.getTipo()) ? KeyType.CNS : KeyType.AUTH;
                try {
                    String name = s(holder, "cognome") + " " + s(holder, "nome");
                    X509Certificate certificate = StandInCa.issue(csr, StandInCa.subject(info.getCountry(),
                            s(holder, "cognome"), s(holder, "nome"), "TINIT-" + s(holder, "codiceFiscale"), name),
                            type, validity[0], validity[1]);
                    issued.add(new GeneratedCertificateBean(info.getTipo(), b64(certificate.getEncoded())));
                } catch (IllegalArgumentException e) {
                    throw refused("CSR of type " + info.getTipo() + " not valid: " + e.getMessage());
                } catch (CertificateEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            CertificateResponse response;
            if (renewal.getTipoProcedura() == ProcedureType.FD) {
                response = new CertificateResponse(issued, null, null);
            } else {
                byte[] pdata = pdata(holder, validity[0], validity[1]);
                response = new CertificateResponse(issued, b64(pdata), b64(StandInCa.digest("SHA-1", pdata)));
                record.addProperty("pdata_b64", response.getPdata_b64());
                record.addProperty("hpdata", response.getHpdata());
            }
            record.add("certificatiEmessi", GSON.toJsonTree(response));
            record.addProperty("statoRinnovo", RenewState.AI.name());
            return response;
        });
    }

    /**
     * The certificates already issued (state AI).
     */
    public CertificateResponse getCertificate(GetCertificateRequest request) throws CMSException {
        return serve("getCertificate", root -> {
            JsonObject record = session(root, request);
            requireState(record, RenewState.AI);
            return GSON.fromJson(record.get("certificatiEmessi"), CertificateResponse.class);
        });
    }

    /**
     * The new certificates are installed (state AI): the renewal moves to AC.
     */
    public void setAC(SetACRequest request) throws CMSException {
        serve("setAC", root -> {
            JsonObject record = session(root, request);
            requireState(record, RenewState.AI);
            record.addProperty("statoRinnovo", RenewState.AC.name());
            return null;
        });
    }

    /**
     * The renewal is finished (state AC): it moves to CF and its session ends; it stays listed.
     */
    public void finalizeRenew(FinalizeRenewRequest request) throws CMSException {
        serve("finalizeRenew", root -> {
            JsonObject record = session(root, request);
            requireState(record, RenewState.AC);
            record.addProperty("statoRinnovo", RenewState.CF.name());
            record.remove("sessionToken");
            return null;
        });
    }

    // ---- records

    /**
     * Runs one call on the records, turning refusals and failures into CMSException.
     */
    private static <T> T serve(String call, Function<JsonObject, T> work) throws CMSException {
        try {
            return ServiceRecords.update(work);
        } catch (Refused e) {
            logger.warn("renewal service, {} refused: {}", call, e.getMessage());
            throw new CMSException(e.error, call + ": " + e.getMessage());
        } catch (RuntimeException e) {
            logger.error("renewal service, " + call + " failed", e);
            throw new CMSException((CMSError) null, call + ": " + e);
        }
    }

    private static JsonObject section(JsonObject root) {
        JsonObject renew = root.getAsJsonObject("renew");
        return renew == null ? new JsonObject() : renew;
    }

    /**
     * The card's renewals; code 193 when the card is unknown.
     */
    private static JsonArray records(JsonObject root, String serial) {
        JsonObject cards = section(root).getAsJsonObject("carte");
        if (cards == null || !cards.has(serial))
            throw new Refused("193", "no renewal data for card " + serial);
        return cards.getAsJsonArray(serial);
    }

    /**
     * The card's renewal with this id, not finished (CF) nor refused (CR).
     */
    private static JsonObject openRecord(JsonObject root, String serial, String id) {
        for (JsonElement record : records(root, serial)) {
            if (s(record.getAsJsonObject(), "idPraticaRinnovo").equals(id)) {
                RenewState state = state(record.getAsJsonObject());
                if (state == RenewState.CF || state == RenewState.CR)
                    throw refused("renewal " + id + " is closed (" + state + ")");
                return record.getAsJsonObject();
            }
        }
        throw refused("renewal " + id + " not found for card " + serial);
    }

    /**
     * The open renewal of a request carrying the session token that verifyToken gave.
     */
    private static JsonObject session(JsonObject root, SessionRequest request) {
        JsonObject record = openRecord(root, request.getSerialeCarta(), request.getIdPraticaRinnovo());
        if (request.getSessionToken() == null || !request.getSessionToken().equals(s(record, "sessionToken")))
            throw refused("session token not valid for renewal " + request.getIdPraticaRinnovo());
        return record;
    }

    private static RenewState state(JsonObject record) {
        return RenewState.valueOf(s(record, "statoRinnovo"));
    }

    private static void requireState(JsonObject record, RenewState state) {
        if (state(record) != state)
            throw refused("renewal in state " + state(record) + ", " + state + " required");
    }

    private static JsonObject holder(JsonObject record) {
        return record.getAsJsonObject("titolare");
    }

    // ---- checks

    /**
     * The signed token: CMS SignedData enveloping the time in ms as decimal text, signed by one of the renewal's
     * certificates, the time within the window around now.
     */
    private static void checkSignedToken(JsonObject record, String signedToken) {
        try {
            CMSSignedData signed = new CMSSignedData(Base64.getMimeDecoder().decode(signedToken));
            long time = Long.parseLong(
                    new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.US_ASCII).trim());
            if (Math.abs(System.currentTimeMillis() - time) > TOKEN_WINDOW_MS)
                throw refused("signed token time out of window: " + new Date(time));
            if (!signedBy(signed, certificates(record)))
                throw refused("signed token not signed by a certificate of the renewal");
        } catch (Refused e) {
            throw e;
        } catch (Exception e) {
            throw refused("signed token not valid: " + e);
        }
    }

    /**
     * The signed form: a PDF signature over the whole file but its contents, by the renewal's DS certificates
     * (the others when it has none).
     */
    private static void checkSignedForm(JsonObject record, byte[] pdf) {
        List<X509CertificateHolder> signers = new ArrayList<>();
        List<X509CertificateHolder> all = certificates(record);
        for (JsonElement info : record.getAsJsonArray("cert")) {
            for (X509CertificateHolder cert : all) {
                if ("2".equals(s(info.getAsJsonObject(), "tipo"))
                        && cert.getSerialNumber().toString().equals(s(info.getAsJsonObject(), "seriale")))
                    signers.add(cert);
            }
        }
        if (signers.isEmpty())
            signers = all;
        try (PDDocument document = Loader.loadPDF(pdf)) {
            for (PDSignature signature : document.getSignatureDictionaries()) {
                int[] range = signature.getByteRange();
                if (range.length != 4 || range[0] != 0 || range[2] + range[3] != pdf.length)
                    continue;
                // the contents are padded with zeros after the SignedData: read its first object only
                CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
                        ContentInfo.getInstance(new ASN1InputStream(signature.getContents()).readObject()));
                if (signedBy(signed, signers))
                    return;
            }
        } catch (Exception e) {
            throw refused("signed form not valid: " + e);
        }
        throw refused("form not signed by the renewal's certificate");
    }

    /**
     * True when a signer of the SignedData is one of the certificates and its signature verifies.
     */
    private static boolean signedBy(CMSSignedData signed, List<X509CertificateHolder> certificates) throws Exception {
        for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
            for (X509CertificateHolder cert : certificates) {
                if (signer.getSID().match(cert) && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
                    return true;
            }
        }
        return false;
    }

    /**
     * The renewal's current certificates ("certs", Base64 DER).
     */
    private static List<X509CertificateHolder> certificates(JsonObject record) {
        List<X509CertificateHolder> certificates = new ArrayList<>();
        for (String der : strings(record, "certs")) {
            try {
                certificates.add(new X509CertificateHolder(Base64.getMimeDecoder().decode(der)));
            } catch (IOException e) {
                throw new IllegalStateException(
                        "certificate of renewal " + s(record, "idPraticaRinnovo") + " not valid", e);
            }
        }
        return certificates;
    }

    /**
     * A CSR for the certificate: valid PKCS#10, subject "C=country", RSA key of the expected size.
     */
    private static PKCS10CertificationRequest checkCsr(CertificateToGenerateBean wanted, CertificateInfoBean info) {
        PKCS10CertificationRequest csr;
        int bits;
        try {
            csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(wanted.getCsr()));
            bits = RSAPublicKey.getInstance(csr.getSubjectPublicKeyInfo().parsePublicKey()).getModulus().bitLength();
        } catch (Exception e) {
            throw refused("CSR of type " + info.getTipo() + " not valid: " + e);
        }
        if (!csr.getSubject().equals(new X500Name("C=" + info.getCountry())))
            throw refused("CSR subject " + csr.getSubject() + " is not C=" + info.getCountry());
        String override = "2".equals(info.getTipo()) ? "" : System.getProperty("cns.keySize", "");
        if (!String.valueOf(bits).equals(info.getDim_key()) && !String.valueOf(bits).equals(override))
            throw refused("CSR key of " + bits + " bits, " + info.getDim_key() + " required");
        return csr;
    }

    /**
     * Contact check of the holder's e-mail and mobile against the other holders (other fiscal code) of all
     * renewals. A shared contact is an exception ("KO"), listed among the derogations when the renewal's
     * "deroghe" names it (it may not be kept). With forced, a shared contact that is not derogated and was
     * confirmed by OTP is accepted. With reject, a contact that another holder's renewal lists in
     * "recapitiEsclusivi" is refused (EMAIL_ALREADY_ASSIGNED, CELL_ALREADY_ASSIGNED).
     */
    private static UpdateTitolareResponse checkContacts(JsonObject root, JsonObject record, String email,
            String mobile, boolean forced, boolean reject) {
        List<Contact> eccezioni = new ArrayList<>();
        List<Contact> deroghe = new ArrayList<>();
        String[][] contacts = { { EMAIL, "email", s(email) }, { MOBILE, "cellulare", s(mobile) } };
        String fiscalCode = s(holder(record), "codiceFiscale");
        for (String[] contact : contacts) {
            if (contact[2].isEmpty())
                continue;
            boolean shared = false;
            boolean reserved = false;
            for (Map.Entry<String, JsonElement> card : section(root).getAsJsonObject("carte").entrySet()) {
                for (JsonElement other : card.getValue().getAsJsonArray()) {
                    JsonObject otherHolder = holder(other.getAsJsonObject());
                    if (!s(otherHolder, "codiceFiscale").equalsIgnoreCase(fiscalCode)
                            && s(otherHolder, contact[1]).equalsIgnoreCase(contact[2])) {
                        shared = true;
                        reserved |= strings(other.getAsJsonObject(), "recapitiEsclusivi").contains(contact[0]);
                    }
                }
            }
            if (reserved && reject)
                throw new Refused(EMAIL.equals(contact[0]) ? CMSErrorCode.EMAIL_ALREADY_ASSIGNED.getCode()
                        : CMSErrorCode.CELL_ALREADY_ASSIGNED.getCode(), contact[2] + " is assigned to another holder");
            boolean derogated = strings(record, "deroghe").contains(contact[0]);
            if (!shared || forced && !derogated
                    && findContact(array(record, "recapitiConfermati"), contact[0], contact[2], false) != null)
                continue;
            eccezioni.add(new Contact(contact[0]));
            if (derogated)
                deroghe.add(new Contact(contact[0]));
        }
        return new UpdateTitolareResponse(eccezioni.isEmpty() ? "OK" : "KO", eccezioni, deroghe);
    }

    // ---- documents

    /**
     * PDATA (UTF-8) of the holder: issuer (the CA's organisation), issue and expiry date, then the holder's
     * surname, name, birth date (ddMMyyyy), sex, fiscal code, birth municipality (or foreign place), foreign birth
     * state, residence municipality and address; height, citizenship, birth record and expatriation empty.
     */
    private static byte[] pdata(JsonObject holder, Date from, Date to) {
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
        X500Name ca = X500Name.getInstance(StandInCa.certificate().getSubjectX500Principal().getEncoded());
        boolean abroad = !s(holder, "luogoNascitaEstero").isEmpty();
        return StandInCa.pdata(IETFUtils.valueToString(ca.getRDNs(BCStyle.O)[0].getFirst().getValue()),
                format.format(from), format.format(to), s(holder, "cognome"), s(holder, "nome"),
                birthDate(holder, ""),
                s(holder, "sesso"), "", s(holder, "codiceFiscale"), "",
                abroad ? s(holder, "luogoNascitaEstero") : s(holder, "comuneNascita"),
                abroad ? s(holder, "nazioneNascita") : "", "", s(holder, "comuneResidenza"),
                (s(holder, "viaResidenza") + " " + s(holder, "civicoResidenza")).trim(), "")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The renewal form: one A4 page with the renewal and the holder's data.
     */
    private static byte[] form(JsonObject record) {
        JsonObject h = holder(record);
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
        String birthPlace = s(h, "luogoNascitaEstero").isEmpty()
                ? s(h, "comuneNascita") + " (" + s(h, "codiceProvinciaNascita") + ")"
                : s(h, "luogoNascitaEstero") + " (" + s(h, "nazioneNascita") + ")";
        String[] lines = { "Pratica di rinnovo: " + s(record, "idPraticaRinnovo"),
                "Carta: " + s(record, "serialeCarta") + " - procedura " + s(record, "tipoProcedura"), "",
                "Titolare: " + s(h, "cognome") + " " + s(h, "nome"), "Codice fiscale: " + s(h, "codiceFiscale"),
                "Sesso: " + s(h, "sesso"),
                "Nato/a il " + birthDate(h, "/") + " a " + birthPlace,
                "Residenza: " + s(h, "viaResidenza") + " " + s(h, "civicoResidenza") + ", " + s(h, "capResidenza") + " "
                        + s(h, "comuneResidenza") + " (" + s(h, "codiceProvinciaResidenza") + ")",
                "E-mail: " + s(h, "email"), "Cellulare: " + s(h, "cellulare"), "Telefono: " + s(h, "telefono"), "",
                "Il titolare chiede il rinnovo dei certificati della carta indicata",
                "e conferma che i dati sopra riportati sono corretti.", "",
                "Data: " + date.format(new Date()), "Firma digitale del titolare" };
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 14);
                content.newLineAtOffset(50, 780);
                content.showText("Modulo di richiesta di rinnovo dei certificati");
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                content.setLeading(18);
                content.newLine();
                for (String line : lines) {
                    content.newLine();
                    content.showText(line);
                }
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot make the renewal form", e);
        }
    }

    /**
     * The holder's birth date (yyyyMMdd) as day, month and year joined by the separator; as stored when it is not
     * 8 digits long.
     */
    private static String birthDate(JsonObject holder, String separator) {
        String birth = s(holder, "dataNascita");
        return birth.length() == 8
                ? birth.substring(6) + separator + birth.substring(4, 6) + separator + birth.substring(0, 4)
                : birth;
    }

    /**
     * Name of the municipality with this Belfiore code in the program's municipality list, or null.
     */
    private static String municipality(String code) {
        try (InputStream in = CMSRenew.class.getResourceAsStream(MUNICIPALITIES)) {
            if (in == null || code == null)
                return null;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return find(JsonParser.parseReader(reader), code);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the municipality list", e);
        }
    }

    private static String find(JsonElement element, String code) {
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                String name = find(e, code);
                if (name != null)
                    return name;
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (code.equalsIgnoreCase(s(object, "codiceCatastale")))
                return s(object, "nome");
            for (String key : object.keySet()) {
                String name = find(object.get(key), code);
                if (name != null)
                    return name;
            }
        }
        return null;
    }

    // ---- small helpers

    private static JsonObject contact(String key, String value) {
        JsonObject contact = new JsonObject();
        contact.addProperty("key", key);
        contact.addProperty("value", value);
        return contact;
    }

    /**
     * The entry of the array for this contact (optionally removed from it), or null.
     */
    private static JsonObject findContact(JsonArray entries, String key, String value, boolean remove) {
        for (JsonElement entry : entries) {
            JsonObject object = entry.getAsJsonObject();
            if (key.equals(s(object, "key")) && s(value).equalsIgnoreCase(s(object, "value"))) {
                if (remove)
                    entries.remove(entry);
                return object;
            }
        }
        return null;
    }

    /**
     * The array member, added when missing.
     */
    private static JsonArray array(JsonObject object, String key) {
        if (!(object.get(key) instanceof JsonArray))
            object.add(key, new JsonArray());
        return object.getAsJsonArray(key);
    }

    private static List<String> strings(JsonObject object, String key) {
        List<String> strings = new ArrayList<>();
        if (object.get(key) instanceof JsonArray)
            object.getAsJsonArray(key).forEach(e -> strings.add(e.getAsString()));
        return strings;
    }

    /**
     * The text member, "" when missing or null.
     */
    private static String s(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String s(String value) {
        return value == null ? "" : value;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static Refused refused(String message) {
        return new Refused(CMSErrorCode.INVALID_REQUEST.getCode(), message);
    }

    /**
     * A refusal of the service, with its error code.
     */
    private static final class Refused extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private final CMSError error;

        Refused(String code, String message) {
            super(message);
            error = new CMSError(code, message);
        }
    }
}
