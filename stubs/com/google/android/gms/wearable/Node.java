// Stand-in for the Wearable data layer's Node (Google Play services, not served here): a device.
package com.google.android.gms.wearable;

/**
 * No getDisplayName() here, unlike the real Node.
 */
public final class Node {

    private final String mId;
    private final boolean mNearby;

    Node(String id, boolean nearby) {
        mId = id;
        mNearby = nearby;
    }

    public String getId() {
        return mId;
    }

    public boolean isNearby() {
        return mNearby;
    }

    @Override
    public String toString() {
        return "Node{id=" + mId + ", nearby=" + mNearby + "}";
    }
}
