/*
 * Static accessors over the private "ota" shared preferences file that store recovery counters and
 * update progress. Each call fetches the preferences from the given context, and the setter writes
 * asynchronously through apply.
 */
package ota.prefs;

import android.content.Context;

public class OtaPrefs {

    /**
     * The recovery counters read 0 when they have never been written.
     */
    public static int getSeRecoveryCounter(Context context) {
        return context.getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("se_recovery_counter", 0);
    }

    public static int getEsimGcRecoveryCounter(Context context) {
        return context.getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("esim_gc_recovery_counter", 0);

    }

    /**
     * A missing key reads as -1, so -1 means no progress has been recorded.
     */
    public static int getOsUpdateProgress(Context context) {
        return context.getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("os_update_progress", -1);
    }

    public static void setOsUpdateProgress(Context context, int progress) {
        context.getSharedPreferences("ota", Context.MODE_PRIVATE).edit().putInt("os_update_progress", progress).apply();
    }

    public static int getAppletUpdateProgress(Context context) {
        return context.getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("applet_update_progress", -1);
    }
}
