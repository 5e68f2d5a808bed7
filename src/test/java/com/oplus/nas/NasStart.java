package com.oplus.nas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (see README): Robolectric creates App from the manifest, and this host part
 * boots it as the phone of -Dnas.role with the features of -Dnas.start.features, then prints what
 * started and one answer through each binder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceRegistryShadow.class)
public class NasStart {
    @Test
    public void start() throws Exception {
        Host.boot(System.getProperty("nas.role", ""), System.getProperty("nas.start.features", ""));
        System.out.print(Host.report());
        if (System.getProperty("nas.role", "").length() > 0) {
            Thread.sleep(Long.getLong("nas.run.millis", 10000L));
            System.out.print(Host.report());
        }
    }
}
