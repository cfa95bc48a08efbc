// Stand-in for the Wearable data layer's DataItem (Google Play services, not served here): the map
// stored at a wear://<node id><path> uri.
package com.google.android.gms.wearable;

import android.net.Uri;

public final class DataItem {

    private final Uri mUri;
    /**
     * The real DataItem holds serialized bytes from getData(); here it keeps a copy of a DataMap
     * instead.
     */
    private final DataMap mDataMap;

    DataItem(Uri uri, DataMap dataMap) {
        mUri = uri;
        mDataMap = new DataMap();
        mDataMap.putAll(dataMap);
    }

    public Uri getUri() {
        return mUri;
    }

    DataMap getDataMap() {
        DataMap copy = new DataMap();
        copy.putAll(mDataMap);
        return copy;
    }

    @Override
    public String toString() {
        return "DataItem{uri=" + mUri + ", dataMap=" + mDataMap + "}";
    }
}
