// Stand-in for the card-management service client (self-provisioning): common part of the requests on an open dossier.
package zalmeno.aruba.cms.client.selfprovisioning;

/**
 * Activation code, dossier id and the token handed out by getOTP.
 */
public abstract class PracticeRequest {

    String codiceAttivazione;
    String idPratica;
    String otp;

    public void setCodiceAttivazione(String codiceAttivazione) {
        this.codiceAttivazione = codiceAttivazione;
    }

    public void setIdPratica(String idPratica) {
        this.idPratica = idPratica;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
