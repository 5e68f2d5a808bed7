/* Stand-in for another app's library: the DeepThinker event client SDK (eventfountain.EventConfig). */
package com.oplus.deepthinker.sdk.app.aidl.eventfountain;

import java.util.Set;

public class EventConfig {
    private final Set<Event> events;

    public EventConfig(Set<Event> events) {
        this.events = events;
    }

    /** The requested events. */
    public Set<Event> b() {
        return events;
    }
}
