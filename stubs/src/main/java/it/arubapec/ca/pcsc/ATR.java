// Stand-in for the PC/SC layer's ATR answer of a card (the "atr" hex text of the card file).
package it.arubapec.ca.pcsc;

/**
 * Answer to reset of a card.
 */
public class ATR {

    private final String hex;

    public ATR(String hex) {
        this.hex = hex;
    }

    /** @return the ATR as hex text */
    public String getMessage() {
        return hex;
    }
}
