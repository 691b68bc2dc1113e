// Stand-in for the card-management service client (self-provisioning): instead of calling the service, it
// does the service's checks and work itself on the dossiers kept in the "selfProvisioning" section of the
// service records (ServiceRecords), and issues the certificates with the stand-in CA.
package zalmeno.aruba.cms.client.selfprovisioning;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import secretstoreutils.SecretStore;
import zalmeno.aruba.cms.client.CMSError;
import zalmeno.aruba.cms.client.CMSErrorCode;
import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.ProcedureType;
import zalmeno.aruba.cms.client.SelfProvisioningState;
import zalmeno.aruba.cms.client.ServiceRecords;
import zalmeno.aruba.cms.client.StandInCa;
import zalmeno.enroll.constants.KeyType;

/**
 * Self-provisioning service: activation of a new card with an activation code.
 * Dossier states: see {@link SelfProvisioningState}.
 */
public class CMSSelfProvisioning {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @throws IOException when the service records cannot be read
     */
    public CMSSelfProvisioning(NetworkConfig networkConfig, String user, String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException {
        // The network settings, user and password are ignored here. The only check is that the
        // local service records can be read, where the real client would connect to the service
        // with these settings.
        ServiceRecords.checkAvailable();
    }

    /**
     * Checks the card's ATR, the activation code, the card and the holder's identity; hands out the token for
     * the next calls, bound to this card.
     */
    public GetOTPResponse getOTP(GetOTPRequest request) throws CMSException {
        return call("getOTP", root -> {
            if (ServiceRecords.atrListed(root, "atrBlacklist", request.atr))
                throw new CMSException(CMSErrorCode.ATR_BLACKLIST, "ATR blacklisted: " + request.atr);
            JsonObject dossier = checkIdentity(root, request);
            GetOTPResponse response = new GetOTPResponse();
            response.otp = randomDigits(32);
            response.messaggiErrore = ServiceRecords.messages(dossier.getAsJsonObject("messaggi"));
            dossier.addProperty("otp", response.otp);
            dossier.addProperty("otpSerialeCarta", request.serialeCarta);
            return response;
        });
    }

    /**
     * Sends a new SMS code to the holder's mobile and returns its hash with the dossier's id and state.
     */
    public GetSelfDataResponse getSelfData(GetSelfDataRequest request) throws CMSException {
        return call("getSelfData", root -> {
            JsonObject dossier = checkIdentity(root, request);
            if (request.otp == null || !request.otp.equals(text(dossier, "otp"))
                    || !request.serialeCarta.equals(text(dossier, "otpSerialeCarta")))
                throw new CMSException(CMSErrorCode.INVALID_REQUEST, "Token not valid");
            String smsCode = randomDigits(6);
            ServiceRecords.deliver(text(dossier, "cellulare"), smsCode);
            GetSelfDataResponse response = new GetSelfDataResponse();
            response.setIdPratica(text(dossier, "idPratica"));
            response.setStato(state(dossier));
            response.cellulare = text(dossier, "cellulare");
            response.otpsms = Base64.getEncoder()
                    .encodeToString(StandInCa.digest("SHA-256", (smsCode + request.serialeCarta).getBytes()));
            return response;
        });
    }

    /**
     * Assigns the card to the dossier (state AC) and returns what the card must get.
     */
    public SetACResponse setAC(SetACRequest request) throws CMSException {
        return call("setAC", root -> {
            JsonObject dossier = practice(root, request, SelfProvisioningState.AA, SelfProvisioningState.AC);
            dossier.addProperty("serialeCarta", text(dossier, "otpSerialeCarta"));
            dossier.addProperty("cartaNonVergine", request.cartaNonVergine);
            dossier.addProperty("pinCartaNonVergine", request.pinCartaNonVergine);
            dossier.addProperty("stato", SelfProvisioningState.AC.name());
            SetACResponse response = new SetACResponse();
            response.stato = SelfProvisioningState.AC;
            response.tipoProcedura = procedure(dossier);
            response.country_fd = text(dossier, "country_fd");
            response.country_cns = text(dossier, "country_cns");
            response.dim_key_fd = text(dossier, "dim_key_fd");
            response.dim_key_cns = text(dossier, "dim_key_cns");
            response.tipo_cns = text(dossier, "tipo_cns");
            if (response.tipoProcedura != ProcedureType.FD)
                response.pdata_b64 = Base64.getEncoder().encodeToString(pdata(dossier));
            return response;
        });
    }

    /**
     * Issues the certificates the procedure needs from the requests (state AI).
     */
    public CertificateResponse enrollCertificate(EnrollCertificateRequest request) throws CMSException {
        return call("enrollCertificate", root -> {
            JsonObject dossier = practice(root, request, SelfProvisioningState.AC, SelfProvisioningState.AI);
            ProcedureType procedure = procedure(dossier);
            Date[] validity = StandInCa.validity();
            dossier.remove("certificato_fd");
            dossier.remove("certificato_cns");
            if (procedure != ProcedureType.CNS) {
                dossier.addProperty("certificato_fd", issue(request.csr_fd, text(dossier, "country_fd"),
                        text(dossier, "dim_key_fd"), subject(dossier, KeyType.DS), KeyType.DS, validity));
                dossier.addProperty("idkey_fd", request.idkey_fd);
            }
            if (procedure != ProcedureType.FD) {
                KeyType type = "5".equals(text(dossier, "tipo_cns")) ? KeyType.AUTH : KeyType.CNS;
                dossier.addProperty("certificato_cns", issue(request.csr_cns, text(dossier, "country_cns"),
                        text(dossier, "dim_key_cns"), subject(dossier, type), type, validity));
                dossier.addProperty("idkey_cns", request.idkey_cns);
            }
            if (text(dossier, "pin") == null) {
                dossier.addProperty("pin", randomDigits(8));
                dossier.addProperty("puk", randomDigits(8));
            }
            dossier.addProperty("stato", SelfProvisioningState.AI.name());
            return certificates(dossier);
        });
    }

    /**
     * Marks the certificates installed (state AE) and hands out the card's new codes.
     */
    public SetAEResponse setAE(SetAERequest request) throws CMSException {
        return call("setAE", root -> {
            JsonObject dossier = practice(root, request, SelfProvisioningState.AP, SelfProvisioningState.AI,
                    SelfProvisioningState.AE);
            dossier.addProperty("stato", SelfProvisioningState.AE.name());
            SetAEResponse response = new SetAEResponse();
            response.statoPratica = SelfProvisioningState.AE;
            response.encryptedPIN = encrypted(dossier, "pin");
            response.encryptedPUK = encrypted(dossier, "puk");
            return response;
        });
    }

    /**
     * Completes the dossier (state PC).
     */
    public void setPC(SetPCRequest request) throws CMSException {
        call("setPC", root -> {
            practice(root, request, SelfProvisioningState.AE, SelfProvisioningState.PC)
                    .addProperty("stato", SelfProvisioningState.PC.name());
            return null;
        });
    }

    /**
     * Returns the certificates issued for the dossier.
     */
    public CertificateResponse retrieveCertificate(RetrieveCertificateRequest request) throws CMSException {
        return call("retrieveCertificate", root -> certificates(practice(root, request, SelfProvisioningState.AP,
                SelfProvisioningState.AI, SelfProvisioningState.AE, SelfProvisioningState.PC)));
    }

    /**
     * The dossier of the activation code, after the checks of getOTP and getSelfData, in this order: unknown
     * code, completed with another card, other card assigned, fiscal code or document, holder's identity in
     * progress on another card.
     */
    private static JsonObject checkIdentity(JsonObject root, IdentityRequest request) throws CMSException {
        JsonObject dossier = null;
        for (JsonObject d : dossiers(root))
            if (text(d, "codiceAttivazione").equalsIgnoreCase(request.codiceAttivazione))
                dossier = d;
        if (dossier == null)
            throw new CMSException(CMSErrorCode.NO_DOSSIER_FOUND, "No dossier for " + request.codiceAttivazione);
        String card = text(dossier, "serialeCarta");
        if (card != null && !card.equals(request.serialeCarta)) {
            if (state(dossier) == SelfProvisioningState.PC)
                throw new CMSException(CMSErrorCode.ACTIVATION_CODE_ALREADY_USED, "Activation code already used");
            throw new CMSException(CMSErrorCode.WRONG_CARD_SERIAL, "Dossier assigned to card " + card);
        }
        if (notEmpty(request.codiceFiscale)) {
            if (!request.codiceFiscale.equalsIgnoreCase(text(dossier, "codiceFiscale")))
                throw new CMSException(CMSErrorCode.INVALID_CF_TRIPLE, "Fiscal code does not match");
        } else {
            if (!notEmpty(request.tipoDocumento) || !notEmpty(request.nazioneDocumento)
                    || !notEmpty(request.numeroDocumento) || text(dossier, "numeroDocumento") == null)
                throw new CMSException(CMSErrorCode.INVALID_CF_TRIPLE, "No fiscal code nor document");
            if (!request.tipoDocumento.equalsIgnoreCase(text(dossier, "tipoDocumento"))
                    || !request.nazioneDocumento.equalsIgnoreCase(text(dossier, "nazioneDocumento"))
                    || !request.numeroDocumento.equalsIgnoreCase(text(dossier, "numeroDocumento")))
                throw new CMSException(CMSErrorCode.TRIPLE_NOT_MATCH, "Document does not match");
        }
        String identity = identity(dossier);
        for (JsonObject other : dossiers(root)) {
            String otherCard = text(other, "serialeCarta");
            if (other != dossier && identity.equalsIgnoreCase(identity(other)) && otherCard != null
                    && !otherCard.equals(request.serialeCarta) && state(other) != SelfProvisioningState.PC)
                throw new CMSException(CMSErrorCode.CF_ALREADY_ASSIGNED, "Holder in activation on card " + otherCard);
        }
        return dossier;
    }

    /**
     * The dossier of a request carrying code, dossier id and token, in one of the given states.
     */
    private static JsonObject practice(JsonObject root, PracticeRequest request, SelfProvisioningState... states)
            throws CMSException {
        for (JsonObject dossier : dossiers(root)) {
            if (text(dossier, "codiceAttivazione").equalsIgnoreCase(request.codiceAttivazione)
                    && text(dossier, "idPratica").equals(request.idPratica) && request.otp != null
                    && request.otp.equals(text(dossier, "otp"))) {
                if (!List.of(states).contains(state(dossier)))
                    throw new CMSException(CMSErrorCode.INVALID_REQUEST, "Dossier in state " + state(dossier));
                return dossier;
            }
        }
        throw new CMSException(CMSErrorCode.INVALID_REQUEST, "Dossier, code or token not valid");
    }

    private static List<JsonObject> dossiers(JsonObject root) {
        List<JsonObject> list = new ArrayList<>();
        if (root.has("selfProvisioning"))
            for (JsonElement e : root.getAsJsonArray("selfProvisioning"))
                list.add(e.getAsJsonObject());
        return list;
    }

    /**
     * Fiscal code, or document as TTTCC-NUMBER (the serialNumber form of the certificates).
     */
    private static String identity(JsonObject dossier) {
        if (notEmpty(text(dossier, "codiceFiscale")))
            return text(dossier, "codiceFiscale");
        return text(dossier, "tipoDocumento") + text(dossier, "nazioneDocumento") + "-"
                + text(dossier, "numeroDocumento");
    }

    /**
     * DS: SERIALNUMBER TINIT-fiscal code (or the document) and CN "surname name"; CNS/AUTH: CN identity/card serial.
     */
    private static String subject(JsonObject dossier, KeyType type) {
        JsonObject holder = dossier.getAsJsonObject("titolare");
        String id = identity(dossier);
        if (type == KeyType.DS)
            return StandInCa.subject(text(dossier, "country_fd"), text(holder, "cognome"), text(holder, "nome"),
                    notEmpty(text(dossier, "codiceFiscale")) ? "TINIT-" + id : id,
                    text(holder, "cognome") + " " + text(holder, "nome"));
        return StandInCa.subject(text(dossier, "country_cns"), text(holder, "cognome"), text(holder, "nome"), null,
                id + "/" + text(dossier, "serialeCarta"));
    }

    /**
     * Checks a request (subject C=country, RSA key at least the dossier's size) and issues its certificate.
     *
     * @return the certificate, Base64 DER
     */
    private static String issue(String csrBase64, String country, String keySize, String subject, KeyType type,
            Date[] validity) throws CMSException {
        if (csrBase64 == null)
            throw new CMSException(CMSErrorCode.CA_UNABLE_TO_EMIT, "No request for the " + type + " certificate");
        try {
            JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                    Base64.getDecoder().decode(csrBase64));
            if (!csr.getSubject().equals(new X500Name("C=" + country)))
                throw new CMSException(CMSErrorCode.CA_UNABLE_TO_EMIT,
                        "Request subject not valid: " + csr.getSubject());
            if (((RSAPublicKey) csr.getPublicKey()).getModulus().bitLength() < Integer.parseInt(keySize))
                throw new CMSException(CMSErrorCode.CA_UNABLE_TO_EMIT, "Request key shorter than " + keySize);
            return Base64.getEncoder()
                    .encodeToString(StandInCa.issue(csr, subject, type, validity[0], validity[1]).getEncoded());
        } catch (IOException | RuntimeException | CertificateEncodingException | NoSuchAlgorithmException
                | InvalidKeyException e) {
            throw new CMSException(CMSErrorCode.CA_UNABLE_TO_EMIT, type + " certificate not issued: " + e.getMessage());
        }
    }

    private static CertificateResponse certificates(JsonObject dossier) {
        CertificateResponse response = new CertificateResponse();
        response.certificato_fd = text(dossier, "certificato_fd");
        response.certificato_cns = text(dossier, "certificato_cns");
        response.encryptedPIN = encrypted(dossier, "pin");
        response.encryptedPUK = encrypted(dossier, "puk");
        return response;
    }

    /**
     * A code of the dossier encrypted with the assigned card's serial; null when none is set.
     */
    private static String encrypted(JsonObject dossier, String name) {
        String code = text(dossier, name);
        return code == null ? null : SecretStore.CryptByPassword("password", text(dossier, "serialeCarta"), code);
    }

    /**
     * PDATA (ASCII) of the holder: issuer code, issue and expiry dates (the certificates' validity) and the
     * holder's data.
     */
    private static byte[] pdata(JsonObject dossier) {
        JsonObject holder = dossier.getAsJsonObject("titolare");
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
        Date[] validity = StandInCa.validity();
        return StandInCa.pdata(text(holder, "codiceEmittente"), format.format(validity[0]),
                format.format(validity[1]), text(holder, "cognome"), text(holder, "nome"),
                text(holder, "dataDiNascita"), text(holder, "sesso"), text(holder, "statura"),
                text(dossier, "codiceFiscale"), text(holder, "cittadinanza"), text(holder, "comuneDiNascita"),
                text(holder, "statoEsteroDiNascita"), text(holder, "attoDiNascita"), text(holder, "comuneResidenza"),
                text(holder, "indirizzoResidenza"), text(holder, "espatrio")).getBytes(StandardCharsets.US_ASCII);
    }

    private static ProcedureType procedure(JsonObject dossier) {
        return ProcedureType.valueOf(text(dossier, "tipoProcedura"));
    }

    private static SelfProvisioningState state(JsonObject dossier) {
        return SelfProvisioningState.valueOf(text(dossier, "stato"));
    }

    private static String text(JsonObject object, String name) {
        JsonElement e = object == null ? null : object.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static String randomDigits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++)
            s.append(RANDOM.nextInt(10));
        return s.toString();
    }

    /**
     * Runs a step on the records; a refusal is raised as is, any other failure as a CMSException without error
     * object (like a failed connection).
     */
    private static <T> T call(String name, ServiceRecords.Change<T, CMSException> step) throws CMSException {
        try {
            return ServiceRecords.updateOrRefuse(step);
        } catch (CMSException e) {
            logger.error(name + " refused (" + e.getError().getCode() + "): " + e.getMessage());
            throw e;
        } catch (RuntimeException e) {
            logger.error(name + " failed", e);
            throw new CMSException((CMSError) null, name + " failed: " + e);
        }
    }
}
