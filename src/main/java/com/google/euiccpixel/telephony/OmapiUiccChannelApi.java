/*
 * Implements the UICC channel interface over the OMAPI secure-element service for one reader
 * chosen by name. maybeInit lazily binds the SEService, waiting up to a configured timeout for its
 * connect callback, and then opens a session on the matching reader; reset and
 * iccOpenLogicalChannel call it first. Opened channels go into a map under locally assigned ids,
 * which callers pass back to transmit and close. dispose closes the channels and the session,
 * shuts the service down and clears the map, so a later maybeInit binds again from scratch.
 */
package com.google.euiccpixel.telephony;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.telephony.IccOpenLogicalChannelResponse;
import android.util.ArrayMap;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.asn1.Asn1Converter;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.reflect.ReaderReflector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class OmapiUiccChannelApi implements UiccChannelApi {
    private final Context mContext;
    private final String mReaderName;
    /**
     * This is set only after the connect callback fires within the timeout. It is null before
     * init, after a timed-out or interrupted wait, and after dispose.
     */
    private SEService mSEService;
    private final Map<Integer, Channel> mChannels = new ArrayMap<>();
    private Session mSession = null;
    /**
     * The counter is never reset, not on close or on dispose, so ids are not reused within one
     * instance.
     */
    private int mNextChannelId = 0;

    public OmapiUiccChannelApi(Context context, String readerName) {
        mContext = context;
        mReaderName = readerName;
    }

    public boolean reset() {
        maybeInit();
        // Returns false when there is no service, no reader name or no connection, or when no
        // reader has the configured name; otherwise it returns what ReaderReflector.reset reports
        // for the first matching reader.
        if (mSEService != null && mReaderName != null && mSEService.isConnected()) {
            for (Reader reader : mSEService.getReaders()) {
                if (reader.getName().equals(mReaderName)) {
                    return ReaderReflector.reset(reader);
                }
            }
        }
        return false;
    }

    @Override
    public String iccTransmitApduBasicChannel(
            int cla, int instruction, int p1, int p2, int p3, String data) {
        throw new RuntimeException("OMAPI basic channel is not supported yet.");
    }

    @Override
    public OpenLogicalChannelResponse iccOpenLogicalChannel(String aid, int p2) {
        maybeInit();

        // The session stays null when init timed out, was interrupted, found the service
        // disconnected, matched no reader or failed to open one, so this one check covers all of
        // those cases.
        if (mSession == null) {
            OtaLog.get().e("Cannot open logical channel via OMAPI: no session.");
            return new OpenLogicalChannelResponse(
                    -1, IccOpenLogicalChannelResponse.STATUS_MISSING_RESOURCE, null);
        }

        // Note: Always 'Open' before 'Select'.
        Channel channel;
        try {
            byte[] bytesAid = Asn1Converter.hexToBytes(aid);
            // OMAPI opens the channel and selects the AID in one call. P2 is fixed at 0 here; the
            // p2 argument appears only in the log line below.
            channel = mSession.openLogicalChannel(bytesAid, (byte) 0);
            OtaLog.get().i("OMAPI: Open LC then Select AID : " + aid);
        } catch (NoSuchElementException e) {
            OtaLog.get().e(e, "Cannot open logical channel via OMAPI: "
                    + "AID not available/selectable/non-multiselectable");
            return new OpenLogicalChannelResponse(
                    -1, IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT, null);
        } catch (IOException | IllegalStateException
                | IllegalArgumentException | SecurityException
                | UnsupportedOperationException e) {
            OtaLog.get().e(e, "Cannot open logical channel via OMAPI.");
            return new OpenLogicalChannelResponse(
                    -1, IccOpenLogicalChannelResponse.STATUS_UNKNOWN_ERROR, null);
        }

        if (channel == null) {
            OtaLog.get().e("Cannot open logical channel via OMAPI: null channel");
            return new OpenLogicalChannelResponse(
                    -1, IccOpenLogicalChannelResponse.STATUS_MISSING_RESOURCE, null);
        }

        OtaLog.get().i("OMAPI channel opened: aid=%s, p2=%d, channel=%s", aid, p2, channel);
        // Post-increment, so the first channel gets id 0 and the next gets 1; these ids are not
        // the card's channel numbers.
        final int channelId = mNextChannelId++;
        mChannels.put(channelId, channel);

        return new OpenLogicalChannelResponse(
                channelId, IccOpenLogicalChannelResponse.STATUS_NO_ERROR,
                channel.getSelectResponse());
    }

    @Override
    public String iccTransmitApduLogicalChannel(
            int channel, int cla, int instruction, int p1, int p2, int p3, String data) {
        OtaLog.get().d("OMAPI channel transmitting: ch=%d, cla=%d, ins=%d, "
                        + "p1=%d, p2=%d, p3=%d, data=%s",
                channel, cla, instruction, p1, p2, p3, data);
        Channel ch = mChannels.get(channel);

        if (ch == null) {
            OtaLog.get().e("OMAPI channel not found for transmit: %d", channel);
            // An unknown id returns null, not a status-word string.
            return null;
        }

        byte[] response;
        // The buffer holds the 5 header bytes plus one byte per two hex characters. For example,
        // data "A0B1C2" gives 3 + 5 = 8 bytes, and empty data gives just the header. Each int
        // header field keeps only its low byte, and P3 is written as passed, not recomputed from
        // data.
        ByteBuffer command = ByteBuffer.allocate(data.length() / 2 + 5);
        command.put((byte) cla);
        command.put((byte) instruction);
        command.put((byte) p1);
        command.put((byte) p2);
        command.put((byte) p3);
        command.put(Asn1Converter.hexToBytes(data));

        try {
            response = ch.transmit(command.array());
        } catch (IOException| IllegalStateException | IllegalArgumentException
                | SecurityException | NullPointerException e) {
            OtaLog.get().e(e, "OMAPI channel failed to transmit: ch=%d, cla=%d, "
                    + "ins=%d, p1=%d, p2=%d, p3=%d, data_len=%d",
                    channel, cla, instruction, p1, p2, p3, data.length() / 2);
            // A failed transmit returns the fixed hex string "6F00" instead of null, so callers
            // can tell it apart from the unknown-channel case above.
            return "6F00";
        }

        return Asn1Converter.bytesToHex(response);
    }

    @Override
    public boolean iccCloseLogicalChannel(int channel) {
        Channel ch = mChannels.get(channel);
        if (ch == null) {
            OtaLog.get().e("OMAPI channel not found for close: %d", channel);
            return false;
        }
        // The entry is removed only after close(); a second close of the same id then finds
        // nothing and returns false.
        ch.close();
        OtaLog.get().i("OMAPI channel closed: %s", ch);
        mChannels.remove(channel);
        return true;
    }

    @Override
    public int getChannelInterface() {
        // Readers whose name starts with "eSE" report 1 and all others report 0. Unlike reset,
        // this method does not check the name for null.
        if (mReaderName.startsWith("eSE")) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void dispose() {
        // Channels and the session are closed before the service is shut down. With no service
        // bound there is no session or channel to release, so nothing happens.
        if (mSEService != null) {
            if (mSession != null) {
                mSession.closeChannels();
                mSession.close();
                mSession = null;
            }

            mSEService.shutdown();
            mSEService = null;
            mChannels.clear();
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "(mReaderName=" + mReaderName + ")";
    }

    public void maybeInit() {
        // Once a session exists, later calls return immediately.
        if (mSession != null) {
            return;
        }

        OtaLog.get().i("OMAPI initializing session: %s, waiting.", mReaderName);
        final long waitTimeMillis = OtaApplication.get().getOtaFlags()
                .getWaitForSEServiceConnectionTimeoutMillis();
        if (mSEService == null) {
            // The single-thread executor only delivers the connect callback, and the finally block
            // shuts it down on every exit path.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            final CountDownLatch waitLatch = new CountDownLatch(1);

            SEService.OnConnectedListener listener = waitLatch::countDown;
            SEService seService = new SEService(mContext, executor, listener);
            try {
                // await returns false on timeout. The unconnected service is then shut down and
                // mSEService stays null, so the next call tries to bind again.
                boolean countedDown = waitLatch.await(waitTimeMillis, TimeUnit.MILLISECONDS);
                if (countedDown) {
                    mSEService = seService;
                    OtaLog.get().i("Connected to: " + mReaderName);
                } else {
                    OtaLog.get().e("OMAPI SEService connection timed out.");
                    seService.shutdown();
                    return;
                }
            } catch (InterruptedException e) {
                OtaLog.get().e(e, "OMAPI SEService connection interrupted.");
                seService.shutdown();
                return;
            } finally {
                executor.shutdown();
            }
        }

        // A service bound on an earlier call may have disconnected since. In that case no session
        // is opened, but mSEService is kept.
        if (!mSEService.isConnected()) {
            OtaLog.get().e("OMAPI SEService is not connected.");
            return;
        }

        Reader[] readers = mSEService.getReaders();
        for (Reader reader : readers) {
            // The first reader with an exactly equal name is used. If openSession throws
            // IOException, mSession stays null and a later call can try again.
            if (reader.getName().equals(mReaderName)) {
                try {
                    mSession = reader.openSession();
                    return;
                } catch (IOException e) {
                    OtaLog.get().e(e, "OMAPI session cannot be opened: %s", mReaderName);
                    return;
                }
            }
        }

        // This is reached only when no reader name matched, because both branches inside the loop
        // return.
        if (mSession == null) {
            OtaLog.get().e("OMAPI session is not found: %s", mReaderName);
        }
    }

    public byte[] getATR() {
        // Does not call maybeInit, so a session must already have been opened by another call. Any
        // exception below is logged and also ends in null.
        if (mSession == null) {
            OtaLog.get().e("Session is null during getATR().");
            return null;
        }

        try {
            byte[] atr = mSession.getATR();
            return atr; // 成功时返回 atr 数组
        } catch (IllegalStateException e) {
            // 在这里记录错误日志
            OtaLog.get().e("IllegalStateException during getATR(): " + e.getMessage());
        } catch (Exception e) {
            // 其他异常处理
            OtaLog.get().e("Exception during getATR(): " + e.getMessage());
        }

        return null; // 发生错误时返回 null
    }

}
