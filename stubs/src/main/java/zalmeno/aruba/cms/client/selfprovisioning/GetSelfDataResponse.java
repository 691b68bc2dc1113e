// Stand-in for the card-management service client (self-provisioning): answer of getSelfData.
package zalmeno.aruba.cms.client.selfprovisioning;

import zalmeno.aruba.cms.client.SelfProvisioningState;

/**
 * Dossier id and state, the holder's mobile and the hash of the SMS code sent to it.
 */
public class GetSelfDataResponse {

    private String idPratica;
    private SelfProvisioningState stato;
    String cellulare;
    String otpsms;

    public String getIdPratica() {
        return idPratica;
    }

    public void setIdPratica(String idPratica) {
        this.idPratica = idPratica;
    }

    public SelfProvisioningState getStato() {
        return stato;
    }

    public void setStato(SelfProvisioningState stato) {
        this.stato = stato;
    }

    public String getCellulare() {
        return cellulare;
    }

    /**
     * Base64 of SHA-256(smsCode + serialeCarta).
     */
    public String getOtpsms() {
        return otpsms;
    }
}
