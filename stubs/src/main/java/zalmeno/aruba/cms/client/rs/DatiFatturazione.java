// Stand-in for the card-management service client: billing data of a renewal record.
package zalmeno.aruba.cms.client.rs;

/**
 * Billing data (company name, fiscal code, VAT number, address); each field may be null.
 */
public class DatiFatturazione {

    private String ragioneSociale;
    private String codiceFiscale;
    private String partitaIva;
    private String indirizzo;
    private String cap;
    private String comune;
    private String provincia;

    public String getRagioneSociale() {
        return ragioneSociale;
    }

    public String getCodiceFiscale() {
        return codiceFiscale;
    }

    public String getPartitaIva() {
        return partitaIva;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public String getCap() {
        return cap;
    }

    public String getComune() {
        return comune;
    }

    public String getProvincia() {
        return provincia;
    }
}
