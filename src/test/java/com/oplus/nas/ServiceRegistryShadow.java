/*
 * Replaces ServiceManager under Robolectric so that binders added by the code under test can be
 * found again. addService records each binder in a shared map. getService and checkService look in
 * that map first and fall back to Robolectric's own registry. reset empties both registries
 * between tests.
 */
package com.oplus.nas;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's service registry: keeps what is added and hands it back, then Robolectric's own. */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ServiceRegistryShadow extends ShadowServiceManager {
    static final Map<String, IBinder> ADDED = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        ADDED.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder binder = ADDED.get(name);
        // A binder added here hides any binder that Robolectric's registry holds under the same
        // name.
        return binder != null ? binder : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        return getService(name);
    }

    @Resetter
    public static void reset() {
        ADDED.clear();
        ShadowServiceManager.reset();
    }
}
