// Stand-in for the card-management service client: a certificate of a renewal as the renewal service lists it.
package zalmeno.aruba.cms.client.renew.bean;

/**
 * Certificate to renew: tipo ("1" CNS, "2" DS, "4"/"5" authentication), decimal serial, issuer DN, key size,
 * country of the new CSR.
 */
public class CertificateInfoBean {

    private String tipo;
    private String seriale;
    private String ca;
    private String dim_key;
    private String country;

    public String getTipo() {
        return tipo;
    }

    public String getSeriale() {
        return seriale;
    }

    public String getCa() {
        return ca;
    }

    public String getDim_key() {
        return dim_key;
    }

    public String getCountry() {
        return country;
    }
}
