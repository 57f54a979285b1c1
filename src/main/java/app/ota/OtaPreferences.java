/*
 * Reads and writes OTA bookkeeping values in the private "ota" shared-preferences file; update
 * progress reads as Integer.MIN_VALUE until first stored, so an unset value can be told apart from
 * 0, while both recovery counters default to 0.
 */
package app.ota;

import android.content.Context;

public class OtaPreferences {

    public static int getOsUpdateProgress(Context context) {
        return context.getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("os_update_progress", Integer.MIN_VALUE);
    }

    public static void setOsUpdateProgress(Context context, int progress) {
        // apply writes to disk asynchronously, but the next read in this process already sees the
        // new value.
        context.getSharedPreferences("ota", Context.MODE_PRIVATE).edit().putInt("os_update_progress", progress).apply();
    }

    public static int getSeRecoveryCounter(Context context) {
        return context.getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("se_recovery_counter", 0);
    }

    public static int getEsimGcRecoveryCounter(Context context) {
        return context.getSharedPreferences("ota", Context.MODE_PRIVATE).getInt("esim_gc_recovery_counter", 0);
    }
}
