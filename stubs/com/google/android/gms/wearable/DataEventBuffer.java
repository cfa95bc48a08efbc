// Stand-in for the Wearable data layer's DataEventBuffer (Google Play services, not served here).
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

/**
 * A plain list here, without the real buffer's getCount() and release().
 */
public final class DataEventBuffer implements Iterable<DataEvent> {

    private final List<DataEvent> mEvents;

    DataEventBuffer(List<DataEvent> events) {
        mEvents = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }

    @Override
    public String toString() {
        return mEvents.toString();
    }
}
