// Stand-in for Play services' com.google.android.gms.common.api.ResultStore (not served as a jar):
// keeps pending results by id.
package com.google.android.gms.common.api;

import android.util.SparseArray;

import com.google.android.gms.common.api.internal.BasePendingResult;

public class ResultStore {
  private final SparseArray<BasePendingResult<?>> results = new SparseArray<>();

  public void zza(int resultId, BasePendingResult<?> result) {
    result.zzht(resultId);
    results.put(resultId, result);
  }
}
