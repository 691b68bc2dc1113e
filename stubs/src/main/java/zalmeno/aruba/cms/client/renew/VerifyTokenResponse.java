// Stand-in for the card-management service client: answer of the renewal service's verifyToken call.
package zalmeno.aruba.cms.client.renew;

import java.util.List;

import zalmeno.aruba.cms.client.renew.bean.Contact;
import zalmeno.aruba.cms.client.renew.bean.CustomMessage;

/**
 * Renewal session: card serial and session token, custom message texts, contact check ("OK", or "KO" with
 * eccezioni and deroghe) and the holder's data (birth date yyyyMMdd; residence and contacts in HolderContacts).
 */
public class VerifyTokenResponse extends HolderContacts {

    private List<CustomMessage> messaggiErrore;
    private String esitoRecapiti;
    private List<Contact> eccezioni;
    private List<Contact> deroghe;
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
