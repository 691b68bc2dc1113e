// Stand-in for the card-management service client: request of the renewal service's updateTitolare call.
package zalmeno.aruba.cms.client.renew;

/**
 * The holder's residence and contacts; forzaRecapiti keeps a shared contact confirmed by OTP.
 */
public class UpdateTitolareRequest extends SessionRequest {

    private String capResidenza;
    private String cellulare;
    private String civicoResidenza;
    private String codiceBelfioreComuneResidenza;
    private String codiceProvinciaResidenza;
    private String email;
    private String telefono;
    private String viaResidenza;
    private boolean forzaRecapiti;
    private String source_reference;

    public String getCapResidenza() {
        return capResidenza;
    }

    public void setCapResidenza(String capResidenza) {
        this.capResidenza = capResidenza;
    }

    public String getCellulare() {
        return cellulare;
    }

    public void setCellulare(String cellulare) {
        this.cellulare = cellulare;
    }

    public String getCivicoResidenza() {
        return civicoResidenza;
    }

    public void setCivicoResidenza(String civicoResidenza) {
        this.civicoResidenza = civicoResidenza;
    }

    public String getCodiceBelfioreComuneResidenza() {
        return codiceBelfioreComuneResidenza;
    }

    public void setCodiceBelfioreComuneResidenza(String codiceBelfioreComuneResidenza) {
        this.codiceBelfioreComuneResidenza = codiceBelfioreComuneResidenza;
    }

    public String getCodiceProvinciaResidenza() {
        return codiceProvinciaResidenza;
    }

    public void setCodiceProvinciaResidenza(String codiceProvinciaResidenza) {
        this.codiceProvinciaResidenza = codiceProvinciaResidenza;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getViaResidenza() {
        return viaResidenza;
    }

    public void setViaResidenza(String viaResidenza) {
        this.viaResidenza = viaResidenza;
    }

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
