// Stand-in for Play services' com.google.android.gms.phenotype.PhenotypeApi (not served as a jar).
// The configurations are app.config.Configurations, the tree's copy of Phenotype's parcelable.
package com.google.android.gms.phenotype;

import app.config.Configurations;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface PhenotypeApi {
  interface ConfigurationsResult extends Result {
    Configurations getConfigurations();
  }

  PendingResult<ConfigurationsResult> getConfigurationSnapshot(
      GoogleApiClient client, String packageName, String user);
}
