// Stand-in for the card-management service client: the fields every renewal call after verifyToken carries.
package zalmeno.aruba.cms.client.renew;

/**
 * Card serial, session token and renewal id.
 */
public class SessionRequest {

    private String serialeCarta;
    private String sessionToken;
    private String idPraticaRinnovo;

    public String getSerialeCarta() {
        return serialeCarta;
    }

    public void setSerialeCarta(String serialeCarta) {
        this.serialeCarta = serialeCarta;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getIdPraticaRinnovo() {
        return idPraticaRinnovo;
    }

    public void setIdPraticaRinnovo(String idPraticaRinnovo) {
        this.idPraticaRinnovo = idPraticaRinnovo;
    }
}
