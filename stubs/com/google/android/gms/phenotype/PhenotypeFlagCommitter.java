// Stand-in for Play services' com.google.android.gms.phenotype.PhenotypeFlagCommitter (not served as
// a jar): fetches the configuration snapshot of a package from Phenotype and hands it to
// handleConfigurations; writeToSharedPrefs stores its flags where ExperimentFlag reads them.
package com.google.android.gms.phenotype;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import app.config.Configuration;
import app.config.Configurations;
import app.config.Flag;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.TimeUnit;

public abstract class PhenotypeFlagCommitter {
  private static final long TIMEOUT_MILLIS = 2000;

  protected final GoogleApiClient client;
  protected final String packageName;

  public PhenotypeFlagCommitter(GoogleApiClient client, String packageName) {
    this.client = client;
    this.packageName = packageName;
  }

  protected abstract void handleConfigurations(Configurations configurations);

  /** Commits the snapshot for {@code user}; false when Phenotype could not give one. */
  public boolean commitForUser(String user) {
    PhenotypeApi.ConfigurationsResult result = Phenotype.PhenotypeApi
        .getConfigurationSnapshot(client, packageName, user)
        .await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    if (!result.getStatus().isSuccess()) {
      Log.w("PhenotypeFlagCommitter", "Getting the snapshot failed: " + result.getStatus());
      return false;
    }
    handleConfigurations(result.getConfigurations());
    return true;
  }

  /** Removes each configuration's deleted names, then stores its flags by type. */
  public static void writeToSharedPrefs(SharedPreferences prefs, Configuration... configurations) {
    SharedPreferences.Editor editor = prefs.edit();
    for (Configuration configuration : configurations) {
      if (configuration.names != null) {
        for (String name : configuration.names) {
          editor.remove(name);
        }
      }
      for (Flag flag : configuration.flags) {
        switch (flag.type) {
          case 1:
            editor.putLong(flag.name, flag.longValue);
            break;
          case 2:
            editor.putBoolean(flag.name, flag.boolValue);
            break;
          case 3:
            editor.putString(flag.name, Double.toString(flag.doubleValue));
            break;
          case 4:
            editor.putString(flag.name, flag.stringValue);
            break;
          case 5:
            editor.putString(flag.name, Base64.encodeToString(flag.bytesValue, Base64.NO_WRAP));
            break;
          default:
            Log.w("PhenotypeFlagCommitter", "Flag of unknown type: " + flag);
        }
      }
    }
    editor.commit();
  }
}
