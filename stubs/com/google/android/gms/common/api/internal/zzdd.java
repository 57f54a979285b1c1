// Stand-in for a Play services internal type (com.google.android.gms.common.api.internal.zzdd, not
// served as a jar): the result of BasePendingResult.then. When the result arrives it runs the
// transform and hands the next pending result's outcome on to the next step.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.ResultTransform;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.TransformedResult;

import java.lang.ref.WeakReference;

final class zzdd<R extends Result> extends TransformedResult<R> implements ResultCallback<R> {
  private final WeakReference<GoogleApiClient> client;
  private ResultTransform<? super R, ? extends Result> transform;
  private zzdd<Result> next;

  zzdd(WeakReference<GoogleApiClient> client) {
    this.client = client;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <S extends Result> TransformedResult<S> then(
      ResultTransform<? super R, ? extends S> transform) {
    this.transform = transform;
    this.next = new zzdd<>(client);
    return (TransformedResult<S>) next;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onResult(R result) {
    if (transform == null) {
      return;
    }
    Status status = result.getStatus();
    if (status.isSuccess()) {
      ((PendingResult<Result>) transform.onSuccess(result)).setResultCallback(next);
    } else {
      Status failure = transform.onFailure(status);
      next.onResult(() -> failure);
    }
  }
}
