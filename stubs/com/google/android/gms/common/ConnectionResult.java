// Stand-in for Play services' com.google.android.gms.common.ConnectionResult (not served as a jar):
// the outcome of connecting a GoogleApiClient.
package com.google.android.gms.common;

public final class ConnectionResult {
  public static final int SUCCESS = 0;
  public static final int SERVICE_MISSING = 1;

  private final int statusCode;

  public ConnectionResult(int statusCode) {
    this.statusCode = statusCode;
  }

  public boolean isSuccess() {
    return statusCode == SUCCESS;
  }

  @Override
  public String toString() {
    return "ConnectionResult{statusCode=" + statusCode + "}";
  }
}
