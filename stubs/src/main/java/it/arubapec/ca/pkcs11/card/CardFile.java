// Stand-in for a smart card's contents: the card file of the reader folder (system property enroll.cards),
// mapped with Gson and written back whole on every change. Format: the "Card file" section of the
// project's contracts. Reads and writes run under CardService.LOCK, and the reader watcher does not
// report the stand-in's own writes as card changes.
package it.arubapec.ca.pkcs11.card;

import it.actalis.ellips.capi.core.CapiException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/**
 * Contents of one card file.
 */
public class CardFile {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls()
            .disableHtmlEscaping().create();

    public String serial;
    public String atr;
    public String family;
    public String defaultPin;
    public String defaultPuk;
    public String pin;
    public String puk;
    public int pinTries;
    public int pukTries;
    public String manufacturer;
    public String version;
    public boolean openCns;
    public boolean dsFs;
    public String admSecret;
    public String pdata;
    public List<CardObject> objects = new ArrayList<>();

    private transient File file;

    /**
     * One token object: a key pair and its certificate under one label.
     */
    public static class CardObject {
        public String label;
        public String area;
        public String privateKey;
        public String publicKey;
        public String certificate;
    }

    /**
     * Reads a card file.
     *
     * @throws CapiException if it cannot be read or parsed
     */
    public static CardFile load(File file) throws CapiException {
        synchronized (CardService.LOCK) {
            try {
                CardFile c = GSON.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), CardFile.class);
                if (c == null) {
                    throw new CapiException("Empty card file " + file, 3001);
                }
                if (c.objects == null) {
                    c.objects = new ArrayList<>();
                }
                c.file = file;
                return c;
            } catch (IOException | JsonParseException e) {
                throw new CapiException("Card not readable: " + file + ": " + e.getMessage(), 3001, e);
            }
        }
    }

    /**
     * Writes the card back to its file.
     *
     * @throws CapiException if it cannot be written
     */
    public void save() throws CapiException {
        synchronized (CardService.LOCK) {
            try {
                Files.writeString(file.toPath(), GSON.toJson(this), StandardCharsets.UTF_8);
                CardService.getInstance().ownWrite(file);
            } catch (IOException e) {
                throw new CapiException("Card not writable: " + file + ": " + e.getMessage(), 3001, e);
            }
        }
    }

    /** @return the object with that label, or null */
    public CardObject find(String label) {
        for (CardObject o : objects) {
            if (o.label.equals(label)) {
                return o;
            }
        }
        return null;
    }
}
