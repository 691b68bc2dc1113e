// Stand-in for the CNS admin-key service client: instead of calling the service, it does the service's work
// itself on the cards kept in the "admKey" section of the service records (ServiceRecords): it checks the
// signed renewal request against the stand-in CA, issues the new CNS certificate with it, and answers the
// card's administration challenges with the card's secret.
package zalmeno.fd.cnsadmkey.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.driver.UserData;
import zalmeno.aruba.cms.client.ServiceRecords;
import zalmeno.aruba.cms.client.StandInCa;
import zalmeno.enroll.constants.KeyType;
import zalmeno.fd.cnsadmkey.bean.CnsAdmAuthRequest;
import zalmeno.fd.cnsadmkey.bean.CnsAdmAuthReturn;
import zalmeno.fd.cnsadmkey.bean.CnsAdmDownloadRequest;
import zalmeno.fd.cnsadmkey.bean.CnsAdmDownloadReturn;
import zalmeno.fd.cnsadmkey.bean.CnsAdmKeyRequest;
import zalmeno.fd.cnsadmkey.bean.CnsAdmKeyReturn;
import zalmeno.fd.cnsadmkey.enums.CommandType;

/**
 * Admin-key service: renewal of a CNS certificate and creation of the card's DS file system.
 */
public class CnsAdmKey {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @throws IOException when the service records cannot be read
     */
    public CnsAdmKey(NetworkConfig networkConfig) throws IOException {
        // The networkConfig argument is ignored in this stub, and no connection is made here; the
        // real service client sends its requests to the admin-key service over the network.
        ServiceRecords.checkAvailable();
    }

    /**
     * Checks the signed request: valid signature by a CNS certificate of the stand-in CA, of a known card,
     * over a text naming the holder (name, surname, fiscal code). Hands out the card's authorisation token.
     */
    public CnsAdmAuthReturn auth(CnsAdmAuthRequest request) throws CnsadmkeyException, IOException {
        X509CertificateHolder signer;
        String text;
        try {
            CMSSignedData signed = new CMSSignedData(request.getRequest());
            SignerInformation info = signed.getSignerInfos().getSigners().iterator().next();
            signer = (X509CertificateHolder) signed.getCertificates().getMatches(info.getSID()).iterator().next();
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(signer);
            if (!info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)))
                throw new CnsadmkeyException("Signature not valid");
            certificate.verify(StandInCa.certificate().getPublicKey());
            certificate.checkValidity();
            text = new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8);
        } catch (CMSException | GeneralSecurityException | OperatorCreationException | RuntimeException e) {
            throw new CnsadmkeyException("Signed request not valid: " + e.getMessage(), e);
        }
        Extension policies = signer.getExtension(Extension.certificatePolicies);
        if (policies == null || CertificatePolicies.getInstance(policies.getParsedValue())
                .getPolicyInformation(new ASN1ObjectIdentifier(Certificate.CNS_POLICY)) == null)
            throw new CnsadmkeyException("Signer certificate is not a CNS certificate");
        String cn = commonName(signer.getSubject());
        String token = call(root -> {
            JsonObject card = null;
            for (JsonObject c : cards(root))
                if (c.get("cn").getAsString().equals(cn))
                    card = c;
            if (card == null)
                throw new CnsadmkeyException("Unknown card certificate " + cn);
            if (card.has("rifiuta") && card.get("rifiuta").getAsBoolean())
                throw new CnsadmkeyException("Renewal refused for " + cn);
            String cf = card.get("codiceFiscale").getAsString();
            if (!cn.contains(cf) || !text.contains(card.get("nome").getAsString())
                    || !text.contains(card.get("cognome").getAsString()) || !text.contains("CF:" + cf))
                throw new CnsadmkeyException("Request text does not name the holder: " + text);
            byte[] random = new byte[24];
            RANDOM.nextBytes(random);
            String authToken = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            card.addProperty("authToken", authToken);
            return authToken;
        });
        logger.info("Admin-key authentication of " + cn);
        return new CnsAdmAuthReturn(token);
    }

    /**
     * Issues the new CNS certificate for the PEM request of the authorised card, whose CN and the holder's data
     * must be the card's. Subject: C, SURNAME, GIVENNAME and CN of the holder, as the card's CNS certificates.
     */
    public CnsAdmDownloadReturn download(CnsAdmDownloadRequest request) throws CnsadmkeyException, IOException {
        PKCS10CertificationRequest csr;
        try (PEMParser pem = new PEMParser(new InputStreamReader(
                new ByteArrayInputStream(request.getCertRequest()), StandardCharsets.US_ASCII))) {
            csr = (PKCS10CertificationRequest) pem.readObject();
        } catch (IOException | RuntimeException e) {
            throw new CnsadmkeyException("Certificate request not valid", e);
        }
        if (csr == null)
            throw new CnsadmkeyException("Certificate request not valid");
        UserData data = request.getData();
        byte[] der = call(root -> {
            JsonObject card = authorised(root, request.getAuthorizeToken());
            String cn = card.get("cn").getAsString();
            if (!card.get("codiceFiscale").getAsString().equalsIgnoreCase(data.getCF()) || !cn.equals(data.getCN())
                    || !cn.equals(commonName(csr.getSubject()))
                    || !card.get("nome").getAsString().equalsIgnoreCase(data.getFirstName())
                    || !card.get("cognome").getAsString().equalsIgnoreCase(data.getLastName()))
                throw new CnsadmkeyException("Holder data do not match the card " + cn);
            String subject = StandInCa.subject(data.getCountry(), card.get("cognome").getAsString(),
                    card.get("nome").getAsString(), null, cn);
            Date[] validity = StandInCa.validity();
            byte[] encoded;
            try {
                encoded = StandInCa.issue(csr, subject, KeyType.CNS, validity[0], validity[1]).getEncoded();
            } catch (GeneralSecurityException | RuntimeException e) {
                throw new CnsadmkeyException("Certificate not issued: " + e.getMessage(), e);
            }
            if (!card.has("certificatiEmessi"))
                card.add("certificatiEmessi", new JsonArray());
            card.getAsJsonArray("certificatiEmessi").add(Base64.getEncoder().encodeToString(encoded));
            return encoded;
        });
        logger.info("Admin-key new CNS certificate for " + data.getCN());
        return new CnsAdmDownloadReturn(der);
    }

    /**
     * Answers a challenge of the authorised card with its secret: AUTH = HMAC-SHA256 of the data, DECRYPT =
     * AES/ECB/PKCS5Padding decryption of the data.
     */
    public CnsAdmKeyReturn key(CnsAdmKeyRequest request) throws CnsadmkeyException, IOException {
        JsonObject card = call(root -> authorised(root, request.getAuthorizeToken()));
        byte[] secret = Base64.getDecoder().decode(card.get("admSecret").getAsString());
        CommandType command = request.getCommandType();
        try {
            if (command == CommandType.AUTH_DF_DS || command == CommandType.AUTH_DF2) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(secret, "HmacSHA256"));
                return new CnsAdmKeyReturn(mac.doFinal(request.getInputData()));
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"));
            return new CnsAdmKeyReturn(cipher.doFinal(request.getInputData()));
        } catch (GeneralSecurityException e) {
            throw new CnsadmkeyException(command + " failed: " + e.getMessage(), e);
        }
    }

    private static JsonObject authorised(JsonObject root, String token) throws CnsadmkeyException {
        for (JsonObject card : cards(root))
            if (token != null && card.has("authToken") && card.get("authToken").getAsString().equals(token))
                return card;
        throw new CnsadmkeyException("Authorisation token not valid");
    }

    private static List<JsonObject> cards(JsonObject root) {
        List<JsonObject> cards = new ArrayList<>();
        if (root.has("admKey"))
            for (JsonElement e : root.getAsJsonObject("admKey").getAsJsonArray("carte"))
                cards.add(e.getAsJsonObject());
        return cards;
    }

    private static String commonName(X500Name name) {
        RDN[] rdns = name.getRDNs(BCStyle.CN);
        return rdns.length == 0 ? "" : ((ASN1String) rdns[0].getFirst().getValue()).getString();
    }

    /**
     * Runs a step on the records. The section's "fuoriServizio" switch and an unreadable records file fail like
     * an unreachable service (IOException).
     */
    private static <T> T call(ServiceRecords.Change<T, CnsadmkeyException> step)
            throws CnsadmkeyException, IOException {
        try {
            return ServiceRecords.updateOrRefuse(root -> {
                if (root.has("admKey") && root.getAsJsonObject("admKey").has("fuoriServizio")
                        && root.getAsJsonObject("admKey").get("fuoriServizio").getAsBoolean())
                    throw new UncheckedIOException(new IOException("Admin-key service out of service"));
                return step.apply(root);
            });
        } catch (CnsadmkeyException e) {
            logger.error("Admin-key request refused: " + e.getMessage());
            throw e;
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
