// Stand-in for a Play services internal type (com.google.android.gms.internal.zzdwe, not served as
// a jar): runs a callback on the calling thread.
package com.google.android.gms.internal;

public final class zzdwe {
  public void zzn(Runnable runnable) {
    runnable.run();
  }
}
