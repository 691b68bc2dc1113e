// Stand-in for the signature library's token interface; the only implementation is the card stand-in's
// PKCS11Token (it.actalis.ellips.capi.provider.pkcs11).
package it.actalis.ellips.capi.core;

import java.security.PrivateKey;

import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

/**
 * A cryptographic token: sessions, objects by label, keys, certificates.
 */
public abstract class TokenSpi {

    /** Object kind of {@link #listObjects}: objects holding a certificate. */
    public static final byte CERTIFICATES = (byte) 18;

    /**
     * Opens a session; an open one is closed first.
     *
     * @param puk true to check the PUK, false to log in with the PIN
     * @param code the PIN or PUK
     */
    public abstract void openSession(boolean puk, String code) throws CapiException;

    /** Opens a session without a PIN: certificates can be listed and read. */
    public abstract void openPublicSession() throws CapiException;

    /** Logs out and closes the session; nothing happens without one. */
    public abstract void closeSession() throws CapiException;

    /**
     * @param label only this label, or null for any
     * @param kind {@link #CERTIFICATES}, or anything else for every object
     * @return labels of the objects
     */
    public abstract String[] listObjects(String label, byte kind) throws CapiException;

    /** @return the certificate under the label */
    public abstract Certificate readCertificate(String label) throws CapiException;

    /** @return the private key under the label, after checking the PIN */
    public abstract PrivateKey getPrivateKey(String label, String pin) throws CapiException;

    /**
     * Makes a new key pair under a new label and returns a request for it.
     *
     * @param parameters unused (always null)
     * @param extensions unused (always null)
     * @return DER PKCS#10 request signed with the new key
     */
    public abstract byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keyBits, String subjectDn,
            Object parameters, Object extensions) throws CapiException;

    /** Deletes everything under the label. */
    public abstract void deleteObject(String label) throws CapiException;

    /** Stores the certificate with the key of the same public key. */
    public abstract void installCertificate(Certificate certificate) throws CapiException;

    /**
     * Writes a data object.
     *
     * @param name "PDATA"
     * @param data content
     * @param access unused by the stand-in
     */
    public abstract void setData(String name, byte[] data, int access) throws CapiException;

    /** Changes the PIN without a session. */
    public abstract void changePIN(String currentPin, String newPin) throws CapiException;

    /** Changes the PUK without a session. */
    public abstract void changePUK(String currentPuk, String newPuk) throws CapiException;
}
