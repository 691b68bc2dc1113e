// Stand-in for the certification authority behind the card-management and admin-key services: issues
// certificates from PKCS#10 requests with the CA key and certificate (ca.key.pem, ca.crt.pem) kept next to the
// "enroll.cms" records file.
package zalmeno.aruba.cms.client;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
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

import zalmeno.enroll.constants.KeyType;

/**
 * Stand-in CA: DS, CNS and AUTH certificate profiles, signed SHA256withRSA.
 */
public final class StandInCa {

    /** Certificate policy that marks a CNS certificate. */
    public static final String CNS_POLICY = "1.3.76.16.2.1";

    private static final SecureRandom RANDOM = new SecureRandom();

    private StandInCa() {
    }

    /**
     * The CA certificate.
     */
    public static X509Certificate certificate() {
        try (Reader reader = Files.newBufferedReader(ServiceRecords.folder().resolve("ca.crt.pem"),
                StandardCharsets.US_ASCII); PEMParser pem = new PEMParser(reader)) {
            return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) pem.readObject());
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
                    builder.addExtension(Extension.certificatePolicies, false,
                            new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(CNS_POLICY))));
            }
            X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key()));
            return new JcaX509CertificateConverter().getCertificate(holder);
        } catch (IOException | GeneralSecurityException | OperatorCreationException | PKCSException e) {
            throw new IllegalStateException("Cannot issue the certificate", e);
        }
    }

    private static PrivateKey key() throws IOException {
        try (Reader reader = Files.newBufferedReader(ServiceRecords.folder().resolve("ca.key.pem"),
                StandardCharsets.US_ASCII); PEMParser pem = new PEMParser(reader)) {
            return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) pem.readObject());
        }
    }
}
