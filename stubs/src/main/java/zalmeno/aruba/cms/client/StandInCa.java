// Stand-in for the certification authority behind the card-management and admin-key services: issues
// certificates from PKCS#10 requests with the CA key and certificate (ca.key.pem, ca.crt.pem) kept next to the
// "enroll.cms" records file, and builds the subjects, the PDATA and the digests the services write with them.
package zalmeno.aruba.cms.client;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;

import it.actalis.ellips.capi.core.Certificate;
import zalmeno.enroll.constants.KeyType;

/**
 * Stand-in CA: DS, CNS and AUTH certificate profiles, signed SHA256withRSA.
 */
public final class StandInCa {

    private static final SecureRandom RANDOM = new SecureRandom();

    private StandInCa() {
    }

    /**
     * The CA certificate.
     */
    public static X509Certificate certificate() {
        try {
            return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) readPem("ca.crt.pem"));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot read the CA certificate", e);
        }
    }

    /**
     * Issues a certificate for the CSR's key with the given subject and profile.
     *
     * @throws IllegalArgumentException when the CSR's signature is not valid
     */
    public static X509Certificate issue(PKCS10CertificationRequest csr, String subjectDn, KeyType type,
            Date notBefore, Date notAfter) {
        try {
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
                throw new IllegalArgumentException("CSR signature not valid");
            X509Certificate ca = certificate();
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                    X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
                    new BigInteger(63, RANDOM).add(BigInteger.ONE), notBefore, notAfter, new X500Name(subjectDn),
                    csr.getSubjectPublicKeyInfo());
            JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(ca));
            builder.addExtension(Extension.subjectKeyIdentifier, false,
                    utils.createSubjectKeyIdentifier(csr.getSubjectPublicKeyInfo()));
            if (type == KeyType.DS) {
                builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
            } else {
                builder.addExtension(Extension.keyUsage, true,
                        new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
                builder.addExtension(Extension.extendedKeyUsage, false,
                        new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
                if (type == KeyType.CNS)
                    builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(
                            new PolicyInformation(new ASN1ObjectIdentifier(Certificate.CNS_POLICY))));
            }
            X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key()));
            return new JcaX509CertificateConverter().getCertificate(holder);
        } catch (IOException | GeneralSecurityException | OperatorCreationException | PKCSException e) {
            throw new IllegalStateException("Cannot issue the certificate", e);
        }
    }

    /**
     * Validity of a new certificate: from now, for 3 years.
     */
    public static Date[] validity() {
        Calendar calendar = Calendar.getInstance();
        Date from = calendar.getTime();
        calendar.add(Calendar.YEAR, 3);
        return new Date[] { from, calendar.getTime() };
    }

    /**
     * Subject of a holder's certificate: C, SURNAME, GIVENNAME, SERIALNUMBER (left out when null) and CN.
     */
    public static String subject(String country, String surname, String givenName, String serialNumber, String cn) {
        X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, country)
                .addRDN(BCStyle.SURNAME, surname).addRDN(BCStyle.GIVENNAME, givenName);
        if (serialNumber != null)
            name.addRDN(BCStyle.SERIALNUMBER, serialNumber);
        return name.addRDN(BCStyle.CN, cn).build().toString();
    }

    /**
     * PDATA (contracts' layout): 6 hex digits (UTF-8 length of the rest), then each field (null = empty) as 2 hex
     * digits (its UTF-8 length) and its text, in the order given: issuer code, issue and expiry date, cognome, nome,
     * dataDiNascita (ddMMyyyy), sesso, statura, codiceFiscale, cittadinanza, comuneDiNascita, statoEsteroDiNascita,
     * attoDiNascita, comuneResidenza, indirizzoResidenza, espatrio.
     */
    public static String pdata(String... fields) {
        StringBuilder rest = new StringBuilder();
        for (String field : fields) {
            String value = field == null ? "" : field;
            rest.append(String.format("%02X", value.getBytes(StandardCharsets.UTF_8).length)).append(value);
        }
        return String.format("%06X", rest.toString().getBytes(StandardCharsets.UTF_8).length) + rest;
    }

    /**
     * Digest of the data with a JDK algorithm (SHA-1, SHA-256).
     */
    public static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PrivateKey key() throws IOException {
        return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) readPem("ca.key.pem"));
    }

    /**
     * The first object of a PEM file next to the records file.
     */
    private static Object readPem(String name) throws IOException {
        try (Reader reader = Files.newBufferedReader(ServiceRecords.folder().resolve(name), StandardCharsets.US_ASCII);
                PEMParser pem = new PEMParser(reader)) {
            return pem.readObject();
        }
    }
}
