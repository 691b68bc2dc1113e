// Stand-in for the card library's CNS personal data, parsed from the card's PDATA object.
// Layout (ASCII): 6 hex digits = length of the rest, then 16 fields, each 2 hex digits (length) + text:
// issuer code, issue date, expiry date, cognome, nome, dataDiNascita (ddMMyyyy), sesso, statura,
// codiceFiscale, cittadinanza, comuneDiNascita, statoEsteroDiNascita, attoDiNascita, comuneResidenza,
// indirizzoResidenza, espatrio. Empty fields are "00".
package it.arubapec.ca.pkcs11.card;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Personal data of the CNS holder.
 */
public class PData {

    private static final int FIELDS = 16;

    private final String[] f = new String[FIELDS];

    /**
     * Parses the PDATA bytes; fields missing at the end are empty.
     *
     * @param pdata PDATA object content
     */
    public PData(byte[] pdata) {
        Arrays.fill(f, "");
        int end = Math.min(pdata.length, 6 + Integer.parseInt(ascii(pdata, 0, 6), 16));
        int pos = 6;
        for (int i = 0; i < FIELDS && pos + 2 <= end; i++) {
            int len = Integer.parseInt(ascii(pdata, pos, 2), 16);
            pos += 2;
            f[i] = new String(pdata, pos, Math.min(len, end - pos), StandardCharsets.UTF_8);
            pos += len;
        }
    }

    private static String ascii(byte[] b, int from, int len) {
        return new String(b, from, len, StandardCharsets.US_ASCII);
    }

    public String getCognome() {
        return f[3];
    }

    public String getNome() {
        return f[4];
    }

    /** @return birth date, ddMMyyyy */
    public String getDataDiNascita() {
        return f[5];
    }

    public String getCodiceFiscale() {
        return f[8];
    }

    public String getComuneDiNascita() {
        return f[10];
    }

    public String getStatoEsteroDiNascita() {
        return f[11];
    }

    public String getComuneResidenza() {
        return f[13];
    }

    public String getIndirizzoResidenza() {
        return f[14];
    }
}
