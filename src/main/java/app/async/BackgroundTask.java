/*
 * Carries one parameter for its owning AsyncRunner: compute runs on a worker thread, then on the
 * main thread the owner's task reference is cleared before onResult receives the value.
 */
package app.async;

import android.os.AsyncTask;

public class BackgroundTask<Param, Result> extends AsyncTask<Void, Void, Result> {
    public final Param param;
    public final AsyncRunner<Param, Result> owner;

    public BackgroundTask(AsyncRunner<Param, Result> owner, Param param) {
        this.owner = owner;
        this.param = param;
    }

    @Override
    public Result doInBackground(Void... voids) {
        return this.owner.compute(this.param);
    }

    @Override
    public void onPostExecute(Result result) {
        super.onPostExecute(result);
        owner.setTask(null);
        owner.onResult(result);
    }
}
