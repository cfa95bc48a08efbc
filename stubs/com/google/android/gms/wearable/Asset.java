// Stand-in for the Wearable data layer's Asset (Google Play services, not served here): a blob of
// bytes carried in a DataMap, equal to another asset with the same bytes.
package com.google.android.gms.wearable;

import java.util.Arrays;

public final class Asset {

    private final byte[] mData;

    private Asset(byte[] data) {
        mData = data.clone();
    }

    public static Asset createFromBytes(byte[] assetData) {
        return new Asset(assetData);
    }

    public byte[] getData() {
        return mData.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asset && Arrays.equals(mData, ((Asset) o).mData);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mData);
    }

    @Override
    public String toString() {
        return "Asset[" + mData.length + " bytes]";
    }
}
