// Stand-in for a Play services internal type (com.google.android.gms.internal.zzdwg, not served as
// a jar): the Handler that BasePendingResult's callbacks are posted to.
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

public class zzdwg extends Handler {
  public zzdwg(Looper looper) {
    super(looper);
  }
}
