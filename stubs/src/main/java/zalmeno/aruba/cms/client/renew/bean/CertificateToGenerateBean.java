// Stand-in for the card-management service client: one certificate request sent to the renewal service.
package zalmeno.aruba.cms.client.renew.bean;

/**
 * Certificate to issue: tipo, CSR (Base64 DER PKCS#10) and label of the new key on the card.
 */
public class CertificateToGenerateBean {

    private String tipo;
    private String csr;
    private String id_key;

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getCsr() {
        return csr;
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }

    public void setId_key(String id_key) {
        this.id_key = id_key;
    }
}
