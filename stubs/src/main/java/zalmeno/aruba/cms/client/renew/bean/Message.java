// Stand-in for the card-management service client: a message attached to a renewal.
package zalmeno.aruba.cms.client.renew.bean;

/**
 * Message: tipo ("1"-"3" conditions, "4" unavailability, "5" payment notice) and text (Base64 of UTF-8 HTML).
 */
public class Message {

    private String tipo;
    private String msg;

    public String getTipo() {
        return tipo;
    }

    public String getMsg() {
        return msg;
    }
}
