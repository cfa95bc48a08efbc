// Stand-in for Google Play services' PendingResult, which is not served here. The in-process data
// layer computes each result at once; setResultCallback still delivers it later on the main
// looper, as the real one does, and await() hands it over on the calling thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    /**
     * Returns at once on any thread here, the main one included, where the real await() throws.
     */
    public R await() {
        return mResult;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}
