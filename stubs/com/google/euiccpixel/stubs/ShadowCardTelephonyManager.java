/*
 * Stand-in for the telephony side of the card (see Card): the TelephonyManager channel, slot and
 * SIM-power calls the app makes. Slot index i is the card's reader "SIM" + (i + 1); the calls
 * without a slot use slot 0. Robolectric's ShadowTelephonyManager keeps the rest.
 */
package com.google.euiccpixel.stubs;

import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;
import android.telephony.UiccSlotInfo;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowCardTelephonyManager extends ShadowTelephonyManager {
  private int nextChannel = 1;

  @Implementation
  protected IccOpenLogicalChannelResponse iccOpenLogicalChannelBySlot(
      int slotIndex, String aid, int p2) {
    String select = Card.transmit(Card.simReader(slotIndex),
        String.format("00A404%02X%02X", Math.max(p2, 0), aid.length() / 2) + aid);
    return new IccOpenLogicalChannelResponse(
        nextChannel++, IccOpenLogicalChannelResponse.STATUS_NO_ERROR, Card.bytes(select));
  }

  @Implementation
  protected IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid, int p2) {
    return iccOpenLogicalChannelBySlot(0, aid, p2);
  }

  @Implementation
  protected IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid) {
    return iccOpenLogicalChannelBySlot(0, aid, 0);
  }

  @Implementation
  protected String iccTransmitApduLogicalChannelBySlot(int slotIndex, int channel,
      int cla, int instruction, int p1, int p2, int p3, String data) {
    return Card.transmit(Card.simReader(slotIndex), apdu(cla, instruction, p1, p2, p3, data));
  }

  @Implementation
  protected String iccTransmitApduLogicalChannel(
      int channel, int cla, int instruction, int p1, int p2, int p3, String data) {
    return iccTransmitApduLogicalChannelBySlot(0, channel, cla, instruction, p1, p2, p3, data);
  }

  @Implementation
  protected String iccTransmitApduBasicChannelBySlot(int slotIndex,
      int cla, int instruction, int p1, int p2, int p3, String data) {
    return Card.transmit(Card.simReader(slotIndex), apdu(cla, instruction, p1, p2, p3, data));
  }

  @Implementation
  protected String iccTransmitApduBasicChannel(
      int cla, int instruction, int p1, int p2, int p3, String data) {
    return iccTransmitApduBasicChannelBySlot(0, cla, instruction, p1, p2, p3, data);
  }

  @Implementation
  protected boolean iccCloseLogicalChannelBySlot(int slotIndex, int channel) {
    Card.event(Card.simReader(slotIndex), "CLOSE");
    return true;
  }

  @Implementation
  protected boolean iccCloseLogicalChannel(int channel) {
    return iccCloseLogicalChannelBySlot(0, channel);
  }

  @Implementation
  @Override
  protected UiccSlotInfo[] getUiccSlotsInfo() {
    return Card.slots();
  }

  /** Recorded; the SIM then reads as absent when powered down, else as ready. */
  @Implementation
  protected void setSimPowerStateForSlot(int slotIndex, int state) {
    Card.event(Card.simReader(slotIndex), "POWER " + state);
    setSimState(slotIndex, state == TelephonyManager.CARD_POWER_DOWN
        ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
  }

  @Implementation
  protected void setSimPowerStateForSlot(
      int slotIndex, int state, Executor executor, Consumer<Integer> callback) {
    setSimPowerStateForSlot(slotIndex, state);
    executor.execute(() -> callback.accept(TelephonyManager.SET_SIM_POWER_STATE_SUCCESS));
  }

  /** CLA INS P1 P2, then P3 unless it is negative, then the data, in hex. */
  private static String apdu(int cla, int ins, int p1, int p2, int p3, String data) {
    String header = String.format("%02X%02X%02X%02X", cla & 0xFF, ins & 0xFF, p1 & 0xFF, p2 & 0xFF);
    return header + (p3 < 0 ? "" : String.format("%02X", p3 & 0xFF)) + (data == null ? "" : data);
  }
}
