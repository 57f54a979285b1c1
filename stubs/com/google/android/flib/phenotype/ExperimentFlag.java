// Stand-in for the phenotype flag library's ExperimentFlag (com.google.android.flib, not served by
// any registry): a named flag that reads its override or committed value from the app's shared
// preferences that ClientExperimentManager keeps, else its default.
package com.google.android.flib.phenotype;

public class ExperimentFlag<T> {
  private final String key;
  private final T defaultValue;

  protected ExperimentFlag(String key, T defaultValue) {
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public static ExperimentFlag<String> value(String key, String defaultValue) {
    return new ExperimentFlag<>(key, defaultValue);
  }

  public static ExperimentFlag<Boolean> value(String key, boolean defaultValue) {
    return new ExperimentFlag<>(key, defaultValue);
  }

  public static ExperimentFlag<Integer> value(String key, int defaultValue) {
    return new ExperimentFlag<>(key, defaultValue);
  }

  public static ExperimentFlag<Long> value(String key, long defaultValue) {
    return new ExperimentFlag<>(key, defaultValue);
  }

  /** @throws IllegalStateException before ClientExperimentManager.initForPhenotype has run */
  public T get() {
    ClientExperimentManager manager = ClientExperimentManager.get();
    if (manager == null) {
      throw new IllegalStateException(
          "Flag " + key + " read before ClientExperimentManager.initForPhenotype");
    }
    return manager.read(key, defaultValue);
  }
}
