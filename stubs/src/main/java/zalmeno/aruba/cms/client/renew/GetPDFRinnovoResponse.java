// Stand-in for the card-management service client: answer of the renewal service's getPDFRinnovo call.
package zalmeno.aruba.cms.client.renew;

/**
 * The renewal form to sign, Base64 PDF.
 */
public class GetPDFRinnovoResponse {

    private String pdf_rinnovo_b64;

    public GetPDFRinnovoResponse(String pdf_rinnovo_b64) {
        this.pdf_rinnovo_b64 = pdf_rinnovo_b64;
    }

    public String getPdf_rinnovo_b64() {
        return pdf_rinnovo_b64;
    }
}
