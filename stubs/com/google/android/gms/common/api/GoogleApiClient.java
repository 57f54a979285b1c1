// Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient (not served as a
// jar). The Play services stand-ins live in this process, so connecting to the added APIs always
// succeeds once at least one API is added.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
  private final Context context;
  private final List<Api<?>> apis;
  private volatile boolean connected;

  GoogleApiClient(Context context, List<Api<?>> apis) {
    this.context = context;
    this.apis = apis;
  }

  public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
    connected = !apis.isEmpty();
    return new ConnectionResult(
        connected ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING);
  }

  public boolean isConnected() {
    return connected;
  }

  public void disconnect() {
    connected = false;
  }

  public Looper getLooper() {
    return context.getMainLooper();
  }

  public Context getContext() {
    return context;
  }

  public static final class Builder {
    private final Context context;
    private final List<Api<?>> apis = new ArrayList<>();

    public Builder(Context context) {
      this.context = context;
    }

    public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
      apis.add(api);
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(context, apis);
    }
  }
}
