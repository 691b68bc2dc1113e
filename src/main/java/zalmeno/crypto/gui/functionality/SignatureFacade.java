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
 * Firma dei documenti con la chiave di un keystore.
 */
public final class SignatureFacade {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	/**
	 * Tipo di firma.
	 */
	public enum SignatureType {
		/** Firma PAdES: CMS detached (ETSI.CAdES.detached) dentro il PDF, salvato in modo incrementale. */
		PADES
	}

	private SignatureFacade() {
	}

	/**
	 * Firma ogni file della richiesta e scrive il risultato in
	 * {@code <destinationFolder>/<destinationFileName><destinationFileExtension>}.
	 * @param request la richiesta di firma.
	 * @return l'esito: SUCCESS, oppure ERROR con la descrizione dell'errore e i soli file firmati prima dell'errore.
	 */
	public static OperationResult sign(final SignatureRequest request) {
		final List<FileToSign> processed = new ArrayList<>();
		try {
			logger.debug("Firma {} profilo {} modalita' {} con alias {}", request.getSignatureType(),
					request.getPdfProfile(), request.getSignatureMode(), request.getAlias());
			final KeyStore keyStore = request.getKeyStore();
			final PrivateKey key = (PrivateKey) keyStore.getKey(request.getAlias(),
					request.getKeyStorePassword().toCharArray());
			final X509Certificate certificate = (X509Certificate) keyStore.getCertificate(request.getAlias());
			if (key == null || certificate == null) {
				throw new KeyStoreException("Chiave o certificato assente per l'alias " + request.getAlias());
			}
			Certificate[] chain = keyStore.getCertificateChain(request.getAlias());
			if (chain == null) {
				chain = new Certificate[] { certificate };
			}
			final SignatureInterface cms = cmsSigner(key, certificate, chain, keyStore.getProvider());

			for (final FileToSign f : request.getFileToSign()) {
				final File destination = new File(request.getDestinationFolder(),
						f.getDestinationFileName() + f.getDestinationFileExtension());
				signPdf(f.getFile(), destination, cms);
				logger.info("File {} firmato in {}", f.getFile().getAbsolutePath(), destination.getAbsolutePath());
				processed.add(f);
			}
			return new OperationResult(new OperationResult.Status(StatusLevel.SUCCESS, "Firma completata"), processed,
					request.getDestinationFolder());
		} catch (final Exception e) {
			logger.error(e.getMessage(), e);
			return new OperationResult(new OperationResult.Status(StatusLevel.ERROR, e.toString()), processed,
					request.getDestinationFolder());
		}
	}

	/**
	 * Aggiunge al PDF una firma PAdES e lo salva in modo incrementale. Il file firmato viene scritto solo
	 * a firma completata, quindi la destinazione puo' coincidere con il file di origine.
	 */
	private static void signPdf(final File source, final File destination, final SignatureInterface cms)
			throws IOException {
		final ByteArrayOutputStream signed = new ByteArrayOutputStream();
		try (PDDocument document = Loader.loadPDF(Files.readAllBytes(source.toPath()))) {
			final PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
			signature.setSignDate(Calendar.getInstance());
			document.addSignature(signature, cms);
			document.saveIncremental(signed);
		}
		Files.write(destination.toPath(), signed.toByteArray());
	}

	/**
	 * Crea il firmatario CMS: SignedData detached in DER, SHA256withRSA, con il certificato di firma
	 * nell'attributo signing-certificate-v2 e senza signing-time (l'ora di firma e' nella voce M del PDF).
	 * Se il provider del keystore offre SHA256withRSA la firma passa da lui (chiave sulla carta).
	 */
	private static SignatureInterface cmsSigner(final PrivateKey key, final X509Certificate certificate,
			final Certificate[] chain, final Provider provider)
			throws GeneralSecurityException, OperatorCreationException, CMSException {
		final JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM);
		if (provider != null && provider.getService("Signature", SIGNATURE_ALGORITHM) != null) {
			signerBuilder.setProvider(provider);
		}
		final ContentSigner contentSigner = signerBuilder.build(key);

		final IssuerSerial issuerSerial = new IssuerSerial(
				new GeneralNames(new GeneralName(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()))),
				certificate.getSerialNumber());
		final byte[] certificateHash = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
		final Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(new ESSCertIDv2(certificateHash, issuerSerial))));
		final DefaultSignedAttributeTableGenerator attributes = new DefaultSignedAttributeTableGenerator(
				new AttributeTable(signingCertificate)) {
			@Override
			@SuppressWarnings("rawtypes")
			protected Hashtable createStandardAttributeTable(final Map parameters) {
				final Hashtable table = super.createStandardAttributeTable(parameters);
				table.remove(CMSAttributes.signingTime);
				return table;
			}
		};

		final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(attributes).build(contentSigner, certificate));
		generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));

		return (final InputStream content) -> {
			try {
				return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false)
						.getEncoded(ASN1Encoding.DER);
			} catch (final CMSException e) {
				throw new IOException(e.getMessage(), e);
			}
		};
	}
}
