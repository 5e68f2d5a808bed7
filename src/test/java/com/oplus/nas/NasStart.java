package com.oplus.nas;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.oplus.nas.data.virtualdata.WifiP2pHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The start command (see README): Robolectric creates App from the manifest, and this host part
 * boots it as the phone of -Dnas.role with the features of -Dnas.start.features, then prints what
 * started and one answer through each binder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceRegistryShadow.class, NetlinkNameShadow.class, NetworkResolverShadow.class, WifiP2pHost.class})
public class NasStart {
    @Test
    public void start() throws Exception {
        Host.boot(System.getProperty("nas.role", ""), System.getProperty("nas.start.features", ""));
        System.out.print(Host.report());
        if (System.getProperty("nas.role", "").length() > 0) {
            // The phones run side by side for a while; the host's clock moves with real time.
            for (long t = 0; t < Long.getLong("nas.run.millis", 20000L); t += 100) {
                Thread.sleep(100);
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.print(Host.report());
        }
    }
}
