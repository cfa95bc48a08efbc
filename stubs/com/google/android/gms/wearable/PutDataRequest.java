// Stand-in for the Wearable data layer's PutDataRequest (Google Play services, not served here).
package com.google.android.gms.wearable;

/**
 * Its getters are package-private here, unlike the public getUri() and getData() of the real
 * PutDataRequest.
 */
public final class PutDataRequest {

    private final String mPath;
    private final DataMap mDataMap;

    PutDataRequest(String path, DataMap dataMap) {
        mPath = path;
        mDataMap = dataMap;
    }

    String getPath() {
        return mPath;
    }

    DataMap getDataMap() {
        return mDataMap;
    }
}
