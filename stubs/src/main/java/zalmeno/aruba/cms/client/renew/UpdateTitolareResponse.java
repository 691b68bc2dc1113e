// Stand-in for the card-management service client: answer of the renewal service's updateTitolare call.
package zalmeno.aruba.cms.client.renew;

import java.util.List;

import zalmeno.aruba.cms.client.renew.bean.Contact;

/**
 * Contact check: "OK", or "KO" with the shared contacts (eccezioni) and those that may not be kept (deroghe).
 */
public class UpdateTitolareResponse {

    private String esitoRecapiti;
    private List<Contact> eccezioni;
    private List<Contact> deroghe;

    public UpdateTitolareResponse(String esitoRecapiti, List<Contact> eccezioni, List<Contact> deroghe) {
        this.esitoRecapiti = esitoRecapiti;
        this.eccezioni = eccezioni;
        this.deroghe = deroghe;
    }

    public String getEsitoRecapiti() {
        return esitoRecapiti;
    }

    public List<Contact> getEccezioni() {
        return eccezioni;
    }

    public List<Contact> getDeroghe() {
        return deroghe;
    }
}
