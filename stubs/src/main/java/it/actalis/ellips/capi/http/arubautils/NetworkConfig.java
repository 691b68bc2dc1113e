// Stand-in for the signature library's network settings (proxy); there is no network here, nothing reads them.
package it.actalis.ellips.capi.http.arubautils;

/**
 * Proxy settings.
 */
public class NetworkConfig {

    public NetworkConfig(String proxyMode, String proxyHost, int proxyPort, String proxyType, String proxyUser,
            String proxyPassword) {
    }
}
