// Stand-in for Play services' com.google.android.gms.usagereporting.OptInOptionsResponse (not
// served as a jar): the user's usage-reporting choice.
package com.google.android.gms.usagereporting;

public class OptInOptionsResponse {
  private final boolean optedIn;

  public OptInOptionsResponse(boolean optedIn) {
    this.optedIn = optedIn;
  }

  public boolean isOptedInForUsageReporting() {
    return optedIn;
  }
}
