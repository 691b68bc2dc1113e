// Stand-in for the card-management service client: answer of the renewal service's verifyToken call.
package zalmeno.aruba.cms.client.renew;

import java.util.List;

import zalmeno.aruba.cms.client.renew.bean.Contact;
import zalmeno.aruba.cms.client.renew.bean.CustomMessage;

/**
 * Renewal session: session token, custom message texts, contact check ("OK", or "KO" with eccezioni and deroghe)
 * and the holder's data (birth date yyyyMMdd, province and Belfiore codes).
 */
public class VerifyTokenResponse {

    private String sessionToken;
    private List<CustomMessage> messaggiErrore;
    private String esitoRecapiti;
    private List<Contact> eccezioni;
    private List<Contact> deroghe;
    private String serialeCarta;
    private String capResidenza;
    private String cellulare;
    private String civicoResidenza;
    private String codiceBelfioreComuneResidenza;
    private String codiceProvinciaResidenza;
    private String email;
    private String telefono;
    private String viaResidenza;
    private String cognome;
    private String nome;
    private String codiceFiscale;
    private String sesso;
    private String dataNascita;
    private String nazioneNascita;
    private String luogoNascitaEstero;
    private String codiceProvinciaNascita;
    private String comuneNascita;
    private String comuneResidenza;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public List<CustomMessage> getMessaggiErrore() {
        return messaggiErrore;
    }

    public void setMessaggiErrore(List<CustomMessage> messaggiErrore) {
        this.messaggiErrore = messaggiErrore;
    }

    public String getEsitoRecapiti() {
        return esitoRecapiti;
    }

    public void setEsitoRecapiti(String esitoRecapiti) {
        this.esitoRecapiti = esitoRecapiti;
    }

    public List<Contact> getEccezioni() {
        return eccezioni;
    }

    public void setEccezioni(List<Contact> eccezioni) {
        this.eccezioni = eccezioni;
    }

    public List<Contact> getDeroghe() {
        return deroghe;
    }

    public void setDeroghe(List<Contact> deroghe) {
        this.deroghe = deroghe;
    }

    public String getSerialeCarta() {
        return serialeCarta;
    }

    public void setSerialeCarta(String serialeCarta) {
        this.serialeCarta = serialeCarta;
    }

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

    public String getCognome() {
        return cognome;
    }

    public String getNome() {
        return nome;
    }

    public String getCodiceFiscale() {
        return codiceFiscale;
    }

    public String getSesso() {
        return sesso;
    }

    public String getDataNascita() {
        return dataNascita;
    }

    public String getNazioneNascita() {
        return nazioneNascita;
    }

    public String getLuogoNascitaEstero() {
        return luogoNascitaEstero;
    }

    public String getCodiceProvinciaNascita() {
        return codiceProvinciaNascita;
    }

    public String getComuneNascita() {
        return comuneNascita;
    }

    public String getComuneResidenza() {
        return comuneResidenza;
    }
}
