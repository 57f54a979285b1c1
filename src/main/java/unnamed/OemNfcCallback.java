/*
 * Implements the platform's NfcOemExtension.Callback for NFC OEM extension events. It keeps no
 * state: the notification handlers for boot, enable and disable, state and secure-element updates,
 * tag, reader, RF field, card emulation, HCE dialogs, log events and routing-table-full return at
 * once without acting on their arguments. The handlers that receive a Consumer for a routing, NDEF
 * read, tag dispatch, enable, disable or discovery request all end in a throw statement.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcOemExtension;
import android.nfc.OemLogItems;
import android.nfc.Tag;
import android.nfc.cardemulation.ApduServiceInfo;

import java.util.List;
import java.util.function.Consumer;

public final class OemNfcCallback implements NfcOemExtension.Callback {
    public static final int DEFAULT_FLAG;

    static {
        DEFAULT_FLAG = 0;
    }

    /**
     * The status codes passed to the boot, enable and disable notifications are neither inspected
     * nor stored.
     */
    @Override
    public final void onBootStarted() {
    }

    @Override
    public final void onBootFinished(int status) {
    }

    @Override
    public final void onEnableStarted() {
    }

    @Override
    public final void onEnableFinished(int status) {
    }

    @Override
    public final void onDisableStarted() {
    }

    @Override
    public final void onDisableFinished(int status) {
    }

    @Override
    public final void onStateUpdated(int state) {
    }

    @Override
    public final void onEeUpdated() {
    }

    @Override
    public final void onApplyRouting(Consumer<Boolean> consumer) {
        throw null;
    }

    @Override
    public final void onNdefRead(Consumer<Boolean> consumer) {
        throw null;
    }

    @Override
    public final void onTagConnected(boolean connected) {
    }

    @Override
    public final void onCardEmulationActivated(boolean isActivated) {
    }

    @Override
    public final void onRfFieldDetected(boolean isDetected) {
    }

    @Override
    public final void onEeListenActivated(boolean isActivated) {
    }

    /**
     * Returns without handing any value to the consumer it receives, as do the app search intent
     * and OEM package handlers below.
     */
    @Override
    public final void onNdefMessage(Tag tag, NdefMessage ndefMessage, Consumer<Boolean> consumer) {
    }

    @Override
    public final void onLaunchHceTapAgainDialog(ApduServiceInfo apduServiceInfo, String category) {
    }

    @Override
    public final void onLaunchHceAppChooserActivity(String selectedAid, List<ApduServiceInfo> list, ComponentName componentName, String category) {
    }

    @Override
    public final void onTagDispatch(Consumer<Boolean> consumer) {
        throw null;
    }

    @Override
    public final void onReaderOptionChanged(boolean enabled) {
    }

    @Override
    public final void onGetOemAppSearchIntent(List<String> list, Consumer<Intent> consumer) {
    }

    @Override
    public final void onLogEventNotified(OemLogItems oemLogItems) {
    }

    @Override
    public final void onHceEventReceived(int action) {
    }

    @Override
    public final void onExtractOemPackages(final NdefMessage ndefMessage, final Consumer<List<String>> consumer) {
    }

    @Override
    public final void onRoutingChanged(final Consumer<Boolean> consumer) {
        throw null;
    }

    @Override
    public final void onRoutingTableFull() {
    }

    @Override
    public final void onDisableRequested(final Consumer<Boolean> consumer) {
        throw null;
    }

    @Override
    public final void onEnableRequested(final Consumer<Boolean> consumer) {
        throw null;
    }

    @Override
    public final void onRfDiscoveryStarted(final boolean isEnabled) {
        throw null;
    }
}
