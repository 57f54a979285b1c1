/*
 * Runs one background computation per run() call on the shared AsyncTask thread pool: the
 * parameter goes to the subclass's doInBackground, and the result comes back through its
 * onPostExecute. Starting a new run, or destroying the fragment, cancels any task still tracked,
 * so only the latest task is kept.
 */
package com.google.euiccpixel.sidecar;

import android.os.AsyncTask;

/**
 * Convenience sidecar for any single AsyncTask.
 */
public abstract class AsyncTaskSidecar<Param, Result> extends SidecarFragment {
    private AsyncTask<Void,Void,Result> mAsyncTask;

    @Override
    public void onDestroy() {
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    public void run(final Param param) {
        setState(1, 0);
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        mAsyncTask = new AsyncTask<Void, Void, Result>() {
            @Override
            protected Result doInBackground(Void... unusedParams) {
                return AsyncTaskSidecar.this.doInBackground(param);
            }

            @Override
            protected void onPostExecute(Result result) {
                super.onPostExecute(result);
                // The reference is cleared before the subclass callback, so a run() started from
                // inside onPostExecute keeps its new task instead of having it overwritten with
                // null.
                mAsyncTask = null;
                AsyncTaskSidecar.this.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected abstract Result doInBackground(Param param);
    protected abstract void onPostExecute(Result param);
}
