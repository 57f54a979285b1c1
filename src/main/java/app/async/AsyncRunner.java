/*
 * Runs compute off the main thread through BackgroundTask and delivers its value to onResult; each
 * execute cancels any earlier run, and onDestroy cancels the current one.
 */
package app.async;

import android.os.AsyncTask;

import com.google.euiccpixel.sidecar.SidecarFragment;

public abstract class AsyncRunner<Param, Result> extends SidecarFragment {
    public AsyncTask<Void, Void, Result> task;

    public abstract Result compute(Param param);

    public abstract void onResult(Result result);

    void setTask(AsyncTask<Void, Void, Result> task) {
        this.task = task;
    }

    public void execute(Param param) {
        this.setState(1, 0);
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a replaced run never
        // reaches onResult.
        if (this.task != null) {
            this.task.cancel(true);
        }
        this.setTask(new BackgroundTask<>(this, param)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    @Override
    public void onDestroy() {
        if (this.task != null) {
            this.task.cancel(true);
        }
        super.onDestroy();
    }
}
