// Stand-in for the CNS admin-key service client: card administration command the service answers.
package zalmeno.fd.cnsadmkey.enums;

/**
 * Decryption or authentication challenge, for the DS file system (DF-DS) or the DF2 one.
 */
public enum CommandType {
    DECRYPT_DF_DS, AUTH_DF_DS, DECRYPT_DF2, AUTH_DF2
}
