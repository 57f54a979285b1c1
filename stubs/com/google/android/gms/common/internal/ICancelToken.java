// Stand-in for Play services' com.google.android.gms.common.internal.ICancelToken (not served as a
// jar): cancels a call in progress.
package com.google.android.gms.common.internal;

import android.os.RemoteException;

public interface ICancelToken {
  void cancel() throws RemoteException;
}
