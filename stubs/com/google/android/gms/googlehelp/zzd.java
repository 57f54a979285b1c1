// Stand-in for Play services' obfuscated com.google.android.gms.googlehelp.zzd (not served as a
// jar): the client that hands a help request to the Play services help screen. The stand-in has
// no help screen of its own: it opens the help content's address (ACTION_VIEW).
package com.google.android.gms.googlehelp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

final class zzd {
  private final Activity activity;

  private zzd(Activity activity) {
    this.activity = activity;
  }

  static zzd zzv(Activity activity) {
    return new zzd(activity);
  }

  void zzc(InProductHelp help) {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(help.getContentUrl())));
  }
}
