// Stand-in for a Play services internal type (com.google.android.gms.internal.zzdwb, not served as
// a jar): gives the executor that result callbacks run through, one that runs each callback on the
// calling thread.
package com.google.android.gms.internal;

import java.util.concurrent.Executor;

public final class zzdwb {
  private static final zzdwb INSTANCE = new zzdwb();
  private final Executor executor = Runnable::run;

  public static zzdwb zzbxv() {
    return INSTANCE;
  }

  public Executor zzbxu() {
    return executor;
  }
}
