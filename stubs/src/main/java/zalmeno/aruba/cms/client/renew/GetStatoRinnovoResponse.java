// Stand-in for the card-management service client: one renewal as the renewal service's getStatoRinnovo lists it.
package zalmeno.aruba.cms.client.renew;

import java.util.ArrayList;
import java.util.List;

import zalmeno.aruba.cms.client.ProcedureType;
import zalmeno.aruba.cms.client.RenewState;
import zalmeno.aruba.cms.client.renew.bean.CertificateInfoBean;
import zalmeno.aruba.cms.client.renew.bean.Message;
import zalmeno.aruba.cms.client.rs.DatiFatturazione;

/**
 * Renewal: id, state, procedure, certificates to renew, sales data, messages, payment links and the PDATA the
 * renewal writes (Base64, with Base64(SHA-1)).
 */
public class GetStatoRinnovoResponse {

    private String idPraticaRinnovo;
    private String canaleDiVendita;
    private String serialeCarta;
    private String tipoRinnovo;
    private String hpdata;
    private String pdata;
    private String pdata_b64;
    private RenewState statoRinnovo;
    private ProcedureType tipoProcedura;
    private List<CertificateInfoBean> cert = new ArrayList<>();
    private String codiceConvenzione;
    private String disponibilita;
    private List<Message> messaggi = new ArrayList<>();
    private boolean paymentChargedToConvention;
    private String prezzoRinnovo;
    private DatiFatturazione datiFatturazione;
    private String organizzazione;
    private String cfpiva;
    private String titolo;
    private String certificate_description;
    private String urlPaypal;
    private String urlCreditCard;

    public String getIdPraticaRinnovo() {
        return idPraticaRinnovo;
    }

    public void setIdPraticaRinnovo(String idPraticaRinnovo) {
        this.idPraticaRinnovo = idPraticaRinnovo;
    }

    public String getCanaleDiVendita() {
        return canaleDiVendita;
    }

    public void setCanaleDiVendita(String canaleDiVendita) {
        this.canaleDiVendita = canaleDiVendita;
    }

    public String getSerialeCarta() {
        return serialeCarta;
    }

    public void setSerialeCarta(String serialeCarta) {
        this.serialeCarta = serialeCarta;
    }

    public String getTipoRinnovo() {
        return tipoRinnovo;
    }

    public void setTipoRinnovo(String tipoRinnovo) {
        this.tipoRinnovo = tipoRinnovo;
    }

    public String getHpdata() {
        return hpdata;
    }

    public void setHpdata(String hpdata) {
        this.hpdata = hpdata;
    }

    public String getPdata() {
        return pdata;
    }

    public void setPdata(String pdata) {
        this.pdata = pdata;
    }

    public String getPdata_b64() {
        return pdata_b64;
    }

    public void setPdata_b64(String pdata_b64) {
        this.pdata_b64 = pdata_b64;
    }

    public RenewState getStatoRinnovo() {
        return statoRinnovo;
    }

    public ProcedureType getTipoProcedura() {
        return tipoProcedura;
    }

    public List<CertificateInfoBean> getCert() {
        return cert;
    }

    public String getCodiceConvenzione() {
        return codiceConvenzione;
    }

    public String getDisponibilita() {
        return disponibilita;
    }

    public List<Message> getMessaggi() {
        return messaggi;
    }

    public boolean isPaymentChargedToConvention() {
        return paymentChargedToConvention;
    }

    public String getPrezzoRinnovo() {
        return prezzoRinnovo;
    }

    public DatiFatturazione getDatiFatturazione() {
        return datiFatturazione;
    }

    public String getOrganizzazione() {
        return organizzazione;
    }

    public String getCfpiva() {
        return cfpiva;
    }

    public String getTitolo() {
        return titolo;
    }

    public String getCertificate_description() {
        return certificate_description;
    }

    public String getUrlPaypal() {
        return urlPaypal;
    }

    public String getUrlCreditCard() {
        return urlCreditCard;
    }
}
