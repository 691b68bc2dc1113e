// Stand-in for the signature library's signature levels.
package it.actalis.ellips.capi.signature;

/**
 * Signature level (only basic, BES, is made).
 */
public enum SignatureLevel {
    BES
}
