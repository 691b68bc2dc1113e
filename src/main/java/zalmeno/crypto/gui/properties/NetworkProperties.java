package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.utils.Property;

/**
 * Log level and proxy settings.
 */
public enum NetworkProperties implements Property {
    /** LoggerLevel name: DEBUG (default), INFO or NONE. */
    LOG_LEVEL_ENROLL("log.level.enroll"),
    /** noProxy (default), automatic or manual. */
    PROXY_GENERIC_MODE("proxy.generic.mode"),
    /** Proxy host. */
    PROXY_GENERIC_HOST("proxy.generic.host"),
    /** Proxy port. */
    PROXY_GENERIC_PORT("proxy.generic.port"),
    /** http (default), socks4, socks5 or ntlm. */
    PROXY_GENERIC_TYPE("proxy.generic.type"),
    /** Proxy user. */
    PROXY_GENERIC_USER("proxy.generic.user"),
    /** Proxy password. */
    PROXY_GENERIC_PSW("proxy.generic.password");

    private final String value;

    NetworkProperties(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
