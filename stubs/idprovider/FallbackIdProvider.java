/*
 * Stand-in for the system ID SDK (the SDK's client of one ID service). A service counts as present when its package is installed;
 * the ids come from the Java system property "nas.duid" (the DUID; the other ids are empty).
 */
package idprovider;

import idcore.IdClient;

public final class FallbackIdProvider {
    public static final class Holder {
        public static final IdClient instance = new IdClient();
    }
}
