package com.google.euiccpixel.telephony;

import androidx.collection.ArrayMap;

import com.google.euiccpixel.asn1.Asn1Converter;
import com.google.euiccpixel.logging.OtaLog;

/** Represents a single UICC logical channel (ISO 7816-4). */
public class UiccLogicalChannel implements AutoCloseable {

  private static final String CMD_DATA_NONE = "";

  private static final Object sLock = new Object();
  /**
   * AID -> open channel; holds at most one channel per AID across all instances. Always read and
   * written under sLock.
   */
  private static final ArrayMap<String, UiccLogicalChannel> sOpenedChannels = new ArrayMap<>();

  protected final UiccChannelApi mChannelApi;
  private boolean mOpened;
  private String mAid;
  protected int mChannel;
  private String mSelectResponse;

  /**
   * Opens a logical channel for the given AID. Fails if a channel for the same AID is already
   * opened.
   */
  public static UiccLogicalChannel open(UiccChannelApi channelApi, String aid)
      throws UiccChannelException {
    UiccLogicalChannel ch = new UiccLogicalChannel(channelApi);
    ch.open(aid);
    return ch;
  }

  protected UiccLogicalChannel(UiccChannelApi channelApi) {
    mChannelApi = channelApi;
  }

  /** See execApdu(int cla, int ins, int p1, int p2, int p3, String cmdHex). */
  public String execApdu(int cla, int ins, int p1, int p2, String cmdHex)
      throws UiccChannelException {
    // The channel number is ORed into CLA, and p3 is the data length in bytes, at two hex
    // characters per byte. For example, "AABB" gives p3 = 2.
    return execApdu(cla | mChannel /* select the channel in the CLA */, ins, p1, p2,
        cmdHex.length() / 2, cmdHex);
  }

  /**
   * Executes a raw APDU command on the given logical channel.
   *
   * @param apdu the full APDU (both header and data).
   */
  public String writeRawApdu(String apdu, UiccLogicalChannel ch)
      throws UiccChannelException {
    OtaLog.get().d("APDU: %s", apdu);
    // Hex layout: CLA [0,2), INS [2,4), P1 [4,6), P2 [6,8), then the Lc byte at [8,10), which is
    // skipped because p3 is recomputed from the data. The data is everything from 10 on. For
    // example, "00A4040002AABB" sends CLA 0x00, INS 0xA4, P1 0x04, P2 0x00, data "AABB". The
    // command runs on ch, not this.
    return ch.execApdu(
        Integer.parseInt(apdu.substring(0, 2), 16),
        Integer.parseInt(apdu.substring(2, 4), 16),
        Integer.parseInt(apdu.substring(4, 6), 16),
        Integer.parseInt(apdu.substring(6, 8), 16),
        !apdu.substring(10).isEmpty() ? apdu.substring(10) : CMD_DATA_NONE);
  }

  /** Closes this logical channel. */
  @Override
  public void close() {
    // A failed close is only logged; registry cleanup and dispose still run.
    if (!closeChannel()) {
      OtaLog.get().e("Cannot close logical channel: %d, already closed?", mChannel);
    }

    // Cleared under sLock, so a concurrent open() for the same AID sees either the old entry or
    // none.
    synchronized (sLock) {
      mOpened = false;
      if (mAid != null) {
        sOpenedChannels.remove(mAid);
      }
      mChannelApi.dispose();
    }
  }

  /**
   * Closes the underlying logical channel.
   *
   * @return {@code true} if the channel was closed, {@code false} otherwise.
   */
  protected boolean closeChannel() {
    return mChannelApi.iccCloseLogicalChannel(mChannel);
  }

  @Override
  protected void finalize() throws Throwable {
    // Fallback for a channel the caller never closed. It closes first, then logs.
    if (mOpened) {
      close();
      OtaLog.get().wtf("UiccLogicalChannel is finalized but still opened.");
    }
    super.finalize();
  }

  protected void open(String aid) throws UiccChannelException {
    String selectResponse;
    // The duplicate check and the registration share one lock, so two callers cannot both open the
    // same AID. If openChannel throws, nothing is registered and mAid stays unset.
    synchronized (sLock) {
      if (sOpenedChannels.containsKey(aid)) {
        throw new UiccChannelException(
            "Cannot open channel because another one has already been opened: " + aid);
      }

      OtaLog.get().i("Open LC then Select: AID: " + aid);
      selectResponse = openChannel(aid);
      mAid = aid;
      mOpened = true;
      sOpenedChannels.put(aid, this);
    }
    try {
      // The select response is parsed outside the lock. A non-9000 status closes the channel,
      // which also drops the AID from the registry, before rethrowing.
      mSelectResponse = parseResponse(selectResponse);
    } catch (UiccChannelException e) {
      close();
      throw e;
    }
  }

  protected String openChannel(String aid) throws UiccChannelException {
    OpenLogicalChannelResponse openChannelResponse = mChannelApi.iccOpenLogicalChannel(aid, -1);
    if (openChannelResponse == null) {
      throw new UiccChannelException("Cannot open logical channel for AID: " + aid);
    }
    mChannel = openChannelResponse.getChannel();
    int openStatus = openChannelResponse.getStatus();
    OtaLog.get().i("UiccLogicalChannel, interface: "  + mChannelApi);
    // Status 1 means the channel was opened successfully.
    if (mChannel == -1 || openStatus != 1) {
      throw new UiccChannelException(
          "Failed to open logical channel opened for AID: "
              + aid
              + ", with status: "
              + openStatus
              + " UiccLogicalChannel, interface: "
              + mChannelApi);
    }
    // Hex with the trailing SW1 SW2, as parseResponse expects.
    return Asn1Converter.bytesToHex(openChannelResponse.getSelectResponse());
  }

  /**
   * Parses an APDU response.
   *
   * <p>The ISO 7816-4 standard imposes that the response should end with a status block following
   * this format:
   *
   * <p><value> <sw1> <sw2>
   */
  private String parseResponse(String response) throws UiccChannelException {

    // Response is in hex format.
    // Ex: 9000
    if (response == null) {
      throw new UiccChannelException("Null response");
    }
    // min length of a valid response: '9000'
    if (response.length() < 4) {
      throw new UiccChannelException("Response with wrong length: " + response);
    }
    // exception if the status of the response isn't 0x9000 = 36864
    int responseStatus = extractResponseStatus(response);
    // Only 0x9000 counts as success. Any other status, including an unresolved 61xx, is thrown
    // with its numeric value.
    if (responseStatus != 0x9000) {
      throw new UiccChannelException(responseStatus);
    }
    // return data
    return extractResponseData(response);
  }

  /**
   * Executes an APDU using this logical channel, retrieving any present partial responses. If the
   * component transmits any status block with <code>(0x61, SW2)</code> we send a
   * <code>GET_RESPONSE</code> command to retrieve the partial response.
   *
   * @param cla Class byte
   * @param ins Instruction
   * @param p1 Parameter 1
   * @param p2 Parameter 2
   * @param p3 Length of APDU data
   * @param cmdHex command in hex
   * @return command response data in hex, without the status code
   */
  private String execApdu(int cla, int ins, int p1, int p2, int p3, String cmdHex)
      throws UiccChannelException {
    String response = transmitApdu(cla, ins, p1, p2, p3, cmdHex);
    if (response == null) {
      throw new UiccChannelException("execApdu: response is null");
    }

    // SW1 0x61 means more data is pending and must be fetched with GET RESPONSE before parsing.
    if (hasMoreResponse(response)) {
      response = execAllGetResponses(response);
    }
    OtaLog.get().v("APDU response: %s", response);
    return parseResponse(response);
  }

  /**
   * Sends APDU Get Response commands until the full response has been read.
   *
   * @param response the response to the initial command
   */
  private String execAllGetResponses(String response) throws UiccChannelException {
    OtaLog.get().v("Partial response: %s", response);
    StringBuilder allResponse = new StringBuilder();
    // The data of each 61xx part is appended without its status word. The first non-61xx response
    // is appended whole, so its status word ends the result. For example, "AABB6102" then
    // "CCDD9000" gives "AABBCCDD9000".
    while (hasMoreResponse(response)) {
      allResponse.append(extractResponseData(response));
      // GET RESPONSE uses the bare channel number as CLA and SW2 of the previous response as the
      // expected length.
      response =
          transmitApdu(
              mChannel,
              0xC0 /* GET RESPONSE */,
              0,
              0,
              getMoreResponseLength(response),
              "");
      if (response == null) {
        throw new UiccChannelException("execAllGetResponses: response is null");
      }
      OtaLog.get().v("Partial response: %s", response);
    }
    allResponse.append(response);
    return allResponse.toString();
  }

  /** Executes an APDU command using this logical channel without parsing the response. */
  protected String transmitApdu(int cla, int ins, int p1, int p2, int p3, String cmdHex) {
    OtaLog.get().v("cla = %02X, ins = %02X, p1 = %02X, p2 = %02X, p3 = %02X, data = %s",
        cla, ins, p1, p2, p3, cmdHex);

    return mChannelApi.iccTransmitApduLogicalChannel(
        mChannel, cla, ins, p1, p2, p3, cmdHex);
  }

  /** Determines if the response has more response data remaining based on the status block. */
  private boolean hasMoreResponse(String response) {
    int len = response.length();
    // SW1 is the next-to-last byte, hex characters [len-4, len-2).
    return len >= 4 && response.substring(len - 4, len - 2).equals("61");
  }

  /** Returns the number of bytes provided by a status block of 0x61. */
  private int getMoreResponseLength(String response) throws UiccChannelException {
    int len = response.length();
    try {
      // SW2 is the last two hex characters. For example, "6110" gives 16.
      return Integer.parseInt(response.substring(len - 2), 16);
    } catch (NumberFormatException e) {
      throw new UiccChannelException("Malformed response", e);
    }
  }

  /** Returns response excluding the trailing SW1 and SW2 bytes (2 bytes: 1 byte each). */
  private String extractResponseData(String response) {
    // Requires at least 4 characters, or substring throws. parseResponse checks this, and
    // hasMoreResponse guarantees it.
    return response.substring(0, response.length() - 4);
  }

  /**
   * Returns the trailing 2 byte value from the response. Note this is called assuming the full
   * response has been retrieved.
   */
  private int extractResponseStatus(String response) throws UiccChannelException {
    try {
      // For example, "AB9000" gives 0x9000 = 36864.
      return Integer.parseInt(response.substring(response.length() - 4), 16);
    } catch (NumberFormatException e) {
      throw new UiccChannelException("Malformed response", e);
    }
  }
}
