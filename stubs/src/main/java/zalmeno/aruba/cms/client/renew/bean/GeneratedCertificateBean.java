// Stand-in for the card-management service client: one certificate issued by the renewal service.
package zalmeno.aruba.cms.client.renew.bean;

/**
 * Issued certificate: tipo and certificate (Base64 of the DER encoding).
 */
public class GeneratedCertificateBean {

    private String tipo;
    private String certificato;

    public GeneratedCertificateBean(String tipo, String certificato) {
        this.tipo = tipo;
        this.certificato = certificato;
    }

    public String getTipo() {
        return tipo;
    }

    public String getCertificato() {
        return certificato;
    }
}
