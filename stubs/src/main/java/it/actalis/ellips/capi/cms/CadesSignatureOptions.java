// Stand-in for the signature library's CAdES signature options.
package it.actalis.ellips.capi.cms;

import it.actalis.ellips.capi.datahandlers.InputDataHandler;
import it.actalis.ellips.capi.datahandlers.OutputDataHandler;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;

import java.security.KeyStore;

/**
 * What to sign, with which key, and where to write the signature.
 */
public class CadesSignatureOptions {

    private String alias;
    private InputDataHandler input;
    private OutputDataHandler output;
    private KeyStore keyStore;
    private String keyStorePassword;

    /** @param signatureMode unused: the signature is always enveloping */
    public void setSignatureMode(SignatureMode signatureMode) {
    }

    /** @param signatureLevel unused: the signature is always BES */
    public void setSignatureLevel(SignatureLevel signatureLevel) {
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public InputDataHandler getInput() {
        return input;
    }

    public void setInput(InputDataHandler input) {
        this.input = input;
    }

    public OutputDataHandler getOutput() {
        return output;
    }

    public void setOutput(OutputDataHandler output) {
        this.output = output;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    /** @param keyStorePassword the card PIN */
    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    /** @param networkConfig unused: a BES signature needs no network */
    public void setNetworkConfig(NetworkConfig networkConfig) {
    }
}
