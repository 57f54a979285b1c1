// Stand-in for Play services' com.google.android.gms.usagereporting.UsageReportingClient (not
// served as a jar). The user's "usage and diagnostics" choice, which Play services keeps, is read
// here from the system property "debug.usagereporting.opted_in" ("true" or "1" = opted in, unset =
// not opted in), so a run or a test sets it.
package com.google.android.gms.usagereporting;

import android.content.Context;
import android.os.SystemProperties;

import com.google.android.gms.tasks.Task;

public class UsageReportingClient {
  static final String OPT_IN_PROPERTY = "debug.usagereporting.opted_in";

  UsageReportingClient(Context context) {}

  public Task<OptInOptionsResponse> getOptInOptions() {
    Task<OptInOptionsResponse> task = new Task<>();
    try {
      task.setResult(
          new OptInOptionsResponse(SystemProperties.getBoolean(OPT_IN_PROPERTY, false)));
    } catch (RuntimeException e) {
      task.setException(e);
    }
    return task;
  }
}
