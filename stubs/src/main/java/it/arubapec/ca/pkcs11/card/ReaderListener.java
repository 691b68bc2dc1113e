// Stand-in for the card library's reader listener: told when a card is inserted, removed or changed.
package it.arubapec.ca.pkcs11.card;

/**
 * Listener of reader events.
 */
@FunctionalInterface
public interface ReaderListener {

    /**
     * @param event what changed
     */
    void onEvent(ReaderEvent event);
}
