// Stand-in for Play services' com.google.android.gms.common.api.Api (not served as a jar): names an
// API that a GoogleApiClient connects to.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
  private final String name;

  public Api(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public interface ApiOptions {
    interface NotRequiredOptions extends ApiOptions {}

    final class NoOptions implements NotRequiredOptions {
      private NoOptions() {}
    }
  }
}
