// Stand-in for the signature library's log level names (stored by name in the settings).
package it.actalis.ellips.capi.logging;

/**
 * Log levels offered in the settings.
 */
public enum LoggerLevel {
    DEBUG, INFO, NONE
}
