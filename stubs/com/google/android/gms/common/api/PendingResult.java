// Stand-in for Play services' com.google.android.gms.common.api.PendingResult (not served as a
// jar): the abstract type that internal.BasePendingResult (in the tree) implements.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {
  public interface StatusListener {
    void onComplete(Status status);
  }

  public abstract R await();

  public abstract R await(long time, TimeUnit unit);

  public abstract void cancel();

  public abstract boolean isCanceled();

  public abstract void setResultCallback(ResultCallback<? super R> callback);

  public abstract void setResultCallback(
      ResultCallback<? super R> callback, long time, TimeUnit unit);

  public void addStatusListener(StatusListener listener) {
    throw new UnsupportedOperationException();
  }

  public Integer zzbfe() {
    throw new UnsupportedOperationException();
  }
}
