/*
 * Stand-in for the system ID SDK (the SDK's result). A service counts as present when its package is installed;
 * the ids come from the Java system property "nas.duid" (the DUID; the other ids are empty).
 */
package result;

public final class IdResult {
    public final String value;

    public IdResult(String value) {
        this.value = value;
    }
}
