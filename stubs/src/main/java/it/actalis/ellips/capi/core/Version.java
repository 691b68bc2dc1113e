// Stand-in for the signature library's version information: read from the jar manifest, else "dev".
package it.actalis.ellips.capi.core;

/**
 * Version of the program.
 */
public final class Version {

    private Version() {
    }

    /**
     * @return Implementation-Version of the jar, or "dev"
     */
    public static String getVersion() {
        String v = Version.class.getPackage().getImplementationVersion();
        return v != null ? v : "dev";
    }

    /**
     * @return the build, same as the version
     */
    public static String getBuild() {
        return getVersion();
    }
}
