// Stand-in for the PC/SC utilities: the ATR is read again from the inserted card files.
package it.arubapec.ca.pcsc;

import it.arubapec.ca.pkcs11.card.Card;
import it.arubapec.ca.pkcs11.card.CardService;

import java.util.List;

/**
 * Smart card reader utilities.
 */
public final class SCardUtils {

    private SCardUtils() {
    }

    /**
     * @return the ATR of the first inserted card, or null when there is no card or no ATR
     */
    public static ATR retrieveATR() {
        List<Card> cards = CardService.getInstance().retrieveCardList();
        return cards.isEmpty() ? null : cards.get(0).getAtr();
    }
}
