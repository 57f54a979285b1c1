/*
 * Stand-in for the device's NFC controller: Robolectric's NfcAdapter shadow switches the state;
 * this one also broadcasts the state change, as the platform's NFC service does.
 */
package com.google.euiccpixel.stubs;

import android.content.Intent;
import android.nfc.NfcAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

@Implements(NfcAdapter.class)
public class ShadowNfcStateAdapter extends ShadowNfcAdapter {

  @Implementation
  @Override
  protected boolean enable() {
    super.enable();
    return broadcast(NfcAdapter.STATE_ON);
  }

  @Implementation
  @Override
  protected boolean disable() {
    super.disable();
    return broadcast(NfcAdapter.STATE_OFF);
  }

  private static boolean broadcast(int state) {
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, state));
    return true;
  }
}
