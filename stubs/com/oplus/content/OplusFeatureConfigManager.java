/*
 * Stand-in for the phone maker's platform feature service (com.oplus.content.OplusFeatureConfigManager).
 * The features on are the comma-separated names of the Java system property "nas.features", which a
 * run or test sets (none are on by default); setFeatures changes that setting and tells the observers.
 */
package com.oplus.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OplusFeatureConfigManager {
    public static final String FEATURES_PROPERTY = "nas.features";
    private static final OplusFeatureConfigManager sInstance = new OplusFeatureConfigManager();
    private final Map<OnFeatureObserver, List<String>> mObservers = new LinkedHashMap<>();

    public interface OnFeatureObserver {
        void onFeatureUpdate(List<String> features);
    }

    public static OplusFeatureConfigManager getInstance() {
        return sInstance;
    }

    private static Set<String> enabled() {
        return new HashSet<>(Arrays.asList(System.getProperty(FEATURES_PROPERTY, "").split("\\s*,\\s*")));
    }

    public boolean hasFeature(String name) {
        return enabled().contains(name);
    }

    public synchronized boolean registerFeatureObserver(List<String> features, OnFeatureObserver observer) {
        mObservers.put(observer, new ArrayList<>(features));
        return true;
    }

    /** Changes the setting; each observer whose features changed gets the changed ones. */
    public static void setFeatures(String csv) {
        Set<String> before = enabled();
        System.setProperty(FEATURES_PROPERTY, csv);
        Set<String> after = enabled();
        Map<OnFeatureObserver, List<String>> observers;
        synchronized (sInstance) {
            observers = new LinkedHashMap<>(sInstance.mObservers);
        }
        for (Map.Entry<OnFeatureObserver, List<String>> entry : observers.entrySet()) {
            List<String> changed = new ArrayList<>();
            for (String feature : entry.getValue()) {
                if (before.contains(feature) != after.contains(feature)) {
                    changed.add(feature);
                }
            }
            if (!changed.isEmpty()) {
                entry.getKey().onFeatureUpdate(changed);
            }
        }
    }
}
