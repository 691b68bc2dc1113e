// Stand-in for the CNS admin-key service client: card administration request.
package zalmeno.fd.cnsadmkey.bean;

import zalmeno.fd.cnsadmkey.enums.CommandType;

/**
 * Authorisation token, command and the card's challenge data.
 */
public class CnsAdmKeyRequest {

    private String authorizeToken;
    private byte[] inputData;
    private CommandType commandType;

    public String getAuthorizeToken() {
        return authorizeToken;
    }

    public void setAuthorizeToken(String authorizeToken) {
        this.authorizeToken = authorizeToken;
    }

    public byte[] getInputData() {
        return inputData;
    }

    public void setInputData(byte[] inputData) {
        this.inputData = inputData;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }
}
