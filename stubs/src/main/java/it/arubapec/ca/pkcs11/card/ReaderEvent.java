// Stand-in for the card library's reader event: the card files before and after the change.
package it.arubapec.ca.pkcs11.card;

import java.util.Set;
import java.util.TreeSet;

/**
 * A change in the inserted cards.
 */
public class ReaderEvent {

    private final String text;

    ReaderEvent(Set<String> before, Set<String> after) {
        text = "cards " + new TreeSet<>(before) + " -> " + new TreeSet<>(after);
    }

    @Override
    public String toString() {
        return text;
    }
}
