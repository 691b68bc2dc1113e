// Stand-in for the card-management service client: a text the service supplies for a client message code.
package zalmeno.aruba.cms.client.renew.bean;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Custom message: code and text (Base64 of UTF-8).
 */
public class CustomMessage {

    private String codice;
    private String msgB64;

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getMsgB64() {
        return msgB64;
    }

    public void setMsgB64(String msgB64) {
        this.msgB64 = msgB64;
    }

    /**
     * @return the text decoded from {@link #getMsgB64()}
     */
    public String getMsgPlainText() {
        return new String(Base64.getDecoder().decode(msgB64), StandardCharsets.UTF_8);
    }
}
