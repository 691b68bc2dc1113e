// Stand-in for the card-management service client (self-provisioning): common part of getOTP and getSelfData.
package zalmeno.aruba.cms.client.selfprovisioning;

/**
 * Card serial, activation code and the holder's identity: fiscal code or document triple.
 */
public abstract class IdentityRequest {

    String serialeCarta;
    String codiceAttivazione;
    String codiceFiscale;
    String tipoDocumento;
    String nazioneDocumento;
    String numeroDocumento;

    public void setSerialeCarta(String serialeCarta) {
        this.serialeCarta = serialeCarta;
    }

    public void setCodiceAttivazione(String codiceAttivazione) {
        this.codiceAttivazione = codiceAttivazione;
    }

    public void setCodiceFiscale(String codiceFiscale) {
        this.codiceFiscale = codiceFiscale;
    }

    public void setTipoDocumento(String tipoDocumento) {
        this.tipoDocumento = tipoDocumento;
    }

    public void setNazioneDocumento(String nazioneDocumento) {
        this.nazioneDocumento = nazioneDocumento;
    }

    public void setNumeroDocumento(String numeroDocumento) {
        this.numeroDocumento = numeroDocumento;
    }
}
