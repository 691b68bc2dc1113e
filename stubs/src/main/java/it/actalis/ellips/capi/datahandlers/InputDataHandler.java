// Stand-in for the signature library's input data handler: the bytes to sign.
package it.actalis.ellips.capi.datahandlers;

/**
 * Input of a signature.
 */
public class InputDataHandler {

    private final byte[] bytes;

    public InputDataHandler(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
