/*
 * Starts an AsyncTask on the shared AsyncTask.THREAD_POOL_EXECUTOR, so several tasks can run at
 * once, and passes the params through unchanged.
 */
package fr.braratec.pictureswatchface.utils;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks side by side on the shared thread pool instead of the default serial executor.
 */
public class AsyncTaskExecutor {

    @SafeVarargs
    public static <P, G, R> AsyncTask<P, G, R> executeConcurrently(AsyncTask<P, G, R> task, P... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
