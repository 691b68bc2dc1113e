/*
 * Signs PDF files with a PAdES signature, using a private key and certificate taken from a
 * keystore. sign reads the key, certificate and chain for the request's alias once, turns them
 * into a single SignatureInterface through cmsSigner, and then calls signPdf for each file.
 * signPdf hands that interface to PDFBox, which calls it during the incremental save. Any
 * exception stops the loop and is returned as an ERROR OperationResult instead of being thrown.
 */
package zalmeno.crypto.gui.functionality;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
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
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;

/**
 * Signs documents with a key from a keystore.
 */
public final class SignatureFacade {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Names both the algorithm the content signer is built with and the service looked up in the
     * keystore's provider, so the two checks always agree.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Signature type.
     */
    public enum SignatureType {
        /** PAdES: detached CMS (ETSI.CAdES.detached) inside the PDF, saved incrementally. */
        PADES
    }

    private SignatureFacade() {
    }

    /**
     * Signs every file of the request and writes each result to
     * {@code <destinationFolder>/<destinationFileName><destinationFileExtension>}.
     * @param request the signature request
     * @return SUCCESS, or ERROR with the error's description and only the files signed before it
     */
    public static OperationResult sign(SignatureRequest request) {
        // Declared outside the try so the catch block can report progress: if the third of five
        // files fails, the result lists the first two.
        List<FileToSign> processed = new ArrayList<>();
        try {
            logger.debug("Firma {} profilo {} modalita' {} con alias {}", request.getSignatureType(),
                    request.getPdfProfile(), request.getSignatureMode(), request.getAlias());
            KeyStore keyStore = request.getKeyStore();
            // An unknown alias makes getKey return null, and a null password makes toCharArray
            // throw; a non-key entry fails the cast. The catch below turns each of these into
            // ERROR.
            PrivateKey key = (PrivateKey) keyStore.getKey(request.getAlias(),
                    request.getKeyStorePassword().toCharArray());
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(request.getAlias());
            // Either part may be missing for the alias, and the signer needs both, so this stops
            // before any file is touched.
            if (key == null || certificate == null) {
                throw new KeyStoreException("Chiave o certificato assente per l'alias " + request.getAlias());
            }
            Certificate[] chain = keyStore.getCertificateChain(request.getAlias());
            // An entry with no stored chain still puts its own certificate into the CMS
            // certificate set.
            if (chain == null) {
                chain = new Certificate[] { certificate };
            }
            // Built once and shared by every file of the request.
            SignatureInterface cms = cmsSigner(key, certificate, chain, keyStore.getProvider());

            for (FileToSign f : request.getFileToSign()) {
                // The name and extension are joined as given, e.g. "contract" + ".pdf" in folder
                // out gives out/contract.pdf.
                File destination = new File(request.getDestinationFolder(),
                        f.getDestinationFileName() + f.getDestinationFileExtension());
                signPdf(f.getFile(), destination, cms);
                logger.info("File {} firmato in {}", f.getFile().getAbsolutePath(), destination.getAbsolutePath());
                // Added only after the signed bytes are on disk, so the list never holds a file
                // whose write failed.
                processed.add(f);
            }
            return new OperationResult(new OperationResult.Status(StatusLevel.SUCCESS, "Firma completata"), processed,
                    request.getDestinationFolder());
        } catch (Exception e) {
            // Catches runtime exceptions too, so callers always get a result; the description is
            // e.toString(), the class name and message.
            logger.error(e.getMessage(), e);
            return new OperationResult(new OperationResult.Status(StatusLevel.ERROR, e.toString()), processed,
                    request.getDestinationFolder());
        }
    }

    /**
     * Adds a PAdES signature to the PDF and saves it incrementally. The signed file is written only once
     * signing is done, so the destination may be the source file.
     */
    private static void signPdf(File source, File destination, SignatureInterface cms)
            throws IOException {
        // The signed output stays in memory until the document is closed.
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // The source is read fully into a byte array, so nothing reads the source file while the
        // destination is written; the destination may therefore be the source itself.
        try (PDDocument document = Loader.loadPDF(Files.readAllBytes(source.toPath()))) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // The Adobe.PPKLite filter with the ETSI.CAdES.detached subfilter marks the signature
            // as PAdES.
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            signature.setSignDate(Calendar.getInstance());
            // Registers the signer only; PDFBox calls it during saveIncremental with the bytes
            // covered by the signature's byte range.
            document.addSignature(signature, cms);
            // The incremental save appends a new revision after the original bytes, so earlier
            // content and earlier signatures stay unchanged.
            document.saveIncremental(signed);
        }
        Files.write(destination.toPath(), signed.toByteArray());
    }

    /**
     * Builds the CMS signer: detached SignedData in DER, SHA256withRSA, with the signing certificate in
     * the signing-certificate-v2 attribute and no signing-time (the signing time is the PDF's M entry).
     * If the keystore's provider offers SHA256withRSA it does the signing (key on the card).
     */
    private static SignatureInterface cmsSigner(PrivateKey key, X509Certificate certificate,
            Certificate[] chain, Provider provider)
            throws GeneralSecurityException, OperatorCreationException, CMSException {
        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM);
        // When the provider lacks the algorithm, for example a software keystore, the default
        // provider lookup is used instead.
        if (provider != null && provider.getService("Signature", SIGNATURE_ALGORITHM) != null) {
            signerBuilder.setProvider(provider);
        }
        ContentSigner contentSigner = signerBuilder.build(key);

        // Identifies the signing certificate by its issuer's DER-encoded name and its serial
        // number.
        IssuerSerial issuerSerial = new IssuerSerial(
                new GeneralNames(new GeneralName(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()))),
                certificate.getSerialNumber());
        // The ESSCertIDv2 built from only a hash and an IssuerSerial uses SHA-256 by default, so
        // the hash here must also be SHA-256.
        byte[] certificateHash = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2(certificateHash, issuerSerial))));
        DefaultSignedAttributeTableGenerator attributes = new DefaultSignedAttributeTableGenerator(
                new AttributeTable(signingCertificate)) {
            @Override
            @SuppressWarnings("rawtypes")
            protected Hashtable createStandardAttributeTable(Map parameters) {
                Hashtable table = super.createStandardAttributeTable(parameters);
                // The signing-time attribute is removed from the standard attributes of every
                // signature; the content-type and message-digest attributes stay.
                table.remove(CMSAttributes.signingTime);
                return table;
            }
        };

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(attributes).build(contentSigner, certificate));
        // The whole chain goes into the CMS, not just the signing certificate.
        generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));

        return (InputStream content) -> {
            try {
                // The false argument makes the signature detached: the PDF bytes are digested but
                // not placed inside the CMS.
                return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false)
                        .getEncoded(ASN1Encoding.DER);
            } catch (CMSException e) {
                // SignatureInterface.sign may only throw IOException, so the CMS error is wrapped.
                throw new IOException(e.getMessage(), e);
            }
        };
    }
}
