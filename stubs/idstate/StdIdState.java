/*
 * Stand-in for the system ID SDK (the SDK's state of the standard ID service). A service counts as present when its package is installed;
 * the ids come from the Java system property "nas.duid" (the DUID; the other ids are empty).
 */
package idstate;

public final class StdIdState {
    public static boolean supported;
    public static boolean selected;
    public static boolean initialized;
}
