/*
 * Reads and writes one Wearable data item that holds the watch face configuration at
 * ConfigurationKeys.PATH_WITH_FEATURE. A read first asks for the local node and builds a wear URI
 * whose authority is that node's id. It then fetches the item and hands its DataMap, or an empty
 * one, to a callback, all through chained asynchronous result callbacks. A write puts a whole map
 * at the path. A partial update reads the current map, lays the new keys over it and writes the
 * merged result, optionally telling a listener once the put reports back. The class keeps no
 * state: each call works only through the client it is given.
 */
package fr.braratec.pictureswatchface.utils;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import fr.braratec.pictureswatchface.shared.ConfigurationKeys;

/**
 * Reads and writes the shared configuration, the DataMap at ConfigurationKeys.PATH_WITH_FEATURE.
 */
public class WatchFaceUtils {

    private static final String TAG = "WatchFaceUtils";

    public interface FetchConfigDataMapCallback {
        /**
         * Receives the stored configuration, or an empty DataMap when none has been stored yet.
         */
        void onConfigDataMapFetched(DataMap config);
    }

    /**
     * Called once the put started by the three-argument overwrite has returned its result, whether
     * or not that result is a success.
     */
    public interface InternalDataLayerListener {
        void onDataSent();
    }

    /**
     * Reads this node's configuration item and hands its map to the callback.
     */
    public static void fetchConfigDataMap(final GoogleApiClient client, final FetchConfigDataMapCallback callback) {
        Wearable.NodeApi.getLocalNode(client).setResultCallback(new ResultCallback<NodeApi.GetLocalNodeResult>() {
            @Override
            public void onResult(NodeApi.GetLocalNodeResult getLocalNodeResult) {
                // Using this node's id as the authority means only the item this node put at the
                // path is looked up.
                Uri uri = new Uri.Builder()
                        .scheme("wear")
                        .path(ConfigurationKeys.PATH_WITH_FEATURE)
                        .authority(getLocalNodeResult.getNode().getId())
                        .build();
                Wearable.DataApi.getDataItem(client, uri).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        // A failed status and a missing item both end in an empty DataMap, so the
                        // callback never receives null and cannot tell "nothing stored" from a
                        // failed read.
                        DataItem item = dataItemResult.getStatus().isSuccess() ? dataItemResult.getDataItem() : null;
                        callback.onConfigDataMapFetched(item != null ? DataMapItem.fromDataItem(item).getDataMap() : new DataMap());
                    }
                });
            }
        });
    }

    /**
     * Writes the whole map as the configuration item.
     */
    public static void putConfigDataItem(GoogleApiClient client, DataMap newConfig) {
        putConfigDataItem(client, newConfig, null);
    }

    /**
     * The listener may be null. When given, it runs from the put's result callback whatever the
     * status is.
     */
    private static void putConfigDataItem(GoogleApiClient client, DataMap newConfig, final InternalDataLayerListener listener) {
        PutDataMapRequest request = PutDataMapRequest.create(ConfigurationKeys.PATH_WITH_FEATURE);
        // The request owns its own DataMap, and the caller's entries are merged into it.
        request.getDataMap().putAll(newConfig);
        Logger.vv(TAG, "putConfigDataItem : " + newConfig);
        // The put replaces the whole item at the path, so keys missing from newConfig are gone
        // from the stored configuration afterwards. This is why overwriteKeysInConfigDataMap reads
        // the current map first.
        Wearable.DataApi.putDataItem(client, request.asPutDataRequest()).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult) {
                if (listener != null) {
                    listener.onDataSent();
                }
            }
        });
    }

    /**
     * Overwrites the given keys in the stored configuration and keeps the others.
     */
    public static void overwriteKeysInConfigDataMap(GoogleApiClient client, DataMap configKeysToOverwrite) {
        overwriteKeysInConfigDataMap(client, configKeysToOverwrite, null);
    }

    /**
     * Same as above, then tells the listener once the write is done.
     */
    public static void overwriteKeysInConfigDataMap(final GoogleApiClient client, final DataMap configKeysToOverwrite, final InternalDataLayerListener listener) {
        // Nothing is written until the fetch has delivered the current map; merging and writing
        // both happen inside its callback.
        fetchConfigDataMap(client, new FetchConfigDataMapCallback() {
            @Override
            public void onConfigDataMapFetched(DataMap currentConfig) {
                // The merge goes into a fresh map, so the fetched map is left untouched.
                DataMap overwrittenConfig = new DataMap();
                overwrittenConfig.putAll(currentConfig);
                // The overrides go in after the current values, so on a duplicate key the new
                // value wins: current {ALPHA:255, CLOCK_SIZE:60} overwritten with {ALPHA:100}
                // becomes {ALPHA:100, CLOCK_SIZE:60}.
                overwrittenConfig.putAll(configKeysToOverwrite);
                putConfigDataItem(client, overwrittenConfig, listener);
            }
        });
    }
}
