/* Stand-in for another app's library: the DeepThinker event client SDK (eventfountain.Event). */
package com.oplus.deepthinker.sdk.app.aidl.eventfountain;

public class Event {
    public final int eventType;

    public Event(int eventType) {
        this.eventType = eventType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Event e && e.eventType == eventType;
    }

    @Override
    public int hashCode() {
        return eventType;
    }
}
