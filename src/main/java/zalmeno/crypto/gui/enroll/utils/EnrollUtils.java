/*
 * Static helpers for the enrollment and renewal screens, grouped around a smart card token reached
 * through Card.getToken(). Most token helpers follow the same order: open or log in to a session,
 * list or change objects, then log out or close in a finally block, so a failed step still
 * releases the card. Other helpers build test X.509 certificates and PKCS#10 requests with Bouncy
 * Castle, fill the download request for the certificate service, copy classpath resources to disk,
 * and map duplicated-contact flags to the enums the renewal panel uses. The helpers share only the
 * logger and the compiled fiscal-code patterns, so calls need no set-up order.
 */
package zalmeno.crypto.gui.enroll.utils;

import zalmeno.aruba.cms.client.ProcedureType;
import zalmeno.aruba.cms.client.renew.bean.Contact;
import zalmeno.crypto.gui.enroll.cnsadmkey.data.CnsRenewData;
import zalmeno.crypto.gui.enroll.data.EnrollConstants;
import zalmeno.crypto.gui.enroll.data.EnrollData;
import zalmeno.crypto.gui.enroll.data.KeyTestData;
import zalmeno.crypto.gui.enroll.data.NewActivationData;
import zalmeno.crypto.gui.enroll.data.RenewData;
import zalmeno.crypto.gui.enroll.data.RenewDuplicatedContact;
import zalmeno.crypto.gui.enroll.renew.panels.DuplicatedContactModificationPanel;
import zalmeno.crypto.gui.utils.TimezoneUtils;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.enroll.CSRUtils;
import zalmeno.enroll.bean.CertificateFields;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;
import zalmeno.fd.cnsadmkey.bean.CnsAdmDownloadRequest;
import zalmeno.fd.cnsadmkey.bean.CnsAdmDownloadReturn;
import zalmeno.fd.cnsadmkey.client.CnsAdmKey;
import zalmeno.fd.cnsadmkey.client.CnsadmkeyException;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.core.ProvUtils;
import it.actalis.ellips.capi.core.TokenHelper;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.core.Util;
import it.actalis.ellips.capi.https.LocalSSLRootBuilder;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.provider.pkcs11.PKCS11Token;
import it.actalis.ellips.util.TmpFileUtils;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.driver.UserData;
import it.arubapec.ca.pkcs11.card.Card;
import it.arubapec.ca.pkcs11.card.CardProductInfo;
import it.arubapec.ca.pkcs11.card.PData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemObjectGenerator;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Holds no instance state; every member is static, and the card and token objects are passed in by
 * the caller for each call.
 */
public class EnrollUtils {

    public static final String FAKE_CERT = "MIIFLzCCBBegAwIBAgIQKUdO3mc9lviA0XZgiPiULTANBgkqhkiG9w0BAQsFADBsMQswCQYDVQQGEwJJVDEYMBYGA1UECgwPQXJ1YmFQRUMgUy5wLkEuMSEwHwYDVQQLDBhDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eUMxIDAeBgNVBAMMF0FydWJhUEVDIFMucC5BLiBORyBDQSAzMB4XDTE3MDcwNTAwMDAwMFoXDTIwMDcwNDIzNTk1OVowgaExCzAJBgNVBAYTAklUMRUwEwYDVQQKDAxub24gcHJlc2VudGUxHzAdBgNVBAMMFlJpc3VybmFtZTAwMSBSaW5hbWUwMDExHDAaBgNVBAUTE0lUOlJTUlJNTzc0UjA0RzQ3OFMxEjAQBgNVBCoMCVJpbmFtZTAwMTEVMBMGA1UEBAwMUmlzdXJuYW1lMDAxMREwDwYDVQQuEwgxNzA4ODc4ODCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEA1FwhzoYjHTkBXEzvvFe6+cSKLNPbpzngwWIcR2JTKpW85TQmuF4+5ipUKWkPoREb5L7u9c8MldQYdpqYTXas2pvtL8DX9+zfoa8fjvG0twzSoPgllTpsM0gsewU03/o2dRKRcMpcIQmRz0vkP2cIIZLVeqePIQnKb9/VIUWXFGUCAwEAAaOCAhkwggIVMA4GA1UdDwEB/wQEAwIGQDAdBgNVHQ4EFgQUiwbJLEcWpvIH1nDPM3VlnEJ9fckwRwYDVR0gBEAwPjA8BgsrBgEEAYHoLQEBATAtMCsGCCsGAQUFBwIBFh9odHRwczovL2NhLmFydWJhcGVjLml0L2Nwcy5odG1sMFgGA1UdHwRRME8wTaBLoEmGR2h0dHA6Ly9jcmwuYXJ1YmFwZWMuaXQvQXJ1YmFQRUNTcEFDZXJ0aWZpY2F0aW9uQXV0aG9yaXR5Qy9MYXRlc3RDUkwuY3JsMIG/BggrBgEFBQcBAwSBsjCBrzAIBgYEAI5GAQEwCwYGBACORgEDAgEUMAgGBgQAjkYBBDCBiwYGBACORgEFMIGAMD4WOGh0dHBzOi8vd3d3LnBlYy5pdC9yZXBvc2l0b3J5L2FydWJhcGVjLXF1YWxpZi1wZHMtZW4ucGRmEwJlbjA+FjhodHRwczovL3d3dy5wZWMuaXQvcmVwb3NpdG9yeS9hcnViYXBlYy1xdWFsaWYtcGRzLWl0LnBkZhMCaXQwKQYDVR0RBCIwIIEebWFyY28ubW9uYWNlbGxpQHN0YWZmLmFydWJhLml0MB8GA1UdIwQYMBaAFPDARbG2NbTqXyn6gwNK3C/1s33oMDMGCCsGAQUFBwEBBCcwJTAjBggrBgEFBQcwAYYXaHR0cDovL29jc3AuYXJ1YmFwZWMuaXQwDQYJKoZIhvcNAQELBQADggEBAKK1yf/XbfnQ+f9livh8inqJtB7Qpc0JkswNF+qAmhgykuArTZ4J2kJ+3dQT5OA1DBuMp/QL5fSFuuOShJN6hglJl9euDp/q6Btyc1Z8+aNiJt1lm37MKWENTKmsrlPT3WV+5HEF1XbkPPPbz885Dcp5H498/8i66fioJoVviG4fmQkq4et/UWPgPPZtUUh7cZt/zpDr5HnlBsBEPzfnbDOQsxsIoc5V7kDAvCB/J+OH5acJovQ3CFDq+6a6HD1Vi6QSjCD+883fP3CkoSDGiV/IM2NoFB393uORXR2o1Wvc9Rvw6k/9BPONRGn45SUDGvCYnIqbP0pFABLFiIGZ150";

    public static final String FAKE_PDF = "JVBERi0xLjQKJfbk/N8KMSAwIG9iago8PAovVHlwZSAvQ2F0YWxvZwovVmVyc2lvbiAvMS40Ci9QYWdlcyAyIDAgUgo+PgplbmRvYmoKMiAwIG9iago8PAovVHlwZSAvUGFnZXMKL0tpZHMgWzMgMCBSIDQgMCBSXQovQ291bnQgMgo+PgplbmRvYmoKMyAwIG9iago8PAovVHlwZSAvUGFnZQovTWVkaWFCb3ggWzAuMCAwLjAgNjEyLjAgNzkyLjBdCi9QYXJlbnQgMiAwIFIKL0NvbnRlbnRzIDUgMCBSCi9SZXNvdXJjZXMgNiAwIFIKPj4KZW5kb2JqCjQgMCBvYmoKPDwKL1R5cGUgL1BhZ2UKL01lZGlhQm94IFswLjAgMC4wIDYxMi4wIDc5Mi4wXQovUGFyZW50IDIgMCBSCj4+CmVuZG9iago1IDAgb2JqCjw8Ci9MZW5ndGggNTMKL0ZpbHRlciAvRmxhdGVEZWNvZGUKPj4Kc3RyZWFtDQp4nHMK4dJ3M1QwMlUISeMyN1IwNzJQCEnh0kjOTMzXVAjJ4jJQ0DU21zMFCbqGcAEA9qYKWg0KZW5kc3RyZWFtCmVuZG9iago2IDAgb2JqCjw8Ci9Gb250IDcgMCBSCj4+CmVuZG9iago3IDAgb2JqCjw8Ci9GMSA4IDAgUgo+PgplbmRvYmoKOCAwIG9iago8PAovVHlwZSAvRm9udAovU3VidHlwZSAvVHlwZTEKL0Jhc2VGb250IC9IZWx2ZXRpY2EKL0VuY29kaW5nIC9XaW5BbnNpRW5jb2RpbmcKPj4KZW5kb2JqCnhyZWYKMCA5CjAwMDAwMDAwMDAgNjU1MzUgZg0KMDAwMDAwMDAxNSAwMDAwMCBuDQowMDAwMDAwMDc4IDAwMDAwIG4NCjAwMDAwMDAxNDEgMDAwMDAgbg0KMDAwMDAwMDI1MyAwMDAwMCBuDQowMDAwMDAwMzMyIDAwMDAwIG4NCjAwMDAwMDA0NTggMDAwMDAgbg0KMDAwMDAwMDQ5MSAwMDAwMCBuDQowMDAwMDAwNTIyIDAwMDAwIG4NCnRyYWlsZXIKPDwKL1Jvb3QgMSAwIFIKL0lEIFs8NDE2REQwQ0YyRTg1RDM3OTU0ODJBREMxREM2RDU1NTY+IDw0MTZERDBDRjJFODVEMzc5NTQ4MkFEQzFEQzZENTU1Nj5dCi9TaXplIDkKPj4Kc3RhcnR4cmVmCjYxOQolJUVPRgo";

    public static final String ROOT = "MIIDEjCCAfqgAwIBAgIIW/LLGAqjDtAwDQYJKoZIhvcNAQENBQAwNTESMBAGA1UEAwwJbG9jYWxob3N0MRIwEAYDVQQKDAlSb290IFRlc3QxCzAJBgNVBAYTAklUMB4XDTIwMDExNDE1NTI0M1oXDTIwMDIxNzE3MTM0MVowNTESMBAGA1UEAwwJbG9jYWxob3N0MRIwEAYDVQQKDAlSb290IFRlc3QxCzAJBgNVBAYTAklUMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAk18LUIaMC5byhn/Wlj7f3IELUophetqo9aGmbtKG3bQ6V4gzQPCyibxHCHOGddobeSe8LCsGrUfFktVfQbK8/ajfrOqZZ9XG6v22BmsM4M5hj7dJ1Cob1p473zbmC/uDbLUOjw/WrwQbEoFrFrii3fnlE3KCIL1ae9H34Yu4XnxKRtVboIpvFr0bT+mw52ldJy5w+QM/6IDl3HLcXROInTZd6IYsuSqFGwV5RaKi9XcWOtuyy9vzlk3kpvDnk8TTmOIW//HX5/xHYLWqgSx1sMNTSaqM8q9F6t5o5RlimbXPHYRu1rCKr/2L7t+JN4bZH0vWJmJ8HRZjTDTVhDBEiwIDAQABoyYwJDAOBgNVHQ8BAf8EBAMCAQYwEgYDVR0TAQH/BAgwBgEB/wIBATANBgkqhkiG9w0BAQ0FAAOCAQEAUp3kreZYXFUBJnrHlbxGzFDUZxxHOoSG4g0E54nJcOx94BV/GQNu8UiCU60Rxft72O9xmCnOxFblWocRp5jc26TrkcSYepins4eB3ggr4ImUgnNVRyrEgbowDd69w9pTW8Ct8g6L86j51HmAQ/S5jRFSiqY6PKiMnM4qZ89NNACFYCj0nIlfz11u+kKs9DHKlfGa5m3Sy7SaeibpYdendtyEmEeUChyChuhQuRhXz1xTplfEbbLbuk3d89NzeTPAuuLozZnAJkOvqyDXFxqXPQ8Ke0keIiMER8B0C3yXtHz2LELGjIKs6H9CbgL8QeGQQhm0xvN+34eO+i093AE2QA==";

    /**
     * One logger shared by all helpers; it uses the CAPI logger name, so these messages land with
     * the card library's own log output.
     */
    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    // Generic fiscal code pattern
    // 6 letters + 2 digits + 1 letter + 2 digits + 1 letter + 3 digits + 1 letter
    private static final Pattern fiscalCodePattern =
            Pattern.compile("^[A-Z]{6}\\d{2}[A-Z]\\d{2}[A-Z]\\d{3}[A-Z]$");

    // fiscal code pattern with TIN prefix
    // TIN + 2 letters country code + 1 dash + 6 letters + 2 digits + 1 letter + 2 digits + 1 letter + 3 digits + 1 letter
    private static final Pattern tinFiscalCodePattern =
            Pattern.compile("^TIN[A-Z]{2}-[A-Z]{6}\\d{2}[A-Z]\\d{2}[A-Z]\\d{3}[A-Z]$");

    /**
     * Returns false for null or empty input, and otherwise true when either the plain pattern or
     * the TIN-prefixed pattern matches the whole string. The match is case-sensitive with no
     * trimming, so a lowercase code or one with spaces fails. For example, "ABCDEF12G34H567I"
     * matches the plain form, and "TINXX-ABCDEF12G34H567I" matches the prefixed form.
     */
    public static boolean isValidFiscalCode(String fiscalCode) {
        if (fiscalCode == null || fiscalCode.isEmpty()) {
            return false;
        }
        return fiscalCodePattern.matcher(fiscalCode).matches() || tinFiscalCodePattern.matcher(fiscalCode).matches();
    }

    /**
     * Checks, before the real procedure, whether the card can hold the keys it will need, and
     * returns true when it can. It reads the procedure type, the CNS certificate type and both key
     * sizes from the activation or renewal data, then runs the decision tree below, which calls
     * generateKeyTest for the key kind that will actually be created. Any CapiException is logged
     * and turned into false. Enrollment data of another subclass leaves every value unset, so the
     * procedure type is null.
     */
    public static boolean keyDiagnostic(EnrollData enrollData) {
        try {
            // Setting the system property renew.fail.diagnostics to "true" throws into the catch
            // below, which forces the diagnostic to fail without touching the card.
            if ("true".equals(System.getProperty("renew.fail.diagnostics", "false"))) {
                throw new CapiException("verifyToken fail due to the presence of property renew.fail.diagnostics",
                        1003);
            }
            boolean ret = true;
            int keySizeFD = 0;
            int keySizeCNS = 0;
            ProcedureType procedureType = null;
            String cnsCertificateType = null;
            if (enrollData instanceof NewActivationData) {
                NewActivationData newActivationData = (NewActivationData) enrollData;
                procedureType = newActivationData.getProcedureType();
                // A missing size becomes 0, and generateKeyTest later replaces 0 with the default
                // length. A value that is not numeric makes parseInt throw NumberFormatException,
                // which the CapiException handler does not catch.
                keySizeFD = (newActivationData.getSetACResponse().getDim_key_fd() != null)
                        ? Integer.parseInt(newActivationData.getSetACResponse().getDim_key_fd()) : 0;
                keySizeCNS = (newActivationData.getSetACResponse().getDim_key_cns() != null)
                        ? Integer.parseInt(newActivationData.getSetACResponse().getDim_key_cns()) : 0;
                // Only the AUTH type is taken from the activation response. Any other tipo_cns
                // value leaves cnsCertificateType null, which later selects the default CNS key
                // type.
                if (newActivationData.getSetACResponse().getTipo_cns() != null
                        && newActivationData.getSetACResponse().getTipo_cns().equals(EnrollConstants.CERT_TYPE_AUTH)) {
                    cnsCertificateType = EnrollConstants.CERT_TYPE_AUTH;
                }
            } else if (enrollData instanceof RenewData) {
                RenewData renewData = (RenewData) enrollData;
                // For a renewal, the sizes come from the existing CNS and signature certificate
                // info beans. When a bean or its size is absent, the size stays 0.
                procedureType = renewData.getCurrentRenew().getTipoProcedura();
                if (renewData.getCnsCertificateInfoBean() != null) {
                    cnsCertificateType = renewData.getCnsCertificateInfoBean().getTipo();
                    keySizeCNS = renewData.getCnsCertificateInfoBean().getDim_key() != null
                            ? Integer.parseInt(renewData.getCnsCertificateInfoBean().getDim_key()) : 0;
                }
                if (renewData.getDsCertificateInfoBean() != null && renewData.getDsCertificateInfoBean().getDim_key() != null) {
                    keySizeFD = Integer.parseInt(renewData.getDsCertificateInfoBean().getDim_key());
                }
            }
            // A non-empty cns.keySize system property overrides the CNS size from either source.
            // For example, a value of 2048 replaces a 1024 read from the data.
            String propForcedCnsKeySize = System.getProperty("cns.keySize", "");
            if (!propForcedCnsKeySize.isEmpty()) {
                logger.debug("using custom cns key size: " + propForcedCnsKeySize);
                keySizeCNS = Integer.parseInt(propForcedCnsKeySize);
            }

            // For CNS or CNS_FD, a closed CNS session stops the check at once with false. When the
            // session is open, these types are not FD, so control falls through to the final else
            // together with a null or any other procedure type.
            if ((ProcedureType.CNS_FD.equals(procedureType) || ProcedureType.CNS.equals(procedureType))
                    && !EnrollUtils.isCnsSessionOpen(enrollData.getCard(), enrollData.getPin())) {
                return false;
            } else if (ProcedureType.FD.equals(procedureType)) {
                // verifica che si possa generare una chiave FD
                ret = EnrollUtils.generateKeyTest(enrollData.getCard(), enrollData.getPin(), ProcedureType.FD, cnsCertificateType, keySizeCNS,
                        keySizeFD);
            } else {
                // individua il certificato CNS (client authentication)
                Certificate cnsAuthCert = EnrollUtils.findCnsAuthCertificate(enrollData.getCard());
                if (cnsAuthCert == null) {
                    // se non c'è ancora nessun certificato CNS verifica con la dimensione richiesta
                    ret = EnrollUtils.generateKeyTest(enrollData.getCard(), enrollData.getPin(), ProcedureType.CNS, cnsCertificateType,
                            keySizeCNS, keySizeFD);
                } else if (cnsAuthCert.getKeyLength() == 1024) {
                    if (keySizeCNS > 1024) {
                        // verifica che si possa generare la chiave per la nuova CNS
                        ret = EnrollUtils.generateKeyTest(enrollData.getCard(), enrollData.getPin(), ProcedureType.CNS, cnsCertificateType,
                                keySizeCNS, keySizeFD);
                    } else {
                        // verifica che si possa generare una chiave per FD
                        if (ProcedureType.CNS_FD.equals(procedureType)) {
                            ret = EnrollUtils.generateKeyTest(enrollData.getCard(), enrollData.getPin(), ProcedureType.FD, cnsCertificateType,
                                    keySizeCNS, keySizeFD);
                        }
                    }
                } else if (cnsAuthCert.getKeyLength() > 1024) {
                    if (keySizeCNS > 1024) {
                        // verifica che si possa generare una chiave FD
                        if (ProcedureType.CNS_FD.equals(procedureType)) {
                            ret = EnrollUtils.generateKeyTest(enrollData.getCard(), enrollData.getPin(), ProcedureType.FD, cnsCertificateType,
                                    keySizeCNS, keySizeFD);
                        }
                    } else if (ProcedureType.CNS.equals(procedureType)) {
                        // verifica che si possa generare una chiave CNS
                        ret = EnrollUtils.generateKeyTest(enrollData.getCard(), enrollData.getPin(), ProcedureType.CNS, cnsCertificateType,
                                keySizeCNS, keySizeFD);
                    } else if (ProcedureType.CNS_FD.equals(procedureType)) {
                        // verifica che si possa generare una chiave FD
                        ret = EnrollUtils.generateKeyTest(enrollData.getCard(), enrollData.getPin(), ProcedureType.FD, cnsCertificateType,
                                keySizeCNS, keySizeFD);
                    }
                }
            }
            return ret;
        } catch (CapiException ex) {
            // This handler also catches the exception thrown by the renew.fail.diagnostics
            // property, so that path logs the card serial and returns false.
            logger.error("Error retrieving token from card" + enrollData.getCard().getSerial(), ex);
            return false;
        }
    }

    /**
     * Tests on the card whether key pairs of the given kind and size can be created, and then
     * removes whatever the test created. The method logs in, takes a snapshot of the object
     * labels, and generates one or two certificate requests on the token. In the inner finally
     * block it deletes every label that was not in the snapshot and logs out. It returns true only
     * if no CapiException escapes, including one raised during cleanup. The outer finally block
     * always tries to close the session.
     */
    public static boolean generateKeyTest(Card card, String pin, ProcedureType procedureType, String cnsCertificateType, int keySizeCNS,
                                          int keySizeFD) {
        TokenSpi token = null;
        try {
            token = card.getToken();
            KeyTestData data = new KeyTestData(token, pin, card.getCardFamily(), procedureType, cnsCertificateType, keySizeCNS, keySizeFD);
            TokenHelper.login(data.getToken(), data.getPin());
            // This snapshot is the baseline for cleanup. Each object listed afterwards whose label
            // is not in this array is deleted, so the test must not run while another process adds
            // objects to the card.
            String[] tokenObjBefore = data.getToken().listObjects(null, (byte) -1);
            try {
                // The key type is AUTH when the CNS certificate type is the CNS-like or the AUTH
                // constant, and CNS in every other case, including null.
                KeyType keyType = KeyType.CNS; // kt DEFAULT
                if (data.getCnsCertificateType() != null
                        && (EnrollConstants.CERT_TYPE_CNS_LIKE.equals(data.getCnsCertificateType()) || EnrollConstants.CERT_TYPE_AUTH.equals(data.getCnsCertificateType()))) {
                    keyType = KeyType.AUTH; // kt di AUTH
                }

                // A size of 0 or less means the size was not supplied, so the EnrollConstants
                // default is used instead. For example, keyDiagnostic passes 0 when the response
                // had no size.
                int fdKeySize = EnrollConstants.DEFAULT_DS_KEY_LENGTH;
                if (data.getDimKeyFD() > 0) {
                    fdKeySize = data.getDimKeyFD();
                }

                int cnsKeySize = EnrollConstants.DEFAULT_CNS_KEY_LENGTH;
                if (data.getDimKeyCNS() > 0) {
                    cnsKeySize = data.getDimKeyCNS();
                }

                logger.debug("GenerateKeyTest diagnostic: procedure {} keyType {} keySizeFD {} keySizeCNS {}",
                        new Object[]{data.getProcedureType(), keyType.name(), fdKeySize, cnsKeySize});
                switch (data.getProcedureType()) {
                    case CNS:
                        // The subject "C=IT" is only a placeholder for the request. Only the key
                        // generation on the card matters here, and the request itself is thrown
                        // away.
                        data.getToken().generateCertificateRequest(keyType, KeyAlgo.RSA, cnsKeySize, "C=IT", null, null);
                        break;
                    case FD:
                        data.getToken().generateCertificateRequest(KeyType.DS, KeyAlgo.RSA, fdKeySize, "C=IT", null, null);
                        break;
                    case CNS_FD:
                        data.getToken().generateCertificateRequest(KeyType.DS, KeyAlgo.RSA, fdKeySize, "C=IT", null, null);
                        // For the card family whose name matches this string, with any letter
                        // case, the code logs out and logs in again between the signature key and
                        // the CNS key. The second generation then starts in a fresh login.
                        if (data.getFamily().getName().equalsIgnoreCase("GEMALTO")) {
                            TokenHelper.logout(data.getToken());
                            TokenHelper.login(data.getToken(), data.getPin());
                        }
                        data.getToken().generateCertificateRequest(keyType, KeyAlgo.RSA, cnsKeySize, "C=IT", null, null);
                        break;
                }
            } catch (CapiException e) {
                logger.error(e.getMessage(), e);
                // The exception is rethrown after the inner finally block has removed the partial
                // objects. The outer catch then turns it into a false result.
                throw e;
            } finally {
                // The same family gets a fresh login again before cleanup, so the listing and
                // deletion below run in a new login.
                if (data.getFamily().getName().equalsIgnoreCase("GEMALTO")) {
                    TokenHelper.logout(data.getToken());
                    TokenHelper.login(data.getToken(), data.getPin());
                }
                // The listObjects arguments are the same as for the snapshot, so the two arrays
                // can be compared label by label. A label counts as new only when no label in the
                // snapshot is exactly equal to it.
                String[] tokenObjAfter = data.getToken().listObjects(null, (byte) -1);
                for (String afterObj : tokenObjAfter) {
                    boolean found = false;
                    for (String beforeObj : tokenObjBefore) {
                        if (beforeObj.equals(afterObj)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        data.getToken().deleteObject(afterObj);
                    }
                }
                TokenHelper.logout(data.getToken());
            }
        } catch (CapiException ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        } finally {
            if (token != null) {
                try {
                    // Closing the session is attempted even after a failed login. A failure to
                    // close is only logged and does not change the returned result.
                    token.closeSession();
                } catch (CapiException ignore) {
                    logger.error(ignore.getMessage(), ignore);
                }
            }
        }
        return true;
    }

    /**
     * Logs in with the PIN, asks the PKCS#11 token whether a CNS session is open, and always logs
     * out. The cast requires the card's token to be a PKCS11Token, and any other implementation
     * throws ClassCastException. A login failure leaves as CapiException to keyDiagnostic.
     */
    private static boolean isCnsSessionOpen(Card card, String pin) throws CapiException {
        boolean ret;
        TokenSpi token = card.getToken();
        try {
            TokenHelper.login(token, pin);
            if (((PKCS11Token) token).isOpenCns()) {
                ret = true;
            } else {
                logger.error("isOpenCns false, impossibile installare un certificato cns");
                ret = false;
            }
        } finally {
            TokenHelper.logout(token);
        }
        return ret;
    }

    /**
     * Returns the first certificate flagged as CNS authentication or CNS-like authentication, or
     * null if none is flagged. The map is a HashMap, so when several certificates qualify, which
     * one is returned depends on hash order and not on their order on the card.
     */
    private static Certificate findCnsAuthCertificate(Card card) throws CapiException {
        Certificate ret = null;
        Map<String, Certificate> certMap = getCardCertificates(card);
        for (Map.Entry<String, Certificate> entry : certMap.entrySet()) {
            if (entry.getValue().isCNSAuthentication() || entry.getValue().isCNSLikeAuthentication()) {
                ret = entry.getValue();
                break;
            }
        }
        return ret;
    }

    /**
     * Builds and signs an X.509 v3 certificate with SHA512withRSA using privateKey. The issuer
     * name is copied from xCa's subject and the public key from the CSR. The CSR's subject is
     * ignored in favour of a fixed CN=localhost name that carries organizationName. Every
     * exception, from signer creation to the final parsing, is wrapped in a CapiException with
     * code 1003.
     */
    public static X509Certificate generateCertificateForUser(
            PrivateKey privateKey, X509Certificate xCa, PKCS10CertificationRequest csr,
            Date dataInizio, Date dataFine, String organizationName) throws CapiException {
        try {
            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA512withRSA")
                    .build(privateKey);
            JcaX509CertificateHolder caX509Holder = new JcaX509CertificateHolder(xCa);
            X500Name x500issuer = caX509Holder.getSubject();
            X500NameBuilder x500NameBuilder = new X500NameBuilder();
            x500NameBuilder.addRDN(BCStyle.CN, "localhost");
            x500NameBuilder.addRDN(BCStyle.O, organizationName);
            x500NameBuilder.addRDN(BCStyle.OU, "webserver");
            x500NameBuilder.addRDN(BCStyle.C, "IT");

            X500Name x500Subject = x500NameBuilder.build();
            SubjectPublicKeyInfo publicKey = csr.getSubjectPublicKeyInfo();
            X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
                    x500issuer, new BigInteger(Long.toString(new Random().nextLong())), dataInizio, dataFine, x500Subject,
                    publicKey);
            // Key Usage (marked critical)
            KeyUsage usage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
            // The key usage is marked critical and limited to digital signature and key
            // encipherment. The extended key usage below allows both client and server TLS
            // authentication.
            certificateBuilder.addExtension(Extension.keyUsage, true, usage);

            // Extended Key Usage (marked non-critical)
            ExtendedKeyUsage usageEx = new ExtendedKeyUsage(new KeyPurposeId[]{
                    KeyPurposeId.id_kp_clientAuth,
                    KeyPurposeId.id_kp_serverAuth
            });
            certificateBuilder.addExtension(Extension.extendedKeyUsage, false, usageEx);

            // Subject Alternative Names (marked non-critical)
            ArrayList<GeneralName> altNames = new ArrayList<>();
            // The subject alternative name holds one fixed e-mail entry. The list is turned into a
            // DER SEQUENCE, which is the encoding the subjectAlternativeName extension expects.
            altNames.add(new GeneralName(GeneralName.rfc822Name, "holder@webserver.example"));
            GeneralName[] altNameArray = altNames.toArray(new GeneralName[0]);
            DERSequence subjectAltNames = new DERSequence(altNameArray);
            certificateBuilder.addExtension(Extension.subjectAlternativeName, false, subjectAltNames);

            // qcStatement (marked non-critical)
            List<QCStatement> qcs = new ArrayList<>();
            qcs.add(new QCStatement(QCStatement.id_etsi_qcs_LimiteValue, QCStatement.id_etsi_qct_esign));
            qcs.add(new QCStatement(QCStatement.id_etsi_qcs_LimiteValue, QCStatement.id_etsi_qct_esign));
            qcs.add(new QCStatement(QCStatement.id_etsi_qcs_LimiteValue, QCStatement.id_etsi_qct_esign));
            qcs.add(new QCStatement(QCStatement.id_etsi_qcs_QcCompliance, QCStatement.id_etsi_qct_esign));
            qcs.add(new QCStatement(QCStatement.id_etsi_qcs_QcSSCD, QCStatement.id_etsi_qct_esign));
            qcs.add(new QCStatement(QCStatement.id_etsi_qcs_QcType, QCStatement.id_etsi_qct_esign));
            qcs.add(new QCStatement(QCStatement.id_etsi_qcs_RetentionPeriod, QCStatement.id_etsi_qct_esign));
            DERSequence qcsq = new DERSequence(qcs.toArray(new ASN1Encodable[0]));
            certificateBuilder.addExtension(Extension.qCStatements, false, qcsq);

            // non è un CA
            certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));

            X509CertificateHolder certificateHolder = certificateBuilder.build(contentSigner);

            // The Bouncy Castle holder is re-parsed through the JDK CertificateFactory so that
            // callers get a standard java.security.cert.X509Certificate.
            return (X509Certificate) CertificateFactory.getInstance("X509")
                    .generateCertificate(new ByteArrayInputStream(certificateHolder.getEncoded()));

        } catch (Exception e) {
            throw new CapiException(e.getMessage(), 1003, e);
        }
    }

    /**
     * Issues a test certificate for the PKCS#10 bytes, valid from now for 1471228928 milliseconds,
     * with the organization set to "dummy cert". A new key pair is created on each call and its
     * private key signs the certificate, while the issuer name still comes from xCa. Malformed CSR
     * bytes make the PKCS10CertificationRequest constructor throw before any signing happens.
     */
    public static X509Certificate generateCertificate(byte[] pkcs10, X509Certificate xCa) throws CapiException, IOException {
        KeyPair keys = LocalSSLRootBuilder.createKeyPair();

        return EnrollUtils.generateCertificateForUser(keys.getPrivate(), xCa, new PKCS10CertificationRequest(pkcs10), new Date(),
                new Date(new Date().getTime() + 1471228928L), "dummy cert");
    }

    /**
     * Creates a new 2048-bit RSA key pair in software and imports its private key into the token.
     * It then returns the DER-encoded PKCS#10 request for that pair, with the subject "C=IT,
     * CN=<commonName>". commonName is joined into the DN without escaping, so a comma or plus sign
     * in it changes how CertificateFields reads the DN.
     */
    public static byte[] generateCsrFromOldCert(final PKCS11Token token, String commonName) throws CapiException {
        String oldDn = "C=IT, "
                + "CN=" + commonName;
        CertificateFields certificateFields = null;
        KeyPair keyPair = null;
        try {
            certificateFields = new CertificateFields(oldDn);
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            keyPair = keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException nsaex) {
            throw new CapiException("Unable To generate key" + oldDn, 1003);
        }
        if (keyPair == null) {
            throw new CapiException("Unable To generate key" + oldDn, 1003);
        }
        boolean generated = false;
        String labelFormat = "GenericKey%d";
        // The import is tried up to three times, under the labels GenericKey0, GenericKey1 and
        // GenericKey2 in that order. Error code 11002 is rethrown at once and stops the retries.
        // Any other failure is logged and the next label is tried. Example: if the first import
        // fails with another code, the key is stored as GenericKey1.
        int retries = 3;
        for (int i = 0; i < retries; i++) {
            try {
                token.impCred(String.format(labelFormat, i), keyPair.getPrivate(), 1, 0);
                generated = true;
            } catch (CapiException cex) {
                if (cex.getErrorCode() == 11002) {
                    throw cex;
                }
                logger.error(cex.getMessage(), cex);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            if (generated) {
                break;
            }
        }

        if (!generated) {
            // Reached only when all three imports failed with errors other than 11002.
            throw new CapiException("Unable To Generate Key", 10032);
        }

        try {
            // The request is signed with the software private key through the provider from
            // ProvUtils. The copy of the key on the token is not used for this signature.
            PKCS10CertificationRequest csr = CSRUtils.generateCertificateRequest(ProvUtils.actalisProvider, keyPair,
                    certificateFields, null);
            return csr.getEncoded();
        } catch (NoSuchAlgorithmException | OperatorCreationException | IOException nsaex) {
            logger.error(nsaex.getMessage(), nsaex);
            throw new CapiException("Unable To Generate csr", 10032);
        }
    }

    /**
     * Fills the download request for the renewed certificate. It copies the auth token and the
     * holder's personal data from PData, sets fixed contact and document values, and attaches the
     * CSR as PEM text. Only the IOException from the PEM writing is declared.
     */
    public static CnsAdmDownloadRequest generateDownloadCertRequest(CnsRenewData data, PData pData,
                                                                    byte[] csr, String oldDn) throws IOException {

        CnsAdmDownloadRequest ret = new CnsAdmDownloadRequest();
        ret.setAuthorizeToken(data.getAuthToken());
        UserData usrData = new UserData();
        usrData.setFirstName(pData.getNome());
        usrData.setLastName(pData.getCognome());
        String birthDate = pData.getDataDiNascita();
        String reorderedBirthDate = null;
        // An 8-character birth date has its three blocks reversed, 4-2-2 becoming 4-2-2 from the
        // end. For example, "ABCDEFGH" becomes "EFGHCDAB". Any other length leaves the birth date
        // null in the request.
        if (birthDate.length() == 8) {
            reorderedBirthDate = "" + birthDate.substring(4) + birthDate.substring(2, 4) + birthDate.substring(0, 2);
        }

        usrData.setBirthDate(reorderedBirthDate);
        usrData.setBirthCity(pData.getComuneDiNascita());
        usrData.setCity(pData.getComuneResidenza());
        usrData.setEmail("cns@provider.example");

        usrData.setDocumentType("CI");
        usrData.setDocumentCode("AB123");
        // When PData has a foreign birth state, it fills both the birth country and the birth
        // state. When it has none, both fields default to "IT".
        if (pData.getStatoEsteroDiNascita() != null && !pData.getStatoEsteroDiNascita().isEmpty()) {
            usrData.setBirthCountry(pData.getStatoEsteroDiNascita());
            usrData.setBirthState(pData.getStatoEsteroDiNascita());
        } else {
            usrData.setBirthCountry("IT");
            usrData.setBirthState("IT");
        }

        usrData.setCountry("IT");
        usrData.setCountryOfResidence("IT");

        if (pData.getIndirizzoResidenza() != null && !pData.getIndirizzoResidenza().isEmpty()) {
            usrData.setAddress(pData.getIndirizzoResidenza());
        } else {
            usrData.setAddress("N/A");
        }

        usrData.setCF(pData.getCodiceFiscale());
        // String.replace works on literal text, not on a regex, so the two-character escapes
        // backslash-plus and backslash-equals in the DN are turned back into plain "+" and "=".
        // For example, "CN=A\+B" becomes "CN=A+B".
        usrData.setCN(oldDn.replace("\\+", "+").replace("\\=", "="));
        ret.setData(usrData);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer uses the platform default charset. PEM output is ASCII, so the bytes are the
        // same under any ASCII-compatible default.
        PemWriter pemwriter = new PemWriter(new OutputStreamWriter(out));
        pemwriter.writeObject(new PemObjectGenerator() {
            @Override
            public PemObject generate() {
                return new PemObject("CERTIFICATE REQUEST", csr);
            }
        });
        // Flushing is required: the PEM text sits in the OutputStreamWriter's buffer until flush,
        // and without it toByteArray would return an empty or cut-off request.
        pemwriter.flush();
        out.close();
        ret.setCertRequest(out.toByteArray());
        return ret;
    }

    /**
     * Sends the prepared request to the certificate service and stores the returned certificate
     * bytes, wrapped as a Certificate, in the renewal data. Service errors and certificate parsing
     * errors are passed up to the caller.
     */
    public static void downloadCertificate(CnsAdmKey impl, CnsRenewData data,
                                           CnsAdmDownloadRequest certReq) throws CapiException, IOException, CnsadmkeyException {
        CnsAdmDownloadReturn ret = impl.download(certReq);
        data.setNewCertificate(new Certificate(ret.getCert()));
    }

    /**
     * The && stops early, so the PUK is opened only when the PIN check succeeded. A wrong PIN
     * returns false without using the PUK.
     */
    public static boolean testPinPuk(Card card, String pin, String puk) throws CapiException {
        return testPin(card, pin) && testPuk(card, puk);
    }

    /**
     * Checks the PIN by opening and closing a session with it. A CapiException from opening the
     * session is logged and returned as false, and a null PIN throws CapiException with code 1001.
     * testPuk is the same except that it passes true as the first openSession argument.
     */
    public static boolean testPin(Card card, String pin) throws CapiException {
        if (pin == null) {
            throw new CapiException("Default pin is null", 1001);
        }
        TokenSpi token = null;
        boolean ret;
        try {
            token = card.getToken();
            token.openSession(false, pin);
            token.closeSession();
            ret = true;
        } catch (CapiException ex) {
            logger.error(ex.getMessage(), ex);
            ret = false;
        } finally {
            if (token != null) {
                // This close runs on success too, after the close inside the try block. A
                // CapiException raised by this close is not caught and leaves the method.
                token.closeSession();
            }
        }
        return ret;
    }

    public static boolean testPuk(Card card, String puk) throws CapiException {
        if (puk == null) {
            throw new CapiException("Default puk is null", 1001);
        }
        TokenSpi token = null;
        boolean ret;
        try {
            token = card.getToken();
            token.openSession(true, puk);
            token.closeSession();
            ret = true;
        } catch (CapiException ex) {
            logger.error(ex.getMessage(), ex);
            ret = false;
        } finally {
            if (token != null) {
                token.closeSession();
            }
        }
        return ret;
    }

    /**
     * Get the certificates of the token.
     *
     * @param card the card from which read the certificates
     * @return the map that contains the certificates
     */
    public static Map<String, Certificate> getCardCertificates(Card card) {
        Map<String, Certificate> certificatesMap = new HashMap<>();
        TokenSpi token = null;
        try {
            logger.info("Inizializzazione Token PKCS11");
            token = card.getToken();
            logger.info("Token Inizializzato");
            //Apre una sessione senza pin
            TokenHelper.openPublicSession(token);

            // elenco dei certificati presenti sul token
            String[] allCertificates = TokenHelper.listObjects(token, null, (byte) 18);

            // The map is replaced only after the whole listing worked. A failure during listing
            // leaves the empty map created above.
            certificatesMap = loadCertificates(token, allCertificates);

        } catch (Throwable t) {
            //se qualcosa non va logga l'inconveniente ma lascia terminare il "programma"
            logger.error(t.getMessage(), t);
        } finally {
            //Chiusura sessione, anche quando l'elenco fallisce
            try {
                if (token != null) {
                    // The finally block logs out and destroys the token whether or not the listing
                    // worked. Errors here are only logged, so they never replace the map being
                    // returned.
                    TokenHelper.logout(token);
                    TokenHelper.destroy(token);
                }
            } catch (Throwable t) {
                logger.error(t.getMessage(), t);
            }
        }
        return certificatesMap;
    }

    /**
     * Reads each label's certificate text and parses its bytes with the platform default charset.
     * A label that fails with CapiException is logged at info level and left out, so the map can
     * hold fewer entries than there are labels.
     */
    private static Map<String, Certificate> loadCertificates(final TokenSpi token, String[] allCertificates) {
        Map<String, Certificate> certificatesMap = new HashMap<>();
        //Looping over all certificate in the smart card
        for (String certLabel : allCertificates) {
            try {
                // converte la stringa del certificato in oggetto Certificate
                String certString = TokenHelper.getCertificate(token, certLabel);
                Certificate c = new Certificate(certString.getBytes());
                certificatesMap.put(certLabel, c);

            } catch (CapiException e) {
                logger.info(e.getMessage());
            }
        }

        return certificatesMap;
    }

    /**
     * Returns a File for a classpath resource, resolved relative to this class's package unless
     * path starts with "/". A resource inside a jar, or under the "sqllite:" scheme, is copied to
     * a new temp file whose name starts with "debug". A "file:" resource is returned in place,
     * with no copy. A missing resource or any other scheme throws FileNotFoundException.
     */
    public static File getFileFromRes(String path) throws IOException {
        File file = null;
        URL res = EnrollUtils.class.getResource(path);
        if (res == null) {
            throw new FileNotFoundException("not found " + path);
        }
        String resourceStr = res.toString();

        InputStream inputStream = null;
        try {
            if (resourceStr.startsWith("jar:") || resourceStr.startsWith("sqllite:")) {//resource converted to a tmp file
                URLConnection connection = res.openConnection();
                inputStream = connection.getInputStream();
                file = TmpFileUtils.createTempFile("debug", ".tmp");
                Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if (resourceStr.startsWith("file:")) {
                file = new File(res.toURI());
            } else {
                throw new FileNotFoundException("not found " + path);
            }
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        } finally {
            // The stream is opened only on the copy branch. closeQuietly runs on every path,
            // including when it is still null.
            Util.closeQuietly(inputStream);
        }
        return file;
    }

    /**
     * Deletes the first label present after an operation but absent before it, using
     * findNewCertLabel. Null inputs, finding no new label, and a failed deletion all return
     * silently, so the caller cannot tell whether anything was removed.
     */
    public static void deleteNewObject(TokenSpi token, String[] allCertificatesBefore, String[] allCertificatesAfter) {
        if (token == null || allCertificatesBefore == null || allCertificatesAfter == null) {
            return;
        }
        String label = findNewCertLabel(allCertificatesBefore, allCertificatesAfter);
        if (label == null) {
            return;
        }
        try {
            token.deleteObject(label);
        } catch (CapiException ex) {
            // ignore
        }
    }

    /**
     * Returns the first label in the after array that has no exact match in the before array, or
     * null when there is none. Example: before {a,b} and after {a,b,c,d} return "c" only. The
     * nested scan costs before-length times after-length comparisons, which stays small for the
     * few objects on a card.
     */
    public static String findNewCertLabel(String[] allCertificatesBefore, String[] allCertificatesAfter) {
        if (logger.isDebugEnabled()) {
            logger.debug("Token before object list:");
            for (String label : allCertificatesBefore) {
                logger.debug(" " + label);
            }
            logger.debug("Token after object list:");
            for (String label : allCertificatesAfter) {
                logger.debug(" " + label);
            }
        }
        for (String labelAfter : allCertificatesAfter) {
            boolean found = false;
            for (String labelBefore : allCertificatesBefore) {
                if (labelBefore.equals(labelAfter)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return labelAfter;
            }
        }
        return null;
    }

    /**
     * Parses source with dateFormat in the timezone from TimezoneUtils, moves the date back two
     * calendar months and forward one day, and formats it with the same pattern. Month arithmetic
     * clamps the day of the month: a day 31 landing in a 30-day month becomes day 30 before the
     * extra day is added. Text that cannot be parsed throws an unchecked RuntimeException, not
     * CapiException.
     */
    public static String subtractTwoMonthsAndAddOneDay(String source, String dateFormat) throws CapiException {
        Date date;

        // Parsing string date
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        try {
            // timezone support
            sdf.setTimeZone(TimezoneUtils.getTimezone());
            date = sdf.parse(source);
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }

        // Subtracting 2 months and adding 1 day
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, -2);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return Util.formatDate(calendar.getTime(), dateFormat);
    }

    /**
     * Only null falls back to the default; an empty string is returned unchanged.
     */
    public static String getTextOrDefault(String text, final String defaultText) {
        // If text is null return defaultText
        if (text != null) {
            return text;
        } else {
            return defaultText;
        }
    }

    /**
     * Maps the two derogation flags to one value. Both flags give EITHER_DEROGATION, and neither
     * flag gives NONE_DEROGATION, so the result is never null.
     */
    public static RenewDuplicatedContact getContactDerogation(boolean isEmailDerogation, boolean isMobileDerogation) {
        RenewDuplicatedContact ret;
        if (isEmailDerogation && isMobileDerogation) {
            ret = RenewDuplicatedContact.EITHER_DEROGATION;
        } else if (isEmailDerogation) {
            ret = RenewDuplicatedContact.EMAIL_DEROGATION;
        } else if (isMobileDerogation) {
            ret = RenewDuplicatedContact.MOBILE_DEROGATION;
        } else {
            ret = RenewDuplicatedContact.NONE_DEROGATION;
        }
        return ret;
    }

    /**
     * Uses the same mapping as getContactDerogation, but with no flag set it returns null instead
     * of a NONE value. The panel constructor below receives that null as is.
     */
    public static RenewDuplicatedContact getContactException(boolean isEmailException, boolean isMobileException) {
        RenewDuplicatedContact ret;
        if (isEmailException && isMobileException) {
            ret = RenewDuplicatedContact.EITHER;
        } else if (isEmailException) {
            ret = RenewDuplicatedContact.EMAIL;
        } else if (isMobileException) {
            ret = RenewDuplicatedContact.MOBILE;
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Reads the exception list and the derogation list from the holder update response. It sets
     * one flag each for the MOBILE and EMAIL keys, with a case-sensitive match, and unknown keys
     * are ignored. It then builds the duplicated-contact panel from the mapped values and draws it
     * under panelTitle. saveData is passed through to the panel unchanged.
     */
    public static void duplicatedContactCheck(RenewData data, String panelTitle, View view, CGTraversablePanel centralPanel,
                                              BaseController controller, final boolean saveData) {
        boolean isEmailException = false;
        boolean isMobileException = false;
        boolean isEmailDerogate = false;
        boolean isMobileDerogate = false;

        List<Contact> eList = data.getUpdateTitolareResponse().getEccezioni();
        List<Contact> dList = data.getUpdateTitolareResponse().getDeroghe();
        for (Contact c : eList) {
            if ("MOBILE".equals(c.getKey())) {
                isMobileException = true;
            } else if ("EMAIL".equals(c.getKey())) {
                isEmailException = true;
            }

            // we iterate over deroghe only if we have a non null deroghe
            if (dList != null) {
                for (Contact d : dList) {
                    if ("MOBILE".equals(d.getKey())) {
                        isMobileDerogate = true;
                    } else if ("EMAIL".equals(d.getKey())) {
                        isEmailDerogate = true;
                    }
                }
            }
        }

        DuplicatedContactModificationPanel panel = new DuplicatedContactModificationPanel(centralPanel, data, controller,
                EnrollUtils.getContactException(isEmailException, isMobileException),
                EnrollUtils.getContactDerogation(isEmailDerogate, isMobileDerogate), saveData);
        panel.draw(panelTitle, view);
    }

    /**
     * Copies a resource, named by its full path from the classpath root, to a file on disk and
     * returns that file. The resource may come from a jar or from a "file:" URL; any other scheme
     * returns null without writing anything. An existing file at the target path is overwritten.
     */
    public static File extractToFile(String extractResourceName, String targetFileName, String targetDirectory) throws IOException {
        URL res = EnrollUtils.class.getClassLoader().getResource(extractResourceName);
        if (res == null) {
            throw new FileNotFoundException("not found " + extractResourceName);
        }
        InputStream inputStream = null;
        FileOutputStream fileOutput = null;

        try {
            String resourceStr = res.toString();
            if (resourceStr.startsWith("jar:")) {
                JarURLConnection connection = (JarURLConnection) res.openConnection();
                inputStream = connection.getInputStream();
            } else if (resourceStr.startsWith("file:")) {
                inputStream = new FileInputStream(new File(res.toURI()));
            } else {
                return null;
            }

            String targetDir = targetDirectory;
            // Null or empty arguments fall back to java.io.tmpdir for the folder and to the last
            // segment of the resource name for the file name. For example, "lib/x/tool.bin" is
            // written as "<tmpdir>/tool.bin".
            if (targetDir == null || targetDir.isEmpty()) {
                targetDir = System.getProperty("java.io.tmpdir");
            }
            String targetFile = targetFileName;
            if (targetFile == null || targetFile.isEmpty()) {
                int i = extractResourceName.lastIndexOf("/");
                if (i < 0) {
                    targetFile = extractResourceName;
                } else {
                    targetFile = extractResourceName.substring(i + 1);
                }
            }

            String destFile = String.format("%s%s%s", targetDir, File.separator, targetFile);
            File file = new File(destFile);
            fileOutput = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            // The copy loop stops when read returns -1 at end of stream. It writes only the number
            // of bytes read each time, so the last partial chunk is copied exactly.
            int len = inputStream.read(buffer);
            while (len > 0) {
                fileOutput.write(buffer, 0, len);
                len = inputStream.read(buffer);
            }
            return file;
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        } finally {
            // The input is closed before the output. If closing the input throws, the output is
            // not closed on that path.
            if (inputStream != null) {
                inputStream.close();
            }
            if (fileOutput != null) {
                fileOutput.close();
            }
        }
    }

    /**
     * Opens a PIN session and deletes the object whose label is the stored CnsIdKey. The object
     * lists before and after are logged at debug level. A missing CnsIdKey throws CapiException
     * 1002 after the first listing but before any deletion. Every CapiException is logged and
     * rethrown, and the session is always closed quietly.
     */
    public static void deleteCNSCertificate(NewActivationData newActivationData) throws CapiException {
        // cancella dalla carta la CNS usando il PIN
        TokenSpi token = null;
        try {
            token = openTokenSession(newActivationData.getCard(), newActivationData.getPin());
            String[] allCertificates = token.listObjects(null, (byte) -1);
            logger.debug("Token before object list:");
            for (String label : allCertificates) {
                logger.debug(" " + label);
            }
            if (newActivationData.getCnsIdKey() == null) {
                throw new CapiException("missing CnsIdKey to delete CNS", 1002);
            }
            token.deleteObject(newActivationData.getCnsIdKey());
            allCertificates = token.listObjects(null, (byte) -1);
            logger.debug("Token after object list:");
            for (String label : allCertificates) {
                logger.debug(" " + label);
            }
        } catch (CapiException ex) {
            logger.error("error deleting CNS certificate: " + ex.getMessage(), ex);
            throw ex;
        } finally {
            closeSessionQuietly(token);
        }
    }

    /**
     * Opens a session with the PIN and returns the token with that session open. The caller owns
     * the session and must close it; deleteCNSCertificate does so in its finally block.
     */
    private static TokenSpi openTokenSession(Card card, String pin) throws CapiException {
        try {
            TokenSpi token = card.getToken();
            token.openSession(false, pin);
            return token;
        } catch (CapiException ex) {
            logger.error("error opening token: " + ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Accepts null, so callers can use it in a finally block even when the session never opened.
     * Errors while closing are dropped without logging.
     */
    private static void closeSessionQuietly(TokenSpi token) {
        if (token == null) {
            return;
        }
        try {
            token.closeSession();
        } catch (CapiException ignore) {
            // ignore
        }
    }

    /**
     * Files.delete throws when the file is missing or cannot be removed. Such failures are logged
     * together with the absolute path and are not passed to the caller.
     */
    public static void deleteSignedTokenFile(File tokenZip) {
        try {
            logger.debug("eliminazione del signedToken file");
            Files.delete(tokenZip.toPath());
        } catch (IOException ex) {
            logger.error("Impossibile eliminare il SignedTokenFile: " + tokenZip.getAbsolutePath());
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Returns true only when the card's hardware info shows the manufacturer constant and the
     * version "9.1" compared below, with the version compared ignoring case. The ignore.cosmo91
     * property set to "true" turns the check off and returns false. The raw hardware info is read
     * for the debug log before that property is checked, so a read error returns false in either
     * case.
     */
    public static boolean isCardIdemiaCosmo91(Card card) {
        try {
            logger.debug(String.format("card hw info: %s", card.getHwProductInfo().getRawJson()));
            if (System.getProperty("ignore.cosmo91", "false").trim().equalsIgnoreCase("true")) {
                logger.warn("cosmo 9.1 check is skipped");
                return false;
            }
            if (card.getHwProductInfo().getManufacturer().compareTo(CardProductInfo.Manufacturer.IDEMIA) == 0
                    && card.getHwProductInfo().getVersion().equalsIgnoreCase("9.1")) {
                return true;
            }
        } catch (CapiException ex) {
            logger.error("Error reading the hardware info of the card:" + ex.getMessage());
            return false;
        }
        return false;
    }
}
