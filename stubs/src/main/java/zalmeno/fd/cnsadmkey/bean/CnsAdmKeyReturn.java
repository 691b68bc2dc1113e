// Stand-in for the CNS admin-key service client: card administration answer.
package zalmeno.fd.cnsadmkey.bean;

/**
 * Answer to the card's challenge.
 */
public class CnsAdmKeyReturn {

    private final byte[] result;

    public CnsAdmKeyReturn(byte[] result) {
        this.result = result;
    }

    public byte[] getResult() {
        return result;
    }
}
