// Stand-in for the signature library's PDF signature profiles.
package it.actalis.ellips.capi.pades.enums;

/**
 * PDF signature profile.
 */
public enum PdfProfile {
    PADES
}
