// Stand-in for the signature library's output data handler: where the signature is written.
package it.actalis.ellips.capi.datahandlers;

import java.io.OutputStream;

/**
 * Output of a signature.
 */
public class OutputDataHandler {

    private final OutputStream outputStream;

    public OutputDataHandler(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
