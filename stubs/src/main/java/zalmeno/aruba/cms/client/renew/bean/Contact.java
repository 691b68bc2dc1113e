// Stand-in for the card-management service client: a contact named in the duplicate-contact lists.
package zalmeno.aruba.cms.client.renew.bean;

/**
 * Contact kind: "MOBILE" or "EMAIL".
 */
public class Contact {

    private String key;

    public Contact(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
