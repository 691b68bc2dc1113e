/*
 * Carries the inputs of a signature: the files and their destination names, the destination
 * folder, and the keystore, alias and password from which SignatureFacade.sign takes the key and
 * certificate. It is a mutable bean and nothing is checked when a value is set, so callers must
 * fill every field that sign reads before calling it.
 */
package zalmeno.crypto.gui.model;

import java.io.File;
import java.security.KeyStore;
import java.util.List;

import it.actalis.ellips.capi.pades.enums.PdfProfile;
import it.actalis.ellips.capi.signature.SignatureMode;
import zalmeno.crypto.gui.functionality.SignatureFacade;

/**
 * Signature request: the files, the destination folder and the signing key.
 */
public class SignatureRequest {

    /**
     * Signature type, profile and mode are written to the debug log by SignatureFacade.sign.
     */
    private SignatureFacade.SignatureType signatureType;

    private PdfProfile pdfProfile;

    private SignatureMode signatureMode;

    /**
     * Signed in list order; each entry needs its destination name and extension set.
     */
    private List<FileToSign> fileToSign;

    /**
     * Each file's destination name is resolved against this folder, and the folder is also
     * returned in the OperationResult.
     */
    private File destinationFolder;

    private String alias;

    /**
     * Its provider decides where the signing runs when it offers SHA256withRSA.
     */
    private KeyStore keyStore;

    /**
     * A null value makes sign return ERROR, because the password is converted with toCharArray.
     */
    private String keyStorePassword;

    public SignatureFacade.SignatureType getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(SignatureFacade.SignatureType signatureType) {
        this.signatureType = signatureType;
    }

    public PdfProfile getPdfProfile() {
        return pdfProfile;
    }

    public void setPdfProfile(PdfProfile pdfProfile) {
        this.pdfProfile = pdfProfile;
    }

    public SignatureMode getSignatureMode() {
        return signatureMode;
    }

    public void setSignatureMode(SignatureMode signatureMode) {
        this.signatureMode = signatureMode;
    }

    public List<FileToSign> getFileToSign() {
        return fileToSign;
    }

    public void setFileToSign(List<FileToSign> fileToSign) {
        this.fileToSign = fileToSign;
    }

    public File getDestinationFolder() {
        return destinationFolder;
    }

    public void setDestinationFolder(File destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    /**
     * @return the signing key's alias in the keystore
     */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * @return the key's password (the card's PIN)
     */
    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }
}
