// Stand-in for a Play services internal type (com.google.android.gms.internal.zzdwb, not served as
// a jar): gives the executor that result callbacks run through.
package com.google.android.gms.internal;

public final class zzdwb {
  private static final zzdwb INSTANCE = new zzdwb();
  private final zzdwe executor = new zzdwe();

  public static zzdwb zzbxv() {
    return INSTANCE;
  }

  public zzdwe zzbxu() {
    return executor;
  }
}
