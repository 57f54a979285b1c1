// Stand-in for Play services' com.google.android.gms.gcm.OneoffTask (not served as a jar): a task run
// once within an execution window.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
  private final long windowStartSecs;
  private final long windowEndSecs;

  OneoffTask(Builder builder) {
    super(builder.serviceName, builder.tag, builder.extras);
    this.windowStartSecs = builder.windowStartSecs;
    this.windowEndSecs = builder.windowEndSecs;
  }

  public long getWindowStart() {
    return windowStartSecs;
  }

  public long getWindowEnd() {
    return windowEndSecs;
  }

  public static class Builder {
    private String serviceName;
    private String tag;
    private Bundle extras;
    private long windowStartSecs = -1;
    private long windowEndSecs = -1;

    public Builder setService(Class<? extends GcmTaskService> service) {
      this.serviceName = service.getName();
      return this;
    }

    public Builder setTag(String tag) {
      this.tag = tag;
      return this;
    }

    public Builder setExecutionWindow(long windowStartSecs, long windowEndSecs) {
      this.windowStartSecs = windowStartSecs;
      this.windowEndSecs = windowEndSecs;
      return this;
    }

    /**
     * This setter and the next three ignore their argument and return the builder unchanged, while
     * Play services' OneoffTask.Builder keeps each value on the built task.
     */
    public Builder setRequiredNetwork(int requiredNetworkState) {
      return this;
    }

    public Builder setRequiresCharging(boolean requiresCharging) {
      return this;
    }

    public Builder setUpdateCurrent(boolean updateCurrent) {
      return this;
    }

    public Builder setPersisted(boolean persisted) {
      return this;
    }

    public Builder setExtras(Bundle extras) {
      this.extras = extras;
      return this;
    }

    /** @throws IllegalArgumentException without a service, a tag or a valid window */
    public OneoffTask build() {
      if (serviceName == null || tag == null) {
        throw new IllegalArgumentException("A task needs a service and a tag");
      }
      if (windowStartSecs < 0 || windowEndSecs < windowStartSecs) {
        throw new IllegalArgumentException(
            "Bad execution window " + windowStartSecs + ".." + windowEndSecs);
      }
      return new OneoffTask(this);
    }
  }
}
