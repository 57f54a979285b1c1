/*
 * Reads per-application timer values from a private shared-preferences file, reached through one
 * lazily created shared instance.
 */
package app.nfc;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {

    public static SettingsStore instance;

    public SettingsStore(Context context) {
        prefs = context.getSharedPreferences(PREFERENCES_TIMER, Context.MODE_PRIVATE);
    }

    /**
     * The context from the first call builds the instance, and contexts passed on later calls are
     * ignored. The method is synchronized so that two threads cannot each create one.
     */
    public static synchronized SettingsStore getInstance(Context context) {
        if (SettingsStore.instance == null)
            SettingsStore.instance = new SettingsStore(context);
        return SettingsStore.instance;
    }

    public long getTimerValue(String application) {
        // Returns -1 when no timer is stored under this application key.
        return prefs.getLong(application, -1);
    }

    public SharedPreferences prefs;

    private static final String PREFERENCES_TIMER = "TimerPreferences";
}
