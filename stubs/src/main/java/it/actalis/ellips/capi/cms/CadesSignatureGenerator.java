// Stand-in for the signature library's CAdES signer: an enveloping (attached) CAdES-BES CMS SignedData
// over the input bytes, with the signing-certificate-v2 attribute, signed SHA256withRSA with the key of
// the alias in the key store (BouncyCastle CMS). The signer's certificate chain is included.
package it.actalis.ellips.capi.cms;

import it.actalis.ellips.capi.core.CapiException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Makes CAdES signatures.
 */
public class CadesSignatureGenerator {

    /**
     * Writes the CMS SignedData (DER) to the output of the options.
     *
     * @throws CapiException on a PIN error (its code) or when signing fails
     */
    public void sign(CadesSignatureOptions options) throws CapiException, IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateEncodingException {
        KeyStore ks = options.getKeyStore();
        String alias = options.getAlias();
        PrivateKey key;
        try {
            key = (PrivateKey) ks.getKey(alias, options.getKeyStorePassword().toCharArray());
        } catch (UnrecoverableKeyException e) {
            if (e.getCause() instanceof CapiException) {
                throw (CapiException) e.getCause();
            }
            throw e;
        }
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        if (key == null || cert == null) {
            throw new CapiException("No key or certificate for alias " + alias, 3009);
        }
        try {
            byte[] certHash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
            IssuerSerial issuerSerial = new IssuerSerial(
                    new GeneralNames(new GeneralName(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))),
                    cert.getSerialNumber());
            SigningCertificateV2 signingCertificate = new SigningCertificateV2(
                    new ESSCertIDv2[] {new ESSCertIDv2(certHash, issuerSerial)});
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(signingCertificate)));

            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
            gen.addCertificates(new JcaCertStore(Arrays.asList(ks.getCertificateChain(alias))));
            byte[] signed = gen.generate(new CMSProcessableByteArray(options.getInput().getBytes()), true).getEncoded();
            OutputStream out = options.getOutput().getOutputStream();
            out.write(signed);
            out.flush();
        } catch (OperatorCreationException | CMSException e) {
            throw new CapiException("Signature failed: " + e.getMessage(), 3009, e);
        }
    }
}
