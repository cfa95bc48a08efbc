// Stand-in for the Wearable data layer's DataApi (Google Play services, not served here). It keeps
// the data items of one process, for each application, by uri wear://<node id><path>. A put whose
// content differs from what is stored tells every added listener on the main looper; a put of
// equal content tells nobody, as with the real layer.
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    public interface GetFdForAssetResult extends Result {
        InputStream getInputStream();
    }

    private static final class Store {
        final Map<String, DataItem> mItems = new HashMap<>();
        final List<DataListener> mListeners = new ArrayList<>();
    }

    private final Map<Context, Store> mStores = new WeakHashMap<>();

    DataApi() {
    }

    private synchronized Store store(GoogleApiClient client) {
        Store store = mStores.get(client.getContext());
        if (store == null) {
            store = new Store();
            mStores.put(client.getContext(), store);
        }
        return store;
    }

    public synchronized PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        store(client).mListeners.add(listener);
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        store(client).mListeners.remove(listener);
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Store store = store(client);
        // The authority is always the single watch node's id, whichever side puts, where the real
        // layer uses the id of the node that writes.
        Uri uri = new Uri.Builder().scheme("wear").authority(NodeApi.WATCH.getId()).path(request.getPath()).build();
        DataItem stored = store.mItems.get(uri.toString());
        DataItem item = new DataItem(uri, request.getDataMap());
        if (stored == null || !stored.getDataMap().equals(request.getDataMap())) {
            store.mItems.put(uri.toString(), item);
            final DataEventBuffer events = new DataEventBuffer(
                    Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item)));
            for (final DataListener listener : new ArrayList<>(store.mListeners)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDataChanged(events);
                    }
                });
            }
        }
        return itemResult(item);
    }

    public synchronized PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
        return itemResult(store(client).mItems.get(uri.toString()));
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, final Asset asset) {
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult() {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(asset.getData());
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    private static PendingResult<DataItemResult> itemResult(final DataItem item) {
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }
}
