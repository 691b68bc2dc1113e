// Stand-in for the card library's card family (card model): name and factory PIN and PUK from the card file.
package it.arubapec.ca.pkcs11.card;

import it.actalis.ellips.capi.core.CapiException;

/**
 * Family of a card.
 */
public class CardFamily {

    private final String name;
    private final String defaultPin;
    private final String defaultPuk;

    CardFamily(String name, String defaultPin, String defaultPuk) {
        this.name = name;
        this.defaultPin = defaultPin;
        this.defaultPuk = defaultPuk;
    }

    public String getName() throws CapiException {
        return name;
    }

    /** @return factory PIN */
    public String getDefaultPIN() throws CapiException {
        return defaultPin;
    }

    /** @return factory PUK */
    public String getDefaultPUK() throws CapiException {
        return defaultPuk;
    }

    /**
     * @param load unused by the stand-in (there is no native module to load)
     * @return the PKCS#11 module of this family
     */
    public PKCS11Module getPKCS11(boolean load) {
        return PKCS11Module.of(name);
    }
}
