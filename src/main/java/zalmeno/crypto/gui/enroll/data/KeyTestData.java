package zalmeno.crypto.gui.enroll.data;

import zalmeno.aruba.cms.client.ProcedureType;

import it.actalis.ellips.capi.core.TokenSpi;
import it.arubapec.ca.pkcs11.card.CardFamily;

/**
 * KeyTestData
 *
 *
 */
public class KeyTestData {

    /**
     * token
     */
    private TokenSpi token;
    /**
     * card family
     */
    private CardFamily family;
    /**
     * pin
     */
    private String pin;
    /**
     * procedure type
     */
    private ProcedureType procedureType;
    /**
     * CNS certificate type
     */
    private String cnsCertificateType;
    /**
     * key length for the cns certificate
     */
    private int dimKeyCNS;
    /**
     * key length for the signature certificate
     */
    private int dimKeyFD;

    /**
     * KeyTestData
     *
     */
    public KeyTestData() {
    }

    /**
     * KeyTestData
     *
     * @param token
     * @param pin
     * @param family
     * @param procedureType
     * @param cnsCertificateType
     * @param dimKeyCNS
     * @param dimKeyFD
     */
    public KeyTestData(TokenSpi token, String pin, CardFamily family, ProcedureType procedureType, String cnsCertificateType, int dimKeyCNS, int dimKeyFD) {
        // Parameter order differs from field order: pin is the second argument and family the
        // third, so positional callers must pass them in that order.
        this.token = token;
        this.family = family;
        this.pin = pin;
        this.procedureType = procedureType;
        this.cnsCertificateType = cnsCertificateType;
        // Key lengths are stored as given, with no range check. EnrollConstants holds
        // DEFAULT_CNS_KEY_LENGTH 1024 and DEFAULT_DS_KEY_LENGTH 2048.
        this.dimKeyCNS = dimKeyCNS;
        this.dimKeyFD = dimKeyFD;
    }

    /**
     * getToken
     *
     * @return the token
     */
    public TokenSpi getToken() {
        // The token reference is returned as stored, so callers share the same token object.
        return token;
    }

    /**
     * setToken
     *
     * @param token the token to set
     */
    public void setToken(TokenSpi token) {
        this.token = token;
    }

    /**
     * getFamily
     *
     * @return the family
     */
    public CardFamily getFamily() {
        return family;
    }

    /**
     * setFamily
     *
     * @param family the family to set
     */
    public void setFamily(CardFamily family) {
        this.family = family;
    }

    /**
     * getPin
     *
     * @return the pin
     */
    public String getPin() {
        // The pin is held as a plain String and returned unchanged.
        return pin;
    }

    /**
     * setPin
     *
     * @param pin the pin to set
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * getProcedureType
     *
     * @return the procedureType
     */
    public ProcedureType getProcedureType() {
        return procedureType;
    }

    /**
     * setProcedureType
     *
     * @param procedureType the procedureType to set
     */
    public void setProcedureType(ProcedureType procedureType) {
        this.procedureType = procedureType;
    }

    /**
     * getCnsCertificateType
     *
     * @return the cnsCertificateType
     */
    public String getCnsCertificateType() {
        return cnsCertificateType;
    }

    /**
     * setCnsCertificateType
     *
     * @param cnsCertificateType the cnsCertificateType to set
     */
    public void setCnsCertificateType(String cnsCertificateType) {
        this.cnsCertificateType = cnsCertificateType;
    }

    /**
     * getDimKeyCNS
     *
     * @return the dimKeyCNS
     */
    public int getDimKeyCNS() {
        return dimKeyCNS;
    }

    /**
     * setDimKeyCNS
     *
     * @param dimKeyCNS the dimKeyCNS to set
     */
    public void setDimKeyCNS(int dimKeyCNS) {
        this.dimKeyCNS = dimKeyCNS;
    }

    /**
     * getDimKeyFD
     *
     * @return the dimKeyFD
     */
    public int getDimKeyFD() {
        return dimKeyFD;
    }

    /**
     * setDimKeyFD
     *
     * @param dimKeyFD the dimKeyFD to set
     */
    public void setDimKeyFD(int dimKeyFD) {
        this.dimKeyFD = dimKeyFD;
    }
}
