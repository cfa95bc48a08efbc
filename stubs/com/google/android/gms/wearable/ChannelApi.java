// Stand-in for the Wearable data layer's ChannelApi (Google Play services, not served here). A
// channel opened by one side is handed to the caller and announced to every added listener of the
// same application on the main looper.
package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ChannelApi {

    public interface ChannelListener {
        void onChannelOpened(Channel channel);

        void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode);

        void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode);

        void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode);
    }

    public interface OpenChannelResult extends Result {
        Channel getChannel();
    }

    private final Map<Context, List<ChannelListener>> mListeners = new WeakHashMap<>();

    ChannelApi() {
    }

    private synchronized List<ChannelListener> listeners(GoogleApiClient client) {
        List<ChannelListener> listeners = mListeners.get(client.getContext());
        if (listeners == null) {
            listeners = new ArrayList<>();
            mListeners.put(client.getContext(), listeners);
        }
        return listeners;
    }

    public synchronized PendingResult<Status> addListener(GoogleApiClient client, ChannelListener listener) {
        listeners(client).add(listener);
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized PendingResult<Status> removeListener(GoogleApiClient client, ChannelListener listener) {
        listeners(client).remove(listener);
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized PendingResult<OpenChannelResult> openChannel(GoogleApiClient client, String nodeId, String path) {
        final Channel channel = new Channel(nodeId, path);
        // Every listener of the opener's own application hears onChannelOpened here, while the
        // real layer tells only listeners on the node at the other end.
        for (final ChannelListener listener : new ArrayList<>(listeners(client))) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onChannelOpened(channel);
                }
            });
        }
        return new PendingResult<OpenChannelResult>(new OpenChannelResult() {
            @Override
            public Channel getChannel() {
                return channel;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }
}
