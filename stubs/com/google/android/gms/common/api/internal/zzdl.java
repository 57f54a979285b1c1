// Stand-in for a Play services internal type (com.google.android.gms.common.api.internal.zzdl, not
// served as a jar): told when a BasePendingResult's result is consumed.
package com.google.android.gms.common.api.internal;

public interface zzdl {
  void zzc(BasePendingResult<?> result);
}
