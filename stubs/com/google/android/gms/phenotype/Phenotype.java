// Stand-in for Play services' Phenotype API (com.google.android.gms.phenotype.Phenotype, not served
// as a jar). The Phenotype server is not reachable: it serves the configuration snapshot that a run
// or test gives it with setConfigurationSnapshot, per package, and fails for a package without one.
package com.google.android.gms.phenotype;

import app.config.Configurations;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Phenotype {
  public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Phenotype.API");
  public static final PhenotypeApi PhenotypeApi = new SnapshotApi();

  private static final Map<String, Configurations> snapshots = new ConcurrentHashMap<>();

  private Phenotype() {}

  /** Makes {@code snapshot} the configuration that Phenotype serves to {@code packageName}. */
  public static void setConfigurationSnapshot(String packageName, Configurations snapshot) {
    if (snapshot == null) {
      snapshots.remove(packageName);
    } else {
      snapshots.put(packageName, snapshot);
    }
  }

  private static final class SnapshotApi implements PhenotypeApi {
    @Override
    public PendingResult<ConfigurationsResult> getConfigurationSnapshot(
        GoogleApiClient client, String packageName, String user) {
      SnapshotResult pending = new SnapshotResult(client);
      // The user argument is ignored and the snapshot is chosen by package alone, whereas Play
      // services also selects it by the user passed in.
      Configurations snapshot = snapshots.get(packageName);
      // A disconnected client gets a failed result at once here, while Play services queues a call
      // made through a client that is still connecting.
      if (!client.isConnected()) {
        pending.setResult(pending.createFailedResult(new Status(1, 17, null, null)));
      } else if (snapshot == null) {
        pending.setResult(pending.createFailedResult(
            new Status(1, 13, "No configuration snapshot for " + packageName, null)));
      } else {
        pending.setResult(new Snapshot(Status.RESULT_SUCCESS, snapshot));
      }
      return pending;
    }
  }

  private static final class SnapshotResult
      extends BasePendingResult<PhenotypeApi.ConfigurationsResult> {
    SnapshotResult(GoogleApiClient client) {
      super(client);
    }

    @Override
    protected PhenotypeApi.ConfigurationsResult createFailedResult(Status status) {
      return new Snapshot(status, null);
    }
  }

  private static final class Snapshot implements PhenotypeApi.ConfigurationsResult {
    private final Status status;
    private final Configurations configurations;

    Snapshot(Status status, Configurations configurations) {
      this.status = status;
      this.configurations = configurations;
    }

    @Override
    public Status getStatus() {
      return status;
    }

    @Override
    public Configurations getConfigurations() {
      return configurations;
    }
  }
}
