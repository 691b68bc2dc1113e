// Stand-in for the signature library's network settings (proxy); there is no network here, nothing reads them.
package it.actalis.ellips.capi.http.arubautils;

/**
 * Proxy settings.
 */
public class NetworkConfig {

    private final String proxyMode;
    private final String proxyHost;
    private final int proxyPort;
    private final String proxyType;
    private final String proxyUser;
    private final String proxyPassword;

    public NetworkConfig(String proxyMode, String proxyHost, int proxyPort, String proxyType, String proxyUser,
            String proxyPassword) {
        this.proxyMode = proxyMode;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyType = proxyType;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }
}
