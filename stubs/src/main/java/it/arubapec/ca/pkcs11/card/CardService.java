// Stand-in for the card library's reader service. The reader is a folder (system property enroll.cards):
// each *.json file in it is an inserted card (see CardFile). A daemon thread polls the folder every second
// (file names and last-modified times) and calls the listeners when a card file is added, removed or
// changed by someone else; the stand-in's own writes (PIN tries, keys, certificates) are not reported.
package it.arubapec.ca.pkcs11.card;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lists the inserted cards and reports card insertions and removals.
 */
public final class CardService {

    /** Lock for every read and write of the card files and of the folder snapshot. */
    public static final Object LOCK = new Object();

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private static CardService instance;

    private final List<ReaderListener> listeners = new CopyOnWriteArrayList<>();

    /** Card file name to last-modified time, as last seen or written. */
    private Map<String, Long> snapshot;

    private CardService() {
        snapshot = scan();
        Thread t = new Thread(this::watch, "card-reader-watcher");
        t.setDaemon(true);
        t.start();
    }

    /**
     * @return the service
     */
    public static synchronized CardService getInstance() {
        if (instance == null) {
            instance = new CardService();
        }
        return instance;
    }

    /**
     * @return one card per card file, sorted by file name; empty if none
     */
    public List<Card> retrieveCardList() {
        List<Card> cards = new ArrayList<>();
        for (File f : cardFiles()) {
            try {
                cards.add(new Card(f));
            } catch (Exception e) {
                logger.error("Card file skipped: " + f, e);
            }
        }
        return cards;
    }

    /**
     * @param listener called on every card insertion, removal or change
     */
    public void addListener(ReaderListener listener) {
        listeners.add(listener);
    }

    /** Sorted card files of the reader folder. */
    private static File[] cardFiles() {
        String dir = System.getProperty("enroll.cards");
        File[] files = dir == null ? null : new File(dir).listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** Records a write of the stand-in itself so that the watcher does not report it. */
    void ownWrite(File f) {
        synchronized (LOCK) {
            snapshot.put(f.getName(), f.lastModified());
        }
    }

    private Map<String, Long> scan() {
        Map<String, Long> m = new HashMap<>();
        for (File f : cardFiles()) {
            m.put(f.getName(), f.lastModified());
        }
        return m;
    }

    private void watch() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            ReaderEvent event = null;
            synchronized (LOCK) {
                Map<String, Long> now = scan();
                if (!now.equals(snapshot)) {
                    event = new ReaderEvent(snapshot.keySet(), now.keySet());
                    snapshot = now;
                }
            }
            if (event != null) {
                logger.info("Reader event: {}", event);
                for (ReaderListener l : listeners) {
                    try {
                        l.onEvent(event);
                    } catch (RuntimeException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }
    }
}
