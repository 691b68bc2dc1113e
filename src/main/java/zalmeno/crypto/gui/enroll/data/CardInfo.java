package zalmeno.crypto.gui.enroll.data;

/**
 * CardInfo
 *
 *
 */
public class CardInfo {

    /**
     * The card serial
     */
    private String cardSerial;
    /**
     * The property to mark if the card keeps the default pin or puk
     */
    private boolean testPinPukDefault;
    /**
     * The result of the default pin/puk test
     */
    private boolean resultTestPinPuk;

    /**
     * CardInfo
     *
     * @param cardSerial
     */
    public CardInfo(String cardSerial) {
        // A new card starts with both test flags false, so isResultTestPinPuk reads false until a
        // result is stored.
        this.cardSerial = cardSerial;
        testPinPukDefault = false;
        resultTestPinPuk = false;
    }

    /**
     * setResultTestPinPuk
     *
     * @param result
     */
    public void setResultTestPinPuk(boolean result) {
        // Set independently of testPinPukDefault; nothing in this class ties the stored result to
        // that flag.
        this.resultTestPinPuk = result;
    }

    /**
     * isResultTestPinPuk
     *
     * @return TRUE if the result is true
     */
    public boolean isResultTestPinPuk() {
        return resultTestPinPuk;
    }

    /**
     * getCardSerial
     *
     * @return the cardSerial
     */
    public String getCardSerial() {
        return cardSerial;
    }

    /**
     * setCardSerial
     *
     * @param cardSerial the cardSerial to set
     */
    public void setCardSerial(String cardSerial) {
        this.cardSerial = cardSerial;
    }


    /**
     * isTestPinPukDefault
     *
     * @return the testPinPukDefault
     */
    public boolean isTestPinPukDefault() {
        return testPinPukDefault;
    }

    /**
     * setTestPinPukDefault
     *
     * @param testPinPukDefault the testPinPukDefault to set
     */
    public void setTestPinPukDefault(boolean testPinPukDefault) {
        this.testPinPukDefault = testPinPukDefault;
    }
}
