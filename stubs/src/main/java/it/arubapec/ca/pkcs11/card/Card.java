// Stand-in for the card library's smart card: one card file of the reader folder (see CardFile).
// Serial, ATR and family are read when the card is listed; personal data and hardware information are
// read from the file on each call, so they reflect the card's current contents.
package it.arubapec.ca.pkcs11.card;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.provider.pkcs11.PKCS11Token;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.pcsc.ATR;

import java.io.File;
import java.util.Base64;

/**
 * An inserted smart card.
 */
public class Card {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private final File file;
    private final String serial;
    private final CardFamily family;
    private ATR atr;

    /**
     * @param file the card file
     * @throws CapiException if it cannot be read
     */
    Card(File file) throws CapiException {
        this.file = file;
        CardFile c = CardFile.load(file);
        serial = c.serial;
        family = new CardFamily(c.family, c.defaultPin, c.defaultPuk);
        atr = c.atr == null ? null : new ATR(c.atr);
    }

    public String getSerial() {
        return serial;
    }

    /** @return a token over this card; each call gives a new one, with no session open */
    public TokenSpi getToken() {
        return new PKCS11Token(file, family.getPKCS11(false));
    }

    public CardFamily getCardFamily() {
        return family;
    }

    /** @return the ATR, or null when it was not retrieved */
    public ATR getAtr() {
        return atr;
    }

    public void setAtr(ATR atr) {
        this.atr = atr;
    }

    /** @return the holder's personal data, or null when the card has none */
    public PData getpData() {
        try {
            String pdata = CardFile.load(file).pdata;
            return pdata == null ? null : new PData(Base64.getDecoder().decode(pdata));
        } catch (CapiException | RuntimeException e) {
            logger.error("PDATA not readable: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return the hardware information
     * @throws CapiException when the card gives none
     */
    public CardProductInfo getHwProductInfo() throws CapiException {
        CardFile c = CardFile.load(file);
        if (c.manufacturer == null || c.version == null) {
            throw new CapiException("Hardware information not available", 3000);
        }
        try {
            return new CardProductInfo(CardProductInfo.Manufacturer.valueOf(c.manufacturer), c.version);
        } catch (IllegalArgumentException e) {
            throw new CapiException("Unknown manufacturer " + c.manufacturer, 3000, e);
        }
    }
}
