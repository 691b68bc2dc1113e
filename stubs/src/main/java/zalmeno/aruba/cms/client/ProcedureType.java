// Stand-in for the card-management service client: which certificates a procedure issues.
package zalmeno.aruba.cms.client;

/**
 * FD: signature certificate only; CNS: CNS (or authentication) certificate only; CNS_FD: both.
 */
public enum ProcedureType {
    FD, CNS, CNS_FD
}
