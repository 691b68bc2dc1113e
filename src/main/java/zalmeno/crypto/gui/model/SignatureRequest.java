package zalmeno.crypto.gui.model;

import java.io.File;
import java.security.KeyStore;
import java.util.List;

import it.actalis.ellips.capi.pades.enums.PdfProfile;
import it.actalis.ellips.capi.signature.SignatureMode;
import zalmeno.crypto.gui.functionality.SignatureFacade;

/**
 * Richiesta di firma: i file, la cartella di destinazione e la chiave di firma.
 */
public class SignatureRequest {

	private SignatureFacade.SignatureType signatureType;

	private PdfProfile pdfProfile;

	private SignatureMode signatureMode;

	private List<FileToSign> fileToSign;

	private File destinationFolder;

	private String alias;

	private KeyStore keyStore;

	private String keyStorePassword;

	public SignatureFacade.SignatureType getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(final SignatureFacade.SignatureType signatureType) {
		this.signatureType = signatureType;
	}

	public PdfProfile getPdfProfile() {
		return pdfProfile;
	}

	public void setPdfProfile(final PdfProfile pdfProfile) {
		this.pdfProfile = pdfProfile;
	}

	public SignatureMode getSignatureMode() {
		return signatureMode;
	}

	public void setSignatureMode(final SignatureMode signatureMode) {
		this.signatureMode = signatureMode;
	}

	public List<FileToSign> getFileToSign() {
		return fileToSign;
	}

	public void setFileToSign(final List<FileToSign> fileToSign) {
		this.fileToSign = fileToSign;
	}

	public File getDestinationFolder() {
		return destinationFolder;
	}

	public void setDestinationFolder(final File destinationFolder) {
		this.destinationFolder = destinationFolder;
	}

	/**
	 * @return l'alias della chiave di firma nel keystore
	 */
	public String getAlias() {
		return alias;
	}

	public void setAlias(final String alias) {
		this.alias = alias;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(final KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	/**
	 * @return la password della chiave (il PIN della carta)
	 */
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(final String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}
}
