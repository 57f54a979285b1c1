/*
 * Static helpers read and write one private SharedPreferences file named "ota", which holds an
 * update-progress value, two counters and a status string. Every write goes through apply(), so
 * the in-memory value changes at once and the disk write happens asynchronously. Each getter
 * supplies its own default when the key was never stored. The reset methods store the same values
 * the getters fall back to, so a reset counter reads the same as one that was never set.
 */
package com.google.euiccpixel.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class OtaPrefs {
    private static SharedPreferences open(Context context) {
        return context.getSharedPreferences("ota", Context.MODE_PRIVATE);
    }

    public static void setOtaUpdateProgress(Context context, int progress) {
        open(context).edit().putInt("os_update_progress", progress).apply();
    }

    public static int getOtaUpdateProgress(Context context) {
        // Integer.MIN_VALUE is the "never stored" result, so callers can tell a missing value
        // apart from any progress actually saved, including 0.
        return open(context)
                .getInt("os_update_progress", Integer.MIN_VALUE);
    }

    public static void setEuiccRecoveryCounter(Context context, int counter) {
        open(context).edit().putInt("euicc_recovery_counter", counter).apply();
    }

    public static void resetEuiccRecoveryCounter(Context context) {
        open(context).edit().putInt("euicc_recovery_counter", 0).apply();
    }

    public static int getEuiccRecoveryCounter(Context context) {
        return open(context).getInt("euicc_recovery_counter", 0);
    }

    public static void setOtaCounter(Context context, int counter) {
        open(context).edit().putInt("ota_counter", counter).apply();
    }

    public static void resetOtaCounter(Context context) {
        open(context).edit().putInt("ota_counter", 0).apply();
    }

    public static int getOtaCounter(Context context) {
        return open(context).getInt("ota_counter", 0);
    }

    public static void setPsimSupportStatus(Context context, String status) {
        open(context).edit().putString("psim_support_status", status).apply();
    }

    public static String getPsimSupportStatus(Context context) {
        return open(context).getString("psim_support_status", "");
    }

    public static void resetPsimSupportStatus(Context context) {
        open(context).edit().putString("psim_support_status", "").apply();
    }
}
