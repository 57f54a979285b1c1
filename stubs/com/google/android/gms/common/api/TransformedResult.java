// Stand-in for Play services' com.google.android.gms.common.api.TransformedResult (not served as a
// jar).
package com.google.android.gms.common.api;

public abstract class TransformedResult<R extends Result> {
  public abstract <S extends Result> TransformedResult<S> then(
      ResultTransform<? super R, ? extends S> transform);
}
