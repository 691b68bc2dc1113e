// Stand-in for the card-management service client: the holder's residence and contacts, as the renewal service's
// verifyToken answers them and its updateTitolare call takes them.
package zalmeno.aruba.cms.client.renew;

/**
 * Session fields plus the holder's residence (street, number, CAP, province and Belfiore codes) and contacts.
 */
public class HolderContacts extends SessionRequest {

    private String capResidenza;
    private String cellulare;
    private String civicoResidenza;
    private String codiceBelfioreComuneResidenza;
    private String codiceProvinciaResidenza;
    private String email;
    private String telefono;
    private String viaResidenza;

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
}
