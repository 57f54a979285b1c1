/*
 * Wraps an OMAPI connection to one named reader and hands out logical channels by integer id.
 * openChannel connects the SEService and opens a session on first use, then opens a channel for
 * the AID and stores it in channels under the next id. UiccLogicalChannel looks channels up by
 * that id to transmit and close them. seService and session are public so that
 * UiccLogicalChannel.close can tear the connection down; this class does no locking of its own.
 */
package unnamed;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.util.ArrayMap;

import java.io.IOException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class OmapiSession {
    private final Context context;
    private final String readerName;
    /**
     * Maps channel id to Channel; ids come from nextChannelId, which only grows, so an id is never
     * handed out twice by one session object.
     */
    public final Map channels = new ArrayMap();
    public SEService seService;
    public Session session = null;
    private int nextChannelId = 0;

    public OmapiSession(Context context, String readerName) {
        this.context = context;
        this.readerName = readerName;
    }

    /**
     * Result status is 1 for opened, 2 for no session or a null channel, 3 when the AID is not
     * available or selectable, and 4 for other open errors. Every failure carries id -1 and no
     * select response. The byte 0 passed to openLogicalChannel is the select's P2.
     */
    public final ChannelOpenResult openChannel(String aid) {
        // A failed initialization leaves session null, so every later call retries it.
        if (session == null) {
            initializeSession();
        }

        if (session != null) {
            Channel channel = null;

            try {
                channel = session.openLogicalChannel(HexUtil.hexToBytes(aid), (byte) 0);
                EuiccUtils.getInstance();
                EuiccUtils.info("OMAPI: Open LC then Select AID : " + aid);
            } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException | UnsupportedOperationException e) {
                EuiccUtils.getInstance();
                EuiccUtils.errorWithCause(e, "Cannot open logical channel via OMAPI.");
                return new ChannelOpenResult(-1, 4, null);
            } catch (NoSuchElementException e) {
                EuiccUtils.getInstance();
                EuiccUtils.errorWithCause(e, "Cannot open logical channel via OMAPI: AID not available/selectable/non-multiselectable");
                return new ChannelOpenResult(-1, 3, null);
            }

            if (channel == null) {
                EuiccUtils.getInstance();
                EuiccUtils.error("Cannot open logical channel via OMAPI: null channel");
                return new ChannelOpenResult(-1, 2, null);
            } else {
                int channelId = -1;
                EuiccUtils.getInstance();
                EuiccUtils.info("OMAPI channel opened: aid=%s, p2=%d, channel=%s", aid, channelId, channel);
                // The id comes from the local counter, not from the channel, and is the key
                // UiccLogicalChannel uses for lookups.
                channelId = nextChannelId++;
                channels.put(channelId, channel);
                return new ChannelOpenResult(channelId, 1, channel.getSelectResponse());
            }
        } else {
            EuiccUtils.getInstance();
            EuiccUtils.error("Cannot open logical channel via OMAPI: no session.");
            return new ChannelOpenResult(-1, 2, null);
        }
    }

    // Connects to the SE service if needed and opens a session on the configured reader
    private void initializeSession() {
        EuiccUtils.getInstance();
        EuiccUtils.info("OMAPI initializing session: %s, waiting.", readerName);
        // How long, in milliseconds, to wait for the service to report that it is connected.
        long timeoutMillis = (Long) AppConfig.seServiceTimeoutMillis.get();

        // An existing service is reused. Otherwise a new one is created and the thread blocks on a
        // latch that OnConnectedCallback type 0 counts down.
        if (seService == null) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            CountDownLatch latch = new CountDownLatch(1);
            SEService seService =
                    new SEService(context, executor, new OnConnectedCallback(latch, 0));

            try {
                // On timeout the new service is not stored, so seService stays null and the next
                // openChannel tries again.
                if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    EuiccUtils.getInstance();
                    EuiccUtils.error("OMAPI SEService connection timed out.");
                    return;
                }

                this.seService = seService;
                EuiccUtils.getInstance();
                EuiccUtils.info("Connected to: " + readerName);
            } catch (InterruptedException e) {
                EuiccUtils.getInstance();
                EuiccUtils.errorWithCause(e, "OMAPI SEService connection interrupted.");
                return;
            } finally {
                // The executor exists only to deliver the connected callback, so it is shut down
                // once the wait ends; shutdown still lets an already queued task run.
                executor.shutdown();
                if (this.seService != seService) seService.shutdown();
            }
        }

        // Checked for a reused service as well as a new one.
        if (seService.isConnected()) {
            Reader targetReader = null;

            for (Reader reader : seService.getReaders()) {
                // Reader names must match exactly, such as the SIM1 that ApduScriptJob passes.
                if (reader.getName().equals(readerName)) {
                    targetReader = reader;
                    break;
                }
            }

            if (targetReader != null) {
                try {
                    // An IOException leaves session null, which openChannel then reports as status
                    // 2.
                    session = targetReader.openSession();
                } catch (IOException e) {
                    EuiccUtils.getInstance();
                    EuiccUtils.errorWithCause(e, "OMAPI session cannot be opened: %s", readerName);
                }
            } else {
                EuiccUtils.getInstance();
                EuiccUtils.error("OMAPI session is not found: %s", readerName);
            }
        } else {
            EuiccUtils.getInstance();
            EuiccUtils.error("OMAPI SEService is not connected.");
        }
    }

    @Override
    public final String toString() {
        return this.getClass().getName() + "(mReaderName=" + readerName + ")";
    }
}
