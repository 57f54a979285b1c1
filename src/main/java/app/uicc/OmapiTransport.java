/*
 * Sends APDUs through Android's OMAPI secure-element service to the reader named readerName.
 * connect lazily binds SEService and opens one Session; openLogicalChannel and resetReader call
 * it, while the other methods use what it left behind. Opened OMAPI channels are kept in the
 * channels map under local ids handed out by nextChannelId, and those ids, not card channel
 * numbers, are what transmitApdu and closeLogicalChannel take. dispose tears down the session, the
 * service and the map, after which connect rebuilds them.
 */
package app.uicc;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.util.ArrayMap;

import euicc.metrics.EuiccPixelLogger;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.asn1.Asn1Converter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class OmapiTransport implements ApduTransport {
    public final Context context;
    public final String readerName;

    /**
     * Set only after the connection callback fires within the timeout, so a non-null value means
     * binding succeeded.
     */
    public SEService seService;
    public Session session = null;

    public final Map<Integer, Channel> channels = new ArrayMap<>();
    /**
     * Never reset, not even by dispose, so an id from before dispose finds no entry afterwards
     * instead of a newer channel.
     */
    public int nextChannelId = 0;

    public OmapiTransport(Context context, String readerName) {
        this.context = context;
        this.readerName = readerName;
    }

    public void connect() {
        // Once a session exists, connect returns at once, so it is cheap to call before each
        // operation.
        if (session != null) {
            return;
        }
        EuiccPixelLogger.getInstance().info("OMAPI initializing session: %s, waiting.", readerName);
        long timeout = OtaApplication.instance.getConfig().getWaitForSeserviceTimeoutMillis();
        if (seService == null) {
            // The executor only runs the connection callback and is shut down in finally whatever
            // the outcome; the latch blocks this thread until that callback counts down or the
            // configured timeout passes.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            CountDownLatch seServiceInitDone = new CountDownLatch(1);
            // This local shadows the field, which is assigned only on success; on timeout or
            // interrupt the half-made service is shut down and the field stays null, so the next
            // connect tries again.
            SEService seService = new SEService(context, executor, (SEService.OnConnectedListener) seServiceInitDone::countDown);
            try {
                if (seServiceInitDone.await(timeout, TimeUnit.MILLISECONDS)) {
                    this.seService = seService;
                    EuiccPixelLogger.getInstance().info("Connected to: " + readerName);
                } else {
                    EuiccPixelLogger.getInstance().error("OMAPI SEService connection timed out.");
                    seService.shutdown();
                    return;
                }
            } catch (InterruptedException e) {
                EuiccPixelLogger.getInstance().error(e, "OMAPI SEService connection interrupted.");
                seService.shutdown();
                return;
            } finally {
                executor.shutdown();
            }
        }
        // Refers to the field again; also reached when an earlier connect bound the service but
        // opened no session.
        if (!seService.isConnected()) {
            EuiccPixelLogger.getInstance().error("OMAPI SEService is not connected.");
            return;
        }
        // The first reader with a matching name ends the search whether or not openSession
        // succeeds; a failure leaves session null.
        for (Reader reader : seService.getReaders()) {
            if (reader.getName().equals(readerName)) {
                try {
                    session = reader.openSession();
                } catch (IOException e) {
                    EuiccPixelLogger.getInstance().error(e, "OMAPI session cannot be opened: %s", readerName);
                }
                return;
            }
        }
        if (session == null) {
            EuiccPixelLogger.getInstance().error("OMAPI session is not found: %s", readerName);
        }
    }

    public boolean resetReader() {
        connect();
        if (seService == null || readerName == null || !seService.isConnected()) {
            return false;
        }
        for (Reader reader : seService.getReaders()) {
            if (reader.getName().equals(readerName)) {
                boolean result = false;
                try {
                    // reset is looked up by reflection, so a Reader class without a public reset
                    // is reported as a failed reset instead of an error.
                    Method reset = reader.getClass().getMethod("reset");
                    result = (boolean) reset.invoke(reader);
                    if (result) {
                        EuiccPixelLogger.getInstance().info("OMAPI reset succeeded.");
                    } else {
                        EuiccPixelLogger.getInstance().error("OMAPI reset failed!");
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    EuiccPixelLogger.getInstance().error("OMAPI reset could not be invoked!");
                }
                return result;
            }
        }
        return false;
    }

    @Override
    public OpenChannelResponse openLogicalChannel(String aid, int p2) {
        // Status codes returned: 1 opened, 2 no session or a null channel, 3
        // NoSuchElementException, 4 any other caught exception; every failure carries channel -1,
        // which UiccLogicalChannel rejects.
        connect();

        if (session == null) {
            EuiccPixelLogger.getInstance().error("Cannot open logical channel via OMAPI: no session.");
            return new OpenChannelResponse(-1, 2, null);
        }
        Channel channel;

        try {
            // OMAPI opens the channel and selects the AID in one call; the hex AID is converted to
            // bytes first.
            channel = session.openLogicalChannel(Asn1Converter.hexToBytes(aid), (byte) 0);
            EuiccPixelLogger.getInstance().info("OMAPI: Open LC then Select AID : " + aid);
        } catch (NoSuchElementException e) {
            EuiccPixelLogger.getInstance().error(e, "Cannot open logical channel via OMAPI: AID not available/selectable/non-multiselectable");
            return new OpenChannelResponse(-1, 3, null);
        } catch (IllegalArgumentException | IllegalStateException | IOException | SecurityException | UnsupportedOperationException e) {
            EuiccPixelLogger.getInstance().error(e, "Cannot open logical channel via OMAPI.");
            return new OpenChannelResponse(-1, 4, null);
        }
        if (channel == null) {
            EuiccPixelLogger.getInstance().error("Cannot open logical channel via OMAPI: null channel");
            return new OpenChannelResponse(-1, 2, null);
        }
        EuiccPixelLogger.getInstance().info("OMAPI channel opened: aid=%s, p2=%d, channel=%s", aid, p2, channel);

        // A local id, counting up from 0 for the first channel opened, unrelated to the card's
        // channel number.
        final int channelId = nextChannelId++;
        channels.put(channelId, channel);
        return new OpenChannelResponse(channelId, 1, channel.getSelectResponse());

    }

    @Override
    public String transmitApdu(int channel, int cla, int ins, int p1, int p2, int p3, String data) {
        EuiccPixelLogger.getInstance().debug("OMAPI channel transmitting: ch=%d, cla=%d, ins=%d, p1=%d, p2=%d, p3=%d, data=%s", channel, cla, ins, p1, p2, p3, data);
        Channel channelInstance = channels.get(channel);
        // An unknown id yields null, not a status string.
        if (channelInstance == null) {
            EuiccPixelLogger.getInstance().error("OMAPI channel not found for transmit: %s", channel);
            return null;
        }
        // Five header bytes CLA INS P1 P2 P3 followed by the data bytes, e.g. data "A0B1" gives a
        // 7-byte command; each int is truncated to its low byte.
        ByteBuffer apduByteBuffer = ByteBuffer.allocate((data.length() / 2) + 5);
        apduByteBuffer.put((byte) cla);
        apduByteBuffer.put((byte) ins);
        apduByteBuffer.put((byte) p1);
        apduByteBuffer.put((byte) p2);
        apduByteBuffer.put((byte) p3);
        apduByteBuffer.put(Asn1Converter.hexToBytes(data));

        byte[] response;
        try {
            response = channelInstance.transmit(apduByteBuffer.array());
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException | NullPointerException e) {
            EuiccPixelLogger.getInstance().error(e, "OMAPI channel failed to transmit: ch=%d, cla=%d, ins=%d, p1=%d, p2=%d, p3=%d, data_len=%d", channel, cla, ins, p1, p2, p3, data.length() / 2);
            // Transmit failures return the status word 6F00 instead of null, so checkStatusWord
            // treats them as a failed command.
            return "6F00";
        }
        return Asn1Converter.bytesToHex(response);
    }

    @Override
    public String transmitBasicApdu(int cla, int ins, int p1, int p2, int p3, String data) {
        // Always throws, so this transport cannot serve callers that send on the basic channel,
        // such as ManagedLogicalChannel.
        throw new RuntimeException("OMAPI basic channel is not supported yet.");
    }

    @Override
    public boolean closeLogicalChannel(int channel) {
        Channel channelInstance = channels.get(channel);
        if (channelInstance == null) {
            EuiccPixelLogger.getInstance().error("OMAPI channel not found for close: %d", channel);
            return false;
        }
        channelInstance.close();
        EuiccPixelLogger.getInstance().info("OMAPI channel closed: %s", channelInstance);
        channels.remove(channel);
        return true;
    }

    public byte[] getAtr() {
        byte[] atr;
        // A missing session or any exception gives null; getAtr does not call connect itself.
        if (session != null) {
            try {
                atr = session.getATR();
            } catch (IllegalStateException e) {
                EuiccPixelLogger.getInstance().error("IllegalStateException during getATR(): " + e.getMessage());
                return null;
            } catch (Exception e) {
                EuiccPixelLogger.getInstance().error("Exception during getATR(): " + e.getMessage());
                return null;
            }
        } else {
            EuiccPixelLogger.getInstance().error("Session is null during getATR().");
            return null;
        }
        return atr;
    }

    @Override
    public void dispose() {
        // Does nothing unless the service is bound; otherwise closes every session channel, the
        // session and the service, and empties the map so stale ids no longer resolve.
        if (seService != null) {
            if (session != null) {
                //will close all channels opened within session
                session.closeChannels();
                session.close();
                session = null;
            }
            seService.shutdown();
            seService = null;

            channels.clear();
        }
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "(mReaderName=" + readerName + ")";
    }
}
