/*
 * Stand-in for the system ID SDK (the SDK's version of the ID service). A service counts as present when its package is installed;
 * the ids come from the Java system property "nas.duid" (the DUID; the other ids are empty).
 */
package idprovider;

public final class SdkVersion {
    public static int level = 4;
}
