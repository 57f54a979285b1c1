// Stand-in for a Play services internal type (com.google.android.gms.common.api.internal.zzt, not
// served as a jar): the per-thread flag that BasePendingResult.zzbfo reads; false unless set.
package com.google.android.gms.common.api.internal;

final class zzt extends ThreadLocal<Boolean> {
  @Override
  protected Boolean initialValue() {
    return Boolean.FALSE;
  }
}
