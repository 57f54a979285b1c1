// Stand-in for the phenotype flag library's ClientExperimentManager (com.google.android.flib, not
// served by any registry). It keeps the flag values of this process in one SharedPreferences file:
// overrides (applyOverride) and committed configurations (PhenotypeFlagCommitter.writeToSharedPrefs)
// both write there, the later write wins, and ExperimentFlag reads it.
package com.google.android.flib.phenotype;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.flib.log.Blog;
import com.google.android.flib.phenotype.services.PhenotypeExperimentCommitService;

public class ClientExperimentManager {
  private static final String SERVER_TOKEN_KEY = "__phenotype_server_token";

  private static volatile ClientExperimentManager instance;

  private final Context context;
  private final AccountGetter accountGetter;
  private final SharedPreferences basePrefs;
  private final SecondaryProcessInfo[] secondaryProcesses;

  /** Gives the account whose experiments are committed, or null for none. */
  public interface AccountGetter {
    Account getAccount();
  }

  /** A service of this app, in another process, that commits the flags there (IFlagCommitter). */
  public static class SecondaryProcessInfo {
    public final Class<?> committerClazz;

    SecondaryProcessInfo(Class<?> committerClazz) {
      this.committerClazz = committerClazz;
    }
  }

  private ClientExperimentManager(Context context, AccountGetter accountGetter, String prefix,
      SecondaryProcessInfo[] secondaryProcesses) {
    this.context = context.getApplicationContext();
    this.accountGetter = accountGetter;
    this.basePrefs = this.context.getSharedPreferences(prefix + "flags", Context.MODE_PRIVATE);
    this.secondaryProcesses = secondaryProcesses;
  }

  /**
   * Sets up the flags of this process. {@code prefix} names the preferences file;
   * {@code secondaryProcessCommitters} are the class names of the committer services of the
   * app's other processes. It schedules a commit of Phenotype's configuration for this package.
   */
  public static void initForPhenotype(Context context, AccountGetter accountGetter, String prefix,
      String[] secondaryProcessCommitters) {
    SecondaryProcessInfo[] processes = new SecondaryProcessInfo[secondaryProcessCommitters.length];
    for (int i = 0; i < processes.length; i++) {
      try {
        processes[i] = new SecondaryProcessInfo(Class.forName(secondaryProcessCommitters[i]));
      } catch (ClassNotFoundException e) {
        throw new IllegalArgumentException("No committer class " + secondaryProcessCommitters[i], e);
      }
    }
    instance = new ClientExperimentManager(context, accountGetter, prefix, processes);
    // Phenotype's configuration for this package is committed by the task this schedules.
    PhenotypeExperimentCommitService.start(context, context.getPackageName());
  }

  /** The manager, or null before initForPhenotype. */
  public static ClientExperimentManager get() {
    return instance;
  }

  public Account getAccount() {
    return accountGetter.getAccount();
  }

  public SharedPreferences getBaseSharedPreferences() {
    return basePrefs;
  }

  public SecondaryProcessInfo[] getSecondaryProcesses() {
    return secondaryProcesses;
  }

  public void setServerToken(String serverToken) {
    basePrefs.edit().putString(SERVER_TOKEN_KEY, serverToken).commit();
  }

  /** Each extra of the intent overrides the flag of that name with its value. */
  public void applyOverride(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras == null) {
      return;
    }
    SharedPreferences.Editor editor = basePrefs.edit();
    for (String key : extras.keySet()) {
      Object value = extras.get(key);
      if (value instanceof Boolean) {
        editor.putBoolean(key, (Boolean) value);
      } else if (value instanceof Integer) {
        editor.putInt(key, (Integer) value);
      } else if (value instanceof Long) {
        editor.putLong(key, (Long) value);
      } else if (value != null) {
        editor.putString(key, value.toString());
      }
      Blog.i("ClientExperimentManager", "Override %s = %s", key, value);
    }
    editor.commit();
  }

  public void sendExperimentsChangedBroadcast() {
    context.sendBroadcast(new Intent(context.getPackageName() + ".EXPERIMENTS_CHANGED")
        .setPackage(context.getPackageName()));
  }

  /** The stored value of {@code key} in the type of {@code defaultValue}, else the default. */
  @SuppressWarnings("unchecked")
  <T> T read(String key, T defaultValue) {
    Object stored = basePrefs.getAll().get(key);
    if (stored == null || defaultValue == null) {
      return stored == null ? defaultValue : (T) stored;
    }
    String text = stored.toString();
    try {
      if (defaultValue instanceof Boolean) {
        return (T) Boolean.valueOf(stored instanceof Boolean ? (Boolean) stored
            : Boolean.parseBoolean(text));
      } else if (defaultValue instanceof Integer) {
        return (T) Integer.valueOf(stored instanceof Number ? ((Number) stored).intValue()
            : Integer.parseInt(text.trim()));
      } else if (defaultValue instanceof Long) {
        return (T) Long.valueOf(stored instanceof Number ? ((Number) stored).longValue()
            : Long.parseLong(text.trim()));
      }
      return (T) text;
    } catch (NumberFormatException e) {
      Blog.e("ClientExperimentManager", "Bad value for %s: %s", key, text);
      return defaultValue;
    }
  }
}
