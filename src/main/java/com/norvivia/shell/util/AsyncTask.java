package com.norvivia.shell.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The app's own background task: execute runs doInBackground on a new thread, then onPostExecute
 * with its result on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        new Thread(() -> {
            Result result = doInBackground(params);
            new Handler(Looper.getMainLooper()).post(() -> onPostExecute(result));
        }).start();
    }
}
