// Stand-in for Google Play services' Wearable entry point, which is not served here: the data
// layer that the phone and the watch share, played in one process by this project's stubs.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {

    public static final Api API = new Api("Wearable.API");
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();
    public static final ChannelApi ChannelApi = new ChannelApi();

    private Wearable() {
    }
}
