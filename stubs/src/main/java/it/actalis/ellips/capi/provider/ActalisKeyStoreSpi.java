// Stand-in for the signature library's card key store: aliases are the labels of the card objects that
// hold a certificate; getKey checks the PIN on the card and gives the object's private key (kept in
// software by the card stand-in). Read only.
package it.actalis.ellips.capi.provider;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenSpi;

import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key store over a card token.
 */
public class ActalisKeyStoreSpi extends KeyStoreSpi {

    private TokenSpi token;
    private final Map<String, java.security.cert.Certificate> certificates = new LinkedHashMap<>();

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, CertificateException {
        token = ((ActalisKeyStoreParameters) param).getToken();
        certificates.clear();
        try {
            for (String label : token.listObjects(null, TokenSpi.CERTIFICATES)) {
                certificates.put(label, token.readCertificate(label).getInternalCert());
            }
        } catch (CapiException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        throw new IOException("Load with ActalisKeyStoreParameters");
    }

    /** Checks the PIN on the card; a PIN error is the cause of the UnrecoverableKeyException. */
    @Override
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        try {
            return token.getPrivateKey(alias, new String(password));
        } catch (CapiException e) {
            UnrecoverableKeyException ex = new UnrecoverableKeyException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
        java.security.cert.Certificate c = certificates.get(alias);
        return c == null ? null : new java.security.cert.Certificate[] {c};
    }

    @Override
    public java.security.cert.Certificate engineGetCertificate(String alias) {
        return certificates.get(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(certificates.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return certificates.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return certificates.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return certificates.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(java.security.cert.Certificate cert) {
        for (Map.Entry<String, java.security.cert.Certificate> e : certificates.entrySet()) {
            if (e.getValue().equals(cert)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, java.security.cert.Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("Read-only key store");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("Read-only key store");
    }

    @Override
    public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("Read-only key store");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("Read-only key store");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        throw new IOException("Read-only key store");
    }
}
