// Stand-in for the card-management service client: request of the renewal service's verifyToken call.
package zalmeno.aruba.cms.client.renew;

/**
 * Opens a renewal session: card serial, ATR, signed token (Base64 CAdES enveloping signature of the time in ms)
 * and renewal id.
 */
public class VerifyTokenRequest {

    private String serialeCarta;
    private String atr;
    private String signedToken;
    private String idPraticaRinnovo;

    public String getSerialeCarta() {
        return serialeCarta;
    }

    public void setSerialeCarta(String serialeCarta) {
        this.serialeCarta = serialeCarta;
    }

    public String getAtr() {
        return atr;
    }

    public void setAtr(String atr) {
        this.atr = atr;
    }

    public String getSignedToken() {
        return signedToken;
    }

    public void setSignedToken(String signedToken) {
        this.signedToken = signedToken;
    }

    public String getIdPraticaRinnovo() {
        return idPraticaRinnovo;
    }

    public void setIdPraticaRinnovo(String idPraticaRinnovo) {
        this.idPraticaRinnovo = idPraticaRinnovo;
    }
}
