// Stand-in for the enrolment library's key algorithms.
package zalmeno.enroll.constants;

/**
 * Key algorithm.
 */
public enum KeyAlgo {
    RSA
}
