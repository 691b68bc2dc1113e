// Stand-in for the signature library's fluent builder of signature inputs and outputs.
package it.actalis.ellips.capi.datahandlers.builders;

import it.actalis.ellips.capi.datahandlers.InputDataHandler;
import it.actalis.ellips.capi.datahandlers.OutputDataHandler;

import java.io.OutputStream;

/**
 * Builds input and output handlers.
 */
public class DataHandlerBuilder {

    private byte[] bytes;
    private OutputStream outputStream;

    private DataHandlerBuilder() {
    }

    /** @return a new builder */
    public static DataHandlerBuilder get() {
        return new DataHandlerBuilder();
    }

    public DataHandlerBuilder setBytes(byte[] bytes) {
        this.bytes = bytes;
        return this;
    }

    public DataHandlerBuilder setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
        return this;
    }

    /** @return input over the bytes */
    public InputDataHandler buildInput() {
        return new InputDataHandler(bytes);
    }

    /** @return output to the stream */
    public OutputDataHandler buildOutput() {
        return new OutputDataHandler(outputStream);
    }
}
