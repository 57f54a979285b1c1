// Stand-in for Play services' com.google.android.gms.usagereporting.UsageReporting (not served as
// a jar): hands out the client that reads the user's usage-reporting choice.
package com.google.android.gms.usagereporting;

import android.content.Context;

public final class UsageReporting {
  private UsageReporting() {}

  public static UsageReportingClient getClient(Context context) {
    return new UsageReportingClient(context);
  }
}
