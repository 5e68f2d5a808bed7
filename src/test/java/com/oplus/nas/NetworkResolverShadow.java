package com.oplus.nas;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host's per-network name lookup: Network.getAllByName/getByName resolve with the host's
 * resolver (android-all's call into libcore's getAllByNameOnNet is missing from the JVM).
 */
@Implements(Network.class)
public class NetworkResolverShadow extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
