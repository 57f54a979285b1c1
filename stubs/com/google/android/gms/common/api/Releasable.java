// Stand-in for Play services' com.google.android.gms.common.api.Releasable (not served as a jar).
package com.google.android.gms.common.api;

public interface Releasable {
  void release();
}
