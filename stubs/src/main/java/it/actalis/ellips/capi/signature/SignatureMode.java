// Stand-in for the signature library's signature modes.
package it.actalis.ellips.capi.signature;

/**
 * Signature mode: ENVELOPING = the content is inside the signature.
 */
public enum SignatureMode {
    ENVELOPING
}
