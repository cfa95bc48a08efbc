// Stand-in for the Wearable data layer's DataEvent (Google Play services, not served here).
package com.google.android.gms.wearable;

public final class DataEvent {

    /**
     * Only TYPE_CHANGED exists here; the real class also has TYPE_DELETED.
     */
    public static final int TYPE_CHANGED = 1;

    private final int mType;
    private final DataItem mDataItem;

    DataEvent(int type, DataItem dataItem) {
        mType = type;
        mDataItem = dataItem;
    }

    public int getType() {
        return mType;
    }

    public DataItem getDataItem() {
        return mDataItem;
    }

    @Override
    public String toString() {
        return "DataEvent{type=" + mType + ", item=" + mDataItem + "}";
    }
}
