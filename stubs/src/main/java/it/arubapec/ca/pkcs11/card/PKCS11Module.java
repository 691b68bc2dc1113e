// Stand-in for the card library's PKCS#11 module handle of a card family: counts the open sessions.
package it.arubapec.ca.pkcs11.card;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * PKCS#11 module of a card family.
 */
public class PKCS11Module {

    private static final Map<String, PKCS11Module> MODULES = new ConcurrentHashMap<>();

    private final AtomicInteger references = new AtomicInteger();

    /** @return the module of that family */
    public static PKCS11Module of(String family) {
        return MODULES.computeIfAbsent(family, f -> new PKCS11Module());
    }

    /** @return number of open sessions on the module */
    public int getReferenceCount() {
        return references.get();
    }

    /** Counts a session opened (+1) or closed (-1). */
    public void reference(int delta) {
        references.addAndGet(delta);
    }
}
