// Stand-in for Play services' obfuscated com.google.android.gms.googlehelp.internal.common.zzao
// (not served as a jar): the lowest Play services version that the help launcher asks for.
package com.google.android.gms.googlehelp.internal.common;

public final class zzao {
  private zzao() {}

  /** Any version will do: the stand-in Play services take every request. */
  public static int zzbvc() {
    return 0;
  }
}
