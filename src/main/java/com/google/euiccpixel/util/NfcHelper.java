/*
 * Reads and changes the device's NFC state. getNfcAlwaysOn and setNfcAlwaysOn reach the adapter's
 * isControllerAlwaysOn and setControllerAlwaysOn through reflection, so a failed lookup or call is
 * logged and yields false instead of throwing. setNfcState enables or disables the adapter and
 * blocks until an NfcStateReceiver sees the target state or the power-off NFC timeout runs out.
 * Both setters can therefore block the calling thread for up to that timeout.
 */
package com.google.euiccpixel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;

import app.nfc.NfcStateReceiver;
import app.text.StringHelper;

import com.google.euiccpixel.OtaApplication;

import euicc.metrics.EuiccPixelLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NfcHelper {
    // Queries isControllerAlwaysOn on the NFC adapter through reflection.
    public static boolean getNfcAlwaysOn(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // With no adapter, as on a device without NFC, this returns false, the same value as
        // always-on being off.
        if (nfcAdapter == null) {
            EuiccPixelLogger.getInstance().error("Getting nfcAlwaysOn setting failed. Unable to get NFC state.");
            return false;
        }

        boolean isNfcAlwaysOn = false;
        EuiccPixelLogger.getInstance().info("Attempting to call isControllerAlwaysOn()");
        try {
            // getMethod finds only public methods. If the adapter class lacks this one, the
            // NoSuchMethodException is caught below and the method returns false.
            Method method = nfcAdapter.getClass().getMethod("isControllerAlwaysOn");
            isNfcAlwaysOn = (boolean) method.invoke(nfcAdapter);
            EuiccPixelLogger.getInstance().info("isControllerAlwaysOn = " + isNfcAlwaysOn);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException |
                UnsupportedOperationException e) {
            // Logs the exception's type and message, and the method still returns the initial
            // false.
            EuiccPixelLogger.getInstance().error(StringHelper.newBuilder("isControllerAlwaysOn could not be invoked! ")
                    .append(e.getClass().getSimpleName()).append(":").append(e.getMessage()).toString());
        }
        return isNfcAlwaysOn;
    }

    /**
     * Returns true when the adapter already had the requested state or reached it. Returns false
     * when there is no adapter, or on a security refusal, a timeout or an interrupt.
     */
    public static boolean setNfcState(final Context context, final boolean enable) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null) {
            EuiccPixelLogger.getInstance()
                    .error("Setting NFC adapter state to " + enable + " failed. Unable to get NFC state.");
            return false;
        }
        // Returns before any receiver is registered, so no broadcast is awaited.
        if (adapter.isEnabled() == enable) {
            EuiccPixelLogger.getInstance().info("NFC is already in the desired state: " + enable);
            return true;
        }
        EuiccPixelLogger.getInstance()
                .info("NFC is %s. Try to set NFC to %s.", adapter.isEnabled(), enable);

        // Register a receiver for NFC state changes.
        CountDownLatch nfcLatch = new CountDownLatch(1);
        // The receiver is registered before enable or disable is called, so a quick state
        // broadcast is not missed. On a matching state it counts the latch down and unregisters
        // itself.
        BroadcastReceiver nfcStateReceiver = new NfcStateReceiver(enable, nfcLatch);
        context.registerReceiver(nfcStateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));

        // Try to enable or disable NFC.
        try {
            if (enable) {
                adapter.enable();
            } else {
                adapter.disable();
            }
        } catch (SecurityException e) {
            EuiccPixelLogger.getInstance().error(e, "Failed to set NFC due to security exception.");
            // Each failure path unregisters the receiver here, because the receiver never saw the
            // target state and so never removed itself.
            context.unregisterReceiver(nfcStateReceiver);
            return false;
        }

        // Wait for the state change, at most the configured timeout.
        try {
            // The timeout comes from the power-off NFC flag and is in milliseconds.
            if (!nfcLatch.await(OtaApplication.get().getOtaFlags().getPowerOffNfcMillis(), TimeUnit.MILLISECONDS)) {
                // await returned false because the deadline passed with no matching broadcast, and
                // the still-registered receiver is removed here.
                EuiccPixelLogger.getInstance().error("Timed out setting NFC to " + enable);
                context.unregisterReceiver(nfcStateReceiver);
                return false;
            }
        } catch (InterruptedException e) {
            EuiccPixelLogger.getInstance().error(e, "Failed to set NFC to " + enable);
            context.unregisterReceiver(nfcStateReceiver);
            return false;
        }
        // This is reached only after the receiver counted the latch down, and by then it has
        // already unregistered itself.
        EuiccPixelLogger.getInstance().info("Successfully set NFC to " + enable);
        return true;
    }

    /**
     * Returns the boolean from setControllerAlwaysOn, or false when there is no adapter or the
     * call cannot be made. Once an adapter is found, the method pauses for the power-off NFC
     * timeout before returning, whether or not the call worked.
     */
    public static boolean setNfcAlwaysOn(Context context, boolean settingValue) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter == null) {
            EuiccPixelLogger.getInstance()
                    .error("Settings nfcAlwaysOn to %s failed. Unable to get NFC state.", settingValue);
            return false;
        }

        boolean result = false;
        EuiccPixelLogger.getInstance().info("Attempting to call setControllerAlwaysOn() w/ value: " + settingValue);
        try {
            Method method = nfcAdapter.getClass().getMethod("setControllerAlwaysOn", boolean.class);
            result = (boolean) method.invoke(nfcAdapter, settingValue);
            if (result) {
                EuiccPixelLogger.getInstance().info("Setting nfcAlwaysOn to " + settingValue + " succeeded!");
            } else {
                EuiccPixelLogger.getInstance().error("Setting nfcAlwaysOn to " + settingValue + " failed!");
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException |
                UnsupportedOperationException e) {
            EuiccPixelLogger.getInstance().error(StringHelper.newBuilder("setControllerAlwaysOn could not be invoked! ")
                    .append(e.getClass().getSimpleName()).append(":").append(e.getMessage()).toString());
        }
        // Nothing counts this latch down, so this waits the full configured timeout.
        CountDownLatch nfcLatch = new CountDownLatch(1);
        try {
            // The value returned by await is ignored: the wait only delays the return, and an
            // interrupt ends it early without changing the result.
            nfcLatch.await(OtaApplication.get().getOtaFlags().getPowerOffNfcMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            EuiccPixelLogger.getInstance()
                    .error(StringHelper.newBuilder("Failed to wait specified time for nfcAlwaysOn to complete. Continue anyway. ")
                            .append(e.getMessage()).toString());
        }
        return result;
    }
}
