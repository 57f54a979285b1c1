/*
 * Wraps the Android OMAPI secure element service behind the CosSeMedia interface. initialize()
 * creates an SEService and blocks until its connect callback or a one-second timer fires.
 * startSEMedia() or openConnection2() then picks a reader, openConnection2() opens a session and a
 * logical channel to an AID, and transmitApdu2() exchanges hex-encoded APDUs on it.
 * closeConnection(), stopSEMedia() and destroy() undo these steps. State lives in public mutable
 * fields that the methods check before acting, and only serviceConnected is guarded by lock,
 * because the calling thread, the OMAPI callback and the timer thread all touch it.
 */
package app.flash.update;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import app.cos.upgrade.api.CosSeMedia;
import cos.upgrade.LogSink;
import app.cos.upgrade.api.error.UpgradeException;

import app.hex.HexUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

public class SeMediaApdu implements CosSeMedia, SEService.OnConnectedListener {

    /**
     * Key in extraParams whose value is used as a reader-name prefix by openConnection2 and
     * startSEMedia.
     */
    static public String readerNameKey = "readerName";

    public final LogSink logger;
    public SEService seService = null;
    public Reader reader = null;
    public Session session = null;
    public Channel channel = null;
    /**
     * Set true only at the very end of a successful openConnection2 and cleared in the finally
     * block of closeConnection.
     */
    public boolean connected = false;
    public boolean initialized = false;
    public boolean channelOpen = false;
    public String connectedAid = null;
    public String selectResponse = null;
    public Map<String, Object> extraParams;
    public ContextWrapper context;
    /**
     * Read and written only while holding lock. onConnected sets it, and waitForConnection2 reads
     * it after waking.
     */
    public boolean serviceConnected;
    /**
     * Monitor shared by onConnected, the countdown task and waitForConnection2, used both for
     * mutual exclusion and for wait/notify.
     */
    public Object lock = new Object();
    public Timer timer;
    public ServiceConnectionCountdownTask connectionTask = new ServiceConnectionCountdownTask();
    /**
     * SEService delivers its onConnected callback through this executor, which is given this
     * instance.
     */
    public Executor executor = new ApduExecutor(this);
    /**
     * Filled by initialize only on API levels above Q. While it is null, resetReader throws.
     */
    public Method resetMethod;
    /**
     * Milliseconds to sleep after an accepted reset. Zero or a negative value skips the sleep.
     */
    public int resetDelay;
    /**
     * Only Boolean.TRUE makes a false reset result an error. Null or false logs the failure and
     * reports success.
     */
    public Boolean resetStrict;

    public SeMediaApdu(Context context, LogSink logger) {
        this.context = new ContextWrapper(context);
        this.logger = logger;
        // Taken under lock so the write is visible to the callback and timer threads.
        synchronized (lock) {
            serviceConnected = false;
        }
    }

    @Override
    public void onConnected() {
        log(4, "++ SEMediaApdu.onConnected()");
        synchronized (lock) {
            // notify wakes a single waiter, which is enough because waitForConnection2 is the only
            // code that waits on lock.
            serviceConnected = true;
            lock.notify();
        }
        log(4, "-- SEMediaApdu.onConnected()");
    }

    // Wakes up waitForConnection2() once the connection delay has elapsed
    class ServiceConnectionCountdownTask extends TimerTask {

        @Override public void run() {
            synchronized (lock) {
                // Wakes the waiter without setting serviceConnected, so the waiter sees false and
                // throws the timeout error.
                lock.notifyAll();
            }
        }
    }

    public final void log(int level, String message) {
        // Serialized on this so lines from the callback, timer and caller threads do not
        // interleave. With a null logger every message is dropped.
        synchronized (this) {
            if (logger != null)
                logger.log(level," [SEMediaApdu] " + message);
        }
    }

    @Override
    public void initialize() throws UpgradeException {

        log(3, "SEMediaApdu.initialize()");

        // initialized becomes true only after the last step below, so any throw in between leaves
        // it false.
        if (initialized)
            throw new UpgradeException("SEMediaApdu.initialize() => OMAPI already initialized");

        synchronized (lock) {
            // Cleared before the service is created so that only a callback from this new
            // SEService can set it.
            serviceConnected = false;
        }

        log(4, "SEMediaApdu.initialize() => creating SE Service component ...");

        // Binding starts here, and onConnected may arrive on the executor before waiting begins,
        // which is why waitForConnection2 tests the flag before waiting.
        seService = new SEService(context, executor, this);

        log(4, "SEMediaApdu.initialize() => Waiting SE Service is ready");

        timer = new Timer();
        // Schedules the one-second countdown that bounds the wait below.
        timer.schedule(connectionTask, 1000);
        try {
            waitForConnection2();
        } catch (UpgradeException e) {
            // On timeout the half-connected service is shut down and dropped before the error
            // propagates.
            seService.shutdown();
            seService = null;
            throw e;
        }

        log(4,"SEMediaApdu.initialize() => SEService ready");

        if (seService == null)
            throw new UpgradeException("SEMediaApdu.initialize() => SEService is null");;

        synchronized (lock) {
            if (!serviceConnected)
                throw new UpgradeException("SEMediaApdu.initialize() => Unable to be connected to SEService");
        }

        log(4, "OMAPI Release : " + seService.getVersion());

        log(3, "++ SEMediaApdu.listAllReaderAvailable()");
        try {
            String sINFO = "";
            log(3,"## List all readers available ...");

            // Listing here is for logging only. The loop variable shadows the reader field, so no
            // reader is selected.
            Reader[] listReaders = seService.getReaders();
            if (listReaders != null && listReaders.length != 0){
                log(4,"Reader found : " + listReaders.length);
                for (Reader reader:listReaders) {
                    sINFO = " * Reader '" + reader.getName() + "'";
                    sINFO += " => SecureElement:" + (reader.isSecureElementPresent() ? "present" : "absent");
                    log(4, sINFO);
                }
            }
            else
                log(5,"No reader found ! ");
        }
        catch (Exception e) {
            log(6,"Exception detected : " + e.getMessage());
            e.printStackTrace();
        }
        log(3, "-- SEMediaApdu.listAllReaderAvailable()");

        //Initialiser l'OMAPI Reset
        log(4,"++ SEMediaApdu.initOMAPIResetMethod()");
        // Above Q means API 30 or newer. On older releases resetMethod stays null and resetReader
        // will throw.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            try {
                log(3,"## Try to retrieve method reset() by using getDeclaredMethod mechanism ...");
                Class<?> c = Class.forName("android.se.omapi.Reader");
                // Reader.reset is looked up reflectively. If any lookup step throws, the exception
                // is only logged and resetMethod keeps its previous value.
                resetMethod = c.getDeclaredMethod("reset");
                log(3,"method reset() : " + (resetMethod != null?"found":"not found"));
            }
            catch (SecurityException se ) {
                log(5,"SecurityException detected : " + se.getMessage());
            }
            catch (NoSuchMethodException nsme ) {
                log(5,"NoSuchMethodException detected : " + nsme.getMessage());
            }
            catch (Exception ex ) {
                log(5,"Exception detected : " + ex.getMessage());
            }
            if (resetMethod == null)
                log(5,"reset not available");
        }
        log(4,"-- SEMediaApdu.initOMAPIResetMethod()");

        initialized = true;
    }

    /**
     * Waits once, not in a loop. It wakes on onConnected() or on the 1000 ms countdown, and the
     * flag alone decides the outcome. An interrupt is logged and ends in the same flag check. The
     * timer is cancelled in both cases.
     */
    public final void waitForConnection2() throws UpgradeException {
        synchronized (lock) {
            // Skipping the wait when the flag is already true matters: the callback may have fired
            // before this point, and waiting would then block until the timer expires.
            if (!serviceConnected) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    log(6,"waitForConnection() => InterruptedException : " + e.getMessage());
                }
            }
            // Stops the timer thread so the countdown cannot fire later.
            if (timer != null)
                timer.cancel();
            if (!serviceConnected)
                throw new UpgradeException("Service could not be connected after 1000 ms");
        }
    }

    /**
     * Returns the first reader, in getReaders() order, whose name starts with the given prefix
     * (any name when the prefix is null or empty) and that reports a secure element present. For
     * example, with prefix "SIM" and readers "SIM1" (no element) and "SIM2" (element present),
     * "SIM2" is returned. Returns null when readers exist but none qualifies, and throws only when
     * there is no service or no reader at all.
     */
    public final Reader findReader(String selectedReaderName)
            throws UpgradeException{

        Reader selectedReader = null;

        log(3, "++ SEMediaApdu.connectReader() ");

        if ( seService == null)
            throw new UpgradeException("OMAPI SEService not initialized");

        //Check readerName parameters
        if (selectedReaderName == null || selectedReaderName.length() == 0)
            log(3,"No reader name configured => using first reader available");
        else
            log(3,"Searching reader name compliant with '" + selectedReaderName + "'");

        Reader[] listReaders = seService.getReaders();

        if (listReaders != null && listReaders.length != 0){
            for (Reader reader:listReaders)
            {
                String sINFO = "Reader found : '" + reader.getName() + "'";
                sINFO += " => SecureElement:" + (reader.isSecureElementPresent() ? "present" : "absent");
                log(4, sINFO);

                // startsWith is case-sensitive, and an empty prefix matches every reader.
                if ( selectedReaderName == null || selectedReaderName.length() == 0 ||
                        reader.getName().startsWith(selectedReaderName) ) // On check le prefix
                {
                    if (reader.isSecureElementPresent())
                    {
                        log(4,"Reader Selected : '" + reader.getName() + "' (Secure Element present)");
                        selectedReader = reader;
                        break;
                    }
                    else
                       log(5,"Unable to select Reader '" + reader.getName() + "' (No Secure Element present)");
                }
            }
        }
        else {
            log(4,"SEMediaApdu.connectReader() => No reader available !");
            throw new UpgradeException("No reader available !");
        }

        log(3, "-- SEMediaApdu.connectReader() ");

        return selectedReader;
    }

    /**
     * True from the moment startSEMedia or openConnection2 picks a reader until stopSEMedia or
     * destroy clears it.
     */
    public boolean isStarted(){

        log(3,"SEMediaApdu.isStarted()");

        return (reader != null);

    }

    /**
     * Requires initialize(), then picks a reader lazily, opens a new session and a logical channel
     * selecting the hex-decoded AID, and returns the select response as hex. When already
     * connected it either throws or returns the cached response, depending on channelOpen and
     * whether the AID matches.
     */
    public String openConnection2(String aid)
            throws UpgradeException{

        String response = null;

        log(3,"SEMediaApdu.openConnection() ");

        if (aid == null)
            throw new UpgradeException("SEMediaApdu.openConnection() => null AID");

        log(4,String.format("SEMediaApdu.openConnection(aid=%s)", aid));

        if (!initialized)
            throw new UpgradeException("SEMediaApdu.openConnection() => Not initialized");

        //Find the reader if not already found
        if (reader == null)
        {
            // Unlike startSEMedia, a missing reader-name key is an error here. A key that is
            // present with a null value still passes and selects the first reader with a secure
            // element.
            if (extraParams == null || !extraParams.containsKey(readerNameKey))
                throw new UpgradeException("SEMediaApdu.openConnection() => Reader not started!");

            String readerName = (String) extraParams.get(readerNameKey);
            log(3, "SE Reader name : " + readerName);
            reader = findReader(readerName);
            if (reader == null)
                throw new UpgradeException("SEMediaApdu.openConnection() => Reader not started!");
        }

        byte[] aid_b = HexUtils.hexStringToByteArray(aid);

        if (connected){ //Connected already

            if ( !channelOpen ) //Basic Channel
            {
                // The AID comparison ignores case, so "a000" and "A000" count as the same AID.
                if (aid.equalsIgnoreCase(connectedAid)) //AID ok => Error
                    throw new UpgradeException("SEMediaApdu.openConnection() => Already connected (same AID)");
                else
                    throw new UpgradeException("SEMediaApdu.openConnection() => Already connected (another AID)");
            }
            else { //Logical Channel
                if (aid.equalsIgnoreCase(connectedAid)) {
                    log(3, "SEMediaApdu.openConnection() => Already connected to this AID");
                    return selectResponse;
                }
                else
                    throw new UpgradeException("SEMediaApdu.openConnection() => Already connected to another AID");
            }
        }

        log(3,"Connecting to secure element reader '" + reader.getName() + "' ...");
        try {
            // Each connection gets its own session, closed later by closeConnection or, on
            // failure, by releaseSession.
            session = reader.openSession();
            log(3,"Session opened with the reader");
        } catch (IOException e) {
            log(5,"SEMediaApdu.openConnection() => IOEXception : " + e.getMessage());
            e.printStackTrace();
            throw new UpgradeException("Unable to open session with the reader (IOException) !");
        }

        try {
            // A closed session is only logged. The channel is still attempted, and any exception
            // is handled below.
            if (session.isClosed())
                log(5,"Session seems to be closed !");

            channel = session.openLogicalChannel(aid_b);
        }
        catch (IllegalStateException | IllegalArgumentException | SecurityException | NoSuchElementException
                | UnsupportedOperationException | IOException ex){
            log(5,"openConnection() failed: " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
            // Closes the session just opened so a failed attempt leaves no open session and
            // connected stays false.
            releaseSession();
            throw new UpgradeException("Unable to Open Logical Channel with the reader -> " + ex.getClass().getSimpleName());
        }

        if (channel == null) {
            log(5, "openConnection() failed: AID not found");
            releaseSession();
            throw new UpgradeException("Unable to Open Logical Channel with the reader !");
        }

        byte[] responseFCI_b = channel.getSelectResponse();
        if (responseFCI_b == null) {
            releaseSession();
            throw new UpgradeException("No response received when Open Logical Channel !");
        }

        // The hex form of the select response is returned now and cached for a repeat call with
        // the same AID.
        response = HexUtils.convertByteArrayToHexString(responseFCI_b);
        log(3,"SEMediaApdu.openConnection() => Response = " + response);

        // Connection state is recorded only after every step succeeded. A failure above leaves
        // connected false and closes the session it opened.
        connectedAid = aid;
        selectResponse = response;
        connected = true;

        return response;
    }

    /**
     * Closing the session closes its channels in OMAPI, so the channel is only dropped, not closed
     * separately.
     */
    private void releaseSession() {
        if (session != null)
            session.close();
        session = null;
        channel = null;
    }

    /**
     * Sends one hex-encoded APDU on the open channel and returns the hex response. On IOException
     * it logs and throws UpgradeException.
     */
    public String transmitApdu2(String command)
            throws UpgradeException{

        String sMSG;

        log(3, "SEMediaApdu.transmitApdu() ");

        String response = null;

        if (command == null)
            throw new UpgradeException("SEMediaApdu.transmitApdu() => null apduCommand");

        if (!initialized)
            throw new UpgradeException("SEMediaApdu.transmitApdu() => Not initialized");

        // connected is set only together with a non-null channel in openConnection2, so channel is
        // usable here.
        if (!connected)
            throw new UpgradeException("SEMediaApdu.transmitApdu() => Not connected");

        try {
            byte[] commandAPDU  = HexUtils.hexStringToByteArray(command);
            // The decoded bytes are re-encoded for the log, so the logged command is exactly what
            // is sent.
            sMSG = "transmitApdu() APDU-C => " + HexUtils.convertByteArrayToHexString(commandAPDU);
            log(3, sMSG);
            // The returned bytes include the trailing status word, which is passed on in the hex
            // response without being checked.
            byte[] responseAPDU = channel.transmit(commandAPDU);
            response = HexUtils.convertByteArrayToHexString(responseAPDU);
            sMSG = "transmitApdu() APDU-R => " + response;
            log(3, sMSG);
        } catch (IOException e) {
            sMSG = "transmitApdu() => IOException : "+e.getMessage();
            log(6,sMSG);
            e.printStackTrace();
            throw new UpgradeException("Unable to transmit APDU (IOException) !");
        }

        return response;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void startSEMedia()
            throws UpgradeException{

        log(3, "++ SEMediaApdu.startSEMedia() ");

        // Starting twice is an error. stopSEMedia or destroy must clear the reader first.
        if (reader != null)
            throw new UpgradeException("Reader already started !");

        String readerName = null;

        // Without the key, readerName stays null and findReader picks the first reader with a
        // secure element present.
        if (extraParams != null && extraParams.containsKey(readerNameKey)) {
            readerName = (String) extraParams.get(readerNameKey);
            log(3, "SE Reader name : " + readerName);
        }

        reader = findReader(readerName);

        // findReader returns null when readers exist but none matches, and throws when none exist
        // at all.
        if (reader == null)
            throw new UpgradeException("No reader selected !");

        log(3, "-- SEMediaApdu.startSEMedia() ");
    }

    @Override
    public void stopSEMedia()
            throws UpgradeException{

        log(3, "++ SEMediaApdu.stopSEMedia() ");

        if (reader == null) { //Do nothing
        }
        else {
            // If closeConnection throws, the exception propagates before reader is cleared, so the
            // media stays started.
            if (connected) {
                log(4,"connection not closed => do it");
                closeConnection();
            }
            log(3,"Stop using '" + reader.getName() + "' ...");
            reader = null;
        }

        log(3, "-- SEMediaApdu.stopSEMedia() ");
    }

    /**
     * Does nothing if initialize() never completed. The finally block shuts down and clears the
     * service, the reader and the connected flag even when closing fails.
     */
    @Override
    public void destroy() {

        log(3,"SEMediaApdu.destroy() ");

        if (!initialized)
            return; // Nothing to destroy

        try {
            // A close failure is logged and swallowed here so destruction always goes on to the
            // finally block.
            if (connected)
                closeConnection();
        }
        catch (UpgradeException e) {
            log(6,"SEMediaApdu.destroy(...) : Exception detected => " + e.getMessage());
        }
        finally {
            if (seService != null)
                seService.shutdown();
            synchronized (lock) {
                serviceConnected = false;
            }
            seService = null;
            reader = null;
        }
        // Set only after the finally block, which lets a later initialize() run again.
        initialized = false;
    }

    /**
     * Closes a non-basic open channel, then the session if it is not already closed. Any failure
     * becomes an UpgradeException, but the finally block still marks the instance as disconnected,
     * so a retry reports "Not connected".
     */
    public void closeConnection()
            throws UpgradeException{

        log(3,"SEMediaApdu.closeConnection() ");

        if (!initialized)
            throw new UpgradeException("SEMediaApdu.closeConnection() => Not initialized");

        if (!connected)
            throw new UpgradeException("SEMediaApdu.closeConnection() => Not connected");

        try {

            if ( channel != null)
            {
                if ( !channel.isBasicChannel() && channel.isOpen() ) { //Logical Channel
                    log(3, "Closing Channel ...");
                    channel.close();
                }
            }
            channel = null;

            if (session != null)
            {
                if ( !session.isClosed() ) {
                    log(3, "Closing session ...");
                    session.close();
                }
            }

        } catch (Exception e) {
            log(5,"SEMediaApdu.closeConnection() => Exception : "+e.getMessage());
            e.printStackTrace();
            throw new UpgradeException("Unable to close properly SEMediaApdu !");
        }
        finally {
            session = null;
            connected = false;
            connectedAid = null;
            selectResponse = null;
        }
    }

    /**
     * Invokes the reflected Reader.reset on the current reader, so startSEMedia or openConnection2
     * must have selected one first.
     */
    public boolean resetReader () throws UpgradeException
    {
        boolean bReturn = false;

        log(3, "++ SEMediaApdu.doSEReset() ");

        if (resetMethod == null )
            throw new UpgradeException("OMAPI Reset not supported or not initialized");

        if (reader == null)
            throw new UpgradeException("No reader selected !");

        try {
            log(3, "calling OMAPI Reader Reset()...");
            Object result = resetMethod.invoke(reader);
            log(3, "OMAPI Reset terminated");
            // invoke returns a boxed Boolean. The null check guards the unboxing cast on the next
            // line.
            if ( result == null )
                throw new UpgradeException("OMAPI Reset failed (no result)");
            bReturn = (boolean) result;
            log(3, "OMAPI Reset return " + result);
            if ( !bReturn ) {
                // Example: a false result with resetStrict null is logged and returned as true,
                // while with resetStrict TRUE it throws "OMAPI Reset failed".
                if ( resetStrict == null || !resetStrict ) {
                    log(5,"OMAPI Reset failed (check deactivated)");
                    bReturn = true;
                }
                else
                    throw new UpgradeException("OMAPI Reset failed");
            }
            if ( resetDelay > 0) {
                log(2, "waiting " + resetDelay +"ms ...");
                Thread.sleep(resetDelay);
            }
        }
        catch (UpgradeException e) {
            throw e;
        }
        catch (Exception e) {
            log(5, "Exception during OMAPI Reader Reset : " + e.getMessage());
            e.printStackTrace();
            throw new UpgradeException("Exception during OMAPI Reader Reset");
        }

        log(3, "-- SEMediaApdu.doSEReset() ");

        return bReturn;
    }

    public boolean isConnected() {

        log(3,"SEMediaApdu.isConnected() ");
        return connected;
    }

}
