// Stand-in for Play services' com.google.android.gms.common.GooglePlayServicesUtil (not served as
// a jar). The stand-ins in stubs/ are this app's Play services, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
  private GooglePlayServicesUtil() {}

  public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
    return ConnectionResult.SUCCESS;
  }

  /** Shows the error code in a plain dialog. */
  public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
    new AlertDialog.Builder(activity)
        .setMessage("Google Play services error " + errorCode)
        .setPositiveButton(android.R.string.ok, null)
        .show();
    return true;
  }
}
