// Stand-in for Play services' GCM network manager task (com.google.android.gms.gcm.Task, not served
// as a jar): the service, tag and extras of a task to run.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
  public static final int NETWORK_STATE_CONNECTED = 0;
  public static final int NETWORK_STATE_UNMETERED = 1;
  public static final int NETWORK_STATE_ANY = 2;

  private final String serviceName;
  private final String tag;
  private final Bundle extras;

  Task(String serviceName, String tag, Bundle extras) {
    this.serviceName = serviceName;
    this.tag = tag;
    this.extras = extras;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getTag() {
    return tag;
  }

  public Bundle getExtras() {
    return extras;
  }
}
