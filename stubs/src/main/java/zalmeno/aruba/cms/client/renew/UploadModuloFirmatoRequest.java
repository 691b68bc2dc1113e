// Stand-in for the card-management service client: request of the renewal service's uploadModuloFirmato call.
package zalmeno.aruba.cms.client.renew;

/**
 * The signed renewal form: Base64 of the file and its extension.
 */
public class UploadModuloFirmatoRequest extends SessionRequest {

    private String pdf_rinnovo_b64;
    private String pdf_rinnovo_b64_estensione;

    public String getPdf_rinnovo_b64() {
        return pdf_rinnovo_b64;
    }

    public void setPdf_rinnovo_b64(String pdf_rinnovo_b64) {
        this.pdf_rinnovo_b64 = pdf_rinnovo_b64;
    }

    public String getPdf_rinnovo_b64_estensione() {
        return pdf_rinnovo_b64_estensione;
    }

    public void setPdf_rinnovo_b64_estensione(String pdf_rinnovo_b64_estensione) {
        this.pdf_rinnovo_b64_estensione = pdf_rinnovo_b64_estensione;
    }
}
