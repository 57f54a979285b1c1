// Stand-in for Play services' com.google.android.gms.common.api.ResultTransform (not served as a
// jar): turns a successful result into the next pending result.
package com.google.android.gms.common.api;

public abstract class ResultTransform<R extends Result, S extends Result> {
  public abstract PendingResult<S> onSuccess(R result);

  public Status onFailure(Status status) {
    return status;
  }
}
