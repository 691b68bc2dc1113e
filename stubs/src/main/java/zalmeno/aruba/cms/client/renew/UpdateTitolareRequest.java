// Stand-in for the card-management service client: request of the renewal service's updateTitolare call.
package zalmeno.aruba.cms.client.renew;

/**
 * The holder's residence and contacts; forzaRecapiti keeps a shared contact confirmed by OTP.
 */
public class UpdateTitolareRequest extends HolderContacts {

    private boolean forzaRecapiti;
    private String source_reference;

    public boolean isForzaRecapiti() {
        return forzaRecapiti;
    }

    public void setForzaRecapiti(boolean forzaRecapiti) {
        this.forzaRecapiti = forzaRecapiti;
    }

    public void setSource_reference(String source_reference) {
        this.source_reference = source_reference;
    }
}
