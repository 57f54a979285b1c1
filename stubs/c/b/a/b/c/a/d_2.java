// Stand-in for Play services' CommonStatusCodes (under its obfuscated name c.b.a.b.c.a.d_2, not
// served as a jar): the name of a status code.
package c.b.a.b.c.a;

public final class d_2 {
  private d_2() {}

  public static String a(int statusCode) {
    switch (statusCode) {
      case -1: return "SUCCESS_CACHE";
      case 0: return "SUCCESS";
      case 2: return "SERVICE_VERSION_UPDATE_REQUIRED";
      case 3: return "SERVICE_DISABLED";
      case 4: return "SIGN_IN_REQUIRED";
      case 5: return "INVALID_ACCOUNT";
      case 6: return "RESOLUTION_REQUIRED";
      case 7: return "NETWORK_ERROR";
      case 8: return "INTERNAL_ERROR";
      case 10: return "DEVELOPER_ERROR";
      case 13: return "ERROR";
      case 14: return "INTERRUPTED";
      case 15: return "TIMEOUT";
      case 16: return "CANCELED";
      case 17: return "API_NOT_CONNECTED";
      case 18: return "DEAD_CLIENT";
      default: return "unknown status code: " + statusCode;
    }
  }
}
