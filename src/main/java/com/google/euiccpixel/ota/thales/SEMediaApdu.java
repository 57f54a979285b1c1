/*
 * Bridges an APDU exchange interface to the Android OMAPI secure element service. initialize()
 * creates an SEService and blocks until its connect callback or a one-second timer wakes it, then
 * logs the readers and looks up Reader.reset() by reflection. startSEMedia() or openConnection()
 * then picks a reader that has a secure element present. openConnection() opens a session and a
 * logical channel for a hex AID, transmitApdu() sends hex commands on that channel, and
 * closeConnection(), stopSEMedia() and destroy() undo these steps in reverse. The expected call
 * order is setExtraParameters, initialize, start or open, transmit, close, stop, destroy; only the
 * service-ready flag is read and written under a monitor.
 */
package com.google.euiccpixel.ota.thales;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.util.Log;

import com.welrotec.handsetdev.hdlib.convertor.StringConvertor;
import com.valravel.device.cosupgrademanager.ICOSUpgradeManagerLog;
import com.valravel.device.cosupgrademanager.ISEMediaAPDU;
import com.valravel.device.cosupgrademanager.media.SEMediaException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

public class SEMediaApdu implements ISEMediaAPDU, SEService.OnConnectedListener {

	/**
	 * Key looked up in the extra parameters map. Its value is cast to String, so a value of
	 * another type fails with a ClassCastException when a reader is connected.
	 */
	static String PARAM_READER_NAME = "readerName";

	private SEService mSEService = null;
	private Reader mReader = null;
	private Session mSession = null;
	private Channel mChannel = null;
	private final ICOSUpgradeManagerLog mCosUpgradeManagerLog;

	/**
	 * Monitor for mServiceConnected. Both the connect callback and the timeout task notify on it
	 * to wake the thread blocked in waitForConnection().
	 */
	private Object mMutexSEServiceReady = new Object();
	private boolean mServiceConnected;
	private Timer mServiceConnectedTimer;
	private ServiceConnectionCountdownTask mCountdownTask = new ServiceConnectionCountdownTask();
	/**
	 * Timeout in milliseconds for the SEService connect callback. It is used both to schedule the
	 * countdown task and in the timeout error message.
	 */
	private final long SE_SERVICE_CONNECTION_TIME_OUT = 1000;
	private ContextWrapper mContext;
	private boolean mIsInitialized;
	private boolean mIsConnected;
	/**
	 * Hold the AID of the open channel and its select response as hex text. openConnection() fills
	 * them only after a full success, and closeConnection() clears them in its finally block.
	 */
	private String mAidSelected;
	private String mAidSelectedResponse;
	private Map<String, Object> mExtraParameters;
	private boolean mManageConnectionWithSameAID;

	/**
	 * Runs each SEService callback directly on the thread that delivers it, with no queue.
	 * onConnected() therefore executes synchronously inside this call.
	 */
	private Executor mExecutor = new Executor() {

		@Override
		public void execute(Runnable command) {
			writeLogMessage(Log.DEBUG, "SEMediaApdu => Executor - execute started()");
			command.run();
			writeLogMessage(Log.DEBUG, "SEMediaApdu => Executor - execute terminated()");
		}

	};

	private Method mMethodOMAPIReset;
	private Boolean mCheckOMAPIResetResult;
	private int mDelayAfterSEReset;

	/**
	 * The context is wrapped because SEService needs one. The flag is set under the monitor so
	 * that it is published to the callback thread.
	 */
	public SEMediaApdu(Context context, ICOSUpgradeManagerLog cosUpgradeManagerLog) {
		mContext = new ContextWrapper(context);
		mCosUpgradeManagerLog  = cosUpgradeManagerLog;
		synchronized (mMutexSEServiceReady) {
			mServiceConnected = false;
		}
	}

        /**
        * Set extra parameters required to use this interface
        */
	public void setExtraParameters(Map<String, Object> extraParameters) throws SEMediaException {

		// Parameters are read while a reader is connected, so they can only change before
		// initialize() or after destroy().
		if (mIsInitialized) {
			throw new SEMediaException("SEMediaApdu.setExtraParameters() => OMAPI initialized");
		}

		// Save new extra parameters for future use
		mExtraParameters = extraParameters;
	}
	
	@Override
	public void initialize() throws SEMediaException {

		writeLogMessage(Log.DEBUG, "SEMediaApdu.initialize()");
		if (mIsInitialized) {
			throw new SEMediaException("SEMediaApdu.initialize() => OMAPI already initialized");
		}

		// Cleared before the service is created. A callback that arrives early then sets it to
		// true, and waitForConnection() sees this and skips waiting.
		synchronized (mMutexSEServiceReady) {
			mServiceConnected = false;
		}

		writeLogMessage(Log.INFO, "SEMediaApdu.initialize() => creating SE Service component ...");
		mSEService = new SEService(mContext, mExecutor, this);
		writeLogMessage(Log.INFO, "SEMediaApdu.initialize() => Waiting SE Service is ready");
		// A new Timer is needed on each call because waitForConnection() cancels the previous one,
		// and a cancelled Timer cannot schedule again.
		mServiceConnectedTimer = new Timer();
		// A TimerTask can only be scheduled once
		mCountdownTask = new ServiceConnectionCountdownTask();
		mServiceConnectedTimer.schedule(mCountdownTask, SE_SERVICE_CONNECTION_TIME_OUT);

		// Waiting SE_Service connection during 'SE_SERVICE_CONNECTION_TIME_OUT'
		try {
			waitForConnection();
		} catch (SEMediaException e) {
			// On timeout the half-built service is shut down and dropped, so a later initialize()
			// call starts fresh. mIsInitialized is still false at this point.
			mSEService.shutdown();
			mSEService = null;
			throw e;
		}
		writeLogMessage(Log.INFO, "SEMediaApdu.initialize() => SEService ready");

		if (mSEService == null) {
			throw new SEMediaException("SEMediaApdu.initialize() => SEService is null");
		}

		synchronized (mMutexSEServiceReady) {
			if (!mServiceConnected) {
				throw new SEMediaException("SEMediaApdu.initialize() => Unable to be connected to SEService");
			}
		}

		writeLogMessage(Log.INFO, "OMAPI Release : " + mSEService.getVersion());

		// List all reader available
		listAllReaderAvailable();

		// Initialize Reset method (only for Android 30+)
		initOMAPIResetMethod();

		// Set last, so any exception thrown above leaves the object uninitialized and lets the
		// caller retry.
		mIsInitialized = true;
	}

	@Override
	/**
	 * Indicate if module is initialized
	 * @return true if module is initialized else false
	 */
	public boolean isInitialized() {
		return mIsInitialized;
	}
	
	@Override
	public void destroy() throws SEMediaException {

		writeLogMessage(Log.DEBUG, "SEMediaApdu.destroy() ");
		// Does nothing when not initialized, so calling it twice is harmless.
		if (mIsInitialized) {
			try {
				if (mIsConnected) {
					// closeConnection() clears mIsConnected and the session in its own finally
					// block even when it throws.
					closeConnection();
				}
			} catch (SEMediaException e) {
				writeLogMessage(Log.ERROR, "SEMediaApdu.destroy(...) : Exception detected => "
						+ e.getMessage());
			} finally {
				// Runs even when closing the connection fails. That error is logged, not
				// rethrown.
				if (mSEService != null) {
					mSEService.shutdown();
				}
				synchronized (mMutexSEServiceReady) {
					mServiceConnected = false;
				}
				mSEService = null;
				mReader = null;
			}
			mIsInitialized = false;
		}
	}

	@Override
	/**
	 * Start the interface to the secure element
	 */
	public void startSEMedia() throws SEMediaException {

		writeLogMessage(Log.DEBUG, "++ SEMediaApdu.startSEMedia() ");

		String readerName = null;

		// Starting twice fails; call stopSEMedia() first to pick another reader.
		if (mReader != null) {
			throw new SEMediaException("Reader already started !");
		}

		if ((mExtraParameters != null) && (mExtraParameters.containsKey(PARAM_READER_NAME))) {
			readerName = (String) mExtraParameters.get(PARAM_READER_NAME);
			writeLogMessage(Log.DEBUG, "SE Reader name : " + readerName);
		}

		// A missing or empty name lets connectReader() take the first reader that has a secure
		// element.
		mReader = connectReader(readerName);

		if (mReader == null) {
			throw new SEMediaException("No reader selected !");
		}

		writeLogMessage(Log.DEBUG, "-- SEMediaApdu.startSEMedia() ");
	}

	/**
	 * Indicate if reader media is started
	 * 
	 * @return true if reader is started else false.
	 */
	public boolean isStarted() {
		writeLogMessage(Log.DEBUG, "SEMediaApdu.isStarted()");
		return (mReader != null);
	}

	@Override
	/**
	 * Stop the interface to the secure element
	 */
	public void stopSEMedia() throws SEMediaException {

		writeLogMessage(Log.DEBUG, "++ SEMediaApdu.stopSEMedia() ");

		// Stopping when no reader is set does nothing. An open connection is closed first, so no
		// channel is left on a dropped reader.
		if (mReader != null) {
			if (mIsConnected) {
				writeLogMessage(Log.INFO, "connection not closed => do it");
				closeConnection();
			}

			writeLogMessage(Log.DEBUG, "Stop using '" + mReader.getName() + "' ...");
			mReader = null;
		}

		writeLogMessage(Log.DEBUG, "-- SEMediaApdu.stopSEMedia() ");

	}

	@Override
	/**
	 * Open a logical channel selecting the AID passed in parameter
	 * @param aid String which contains value of selected Aid
	 * @return the answer of card to selectAid in String representation (ex: "A0A1A2")
	 */
	public String openConnection(final String aid) throws SEMediaException {

		String response = null;

		writeLogMessage(Log.DEBUG, "SEMediaApdu.openConnection() ");

		if (aid == null) {
			throw new SEMediaException("SEMediaApdu.openConnection() => null AID");
		}

		writeLogMessage(Log.INFO, String.format("SEMediaApdu.openConnection(aid=%s)", aid));

		// Sanity check
		if (!mIsInitialized) {
			throw new SEMediaException("SEMediaApdu.openConnection() => Not initialized");
		}

		// Starts a reader implicitly, but only when a reader name was configured. Otherwise the
		// caller must have called startSEMedia() first.
		if (mReader == null) {

			String readerName = null;
			if ((mExtraParameters != null) && (mExtraParameters.containsKey(PARAM_READER_NAME))) {
				readerName = (String) mExtraParameters.get(PARAM_READER_NAME);
				writeLogMessage(Log.DEBUG, "SE Reader name : " + readerName);
			}
			else {
				throw new SEMediaException("SEMediaApdu.openConnection() => Reader not started!");
			}

			mReader = connectReader(readerName);

			if (mReader == null) {
				throw new SEMediaException("SEMediaApdu.openConnection() => Reader not started!");
			}
		}

		// Turns the hex AID into raw bytes, for example "A0000001" into four bytes, before the
		// logical channel is opened.
		byte[] aidBytes = StringConvertor.hexStringToByteArray(aid);

		// A second open never reuses or replaces an open channel. With
		// mManageConnectionWithSameAID false, every repeat call throws. When it is true, the
		// cached select response is returned, but only for the same AID, compared without regard
		// to case.
		if (mIsConnected) {
			/** if already connected
			 * 	either return the last reponse
			 * 	either return an exception
			 */
			if (!mManageConnectionWithSameAID) {
				if (aid.equalsIgnoreCase(mAidSelected)) {
					throw new SEMediaException("SEMediaApdu.openConnection() => Already connected (same AID)");
				} else {
					throw new SEMediaException("SEMediaApdu.openConnection() => Already connected (another AID)");
				}
			} else {
				if (aid.equalsIgnoreCase(mAidSelected)) {
					writeLogMessage(Log.DEBUG, "SEMediaApdu.openConnection() => Already connected to this AID");
					return mAidSelectedResponse;
				} else {
					throw new SEMediaException("SEMediaApdu.openConnection() => Already connected to another AID");
				}
			}
		}

		writeLogMessage(Log.DEBUG, "Connecting to secure element reader '" + mReader.getName() + "' ...");

		try {
			// Each successful open creates its own session. The session is released again whenever
			// the channel step below fails.
			mSession = mReader.openSession();
			writeLogMessage(Log.DEBUG, "Session opened with the reader");
		} catch (IOException e) {
			writeLogMessage(Log.WARN, "SEMediaApdu.openConnection() => IOEXception : " + e.getMessage());
			e.printStackTrace();
			throw new SEMediaException("Unable to open session with the reader (IOException) !");
		}

		try {
			// Sanity check => verify session is still alive
			if (mSession.isClosed()) {
				writeLogMessage(Log.WARN, "Session seems to be closed !");
			}
			// OMAPI sends SELECT for the AID on a new logical channel. A missing applet shows up
			// as NoSuchElementException or a null channel, and both are handled below.
			mChannel = mSession.openLogicalChannel(aidBytes);

		} catch (final IllegalStateException
				| IllegalArgumentException
				| SecurityException
				| NoSuchElementException
				| UnsupportedOperationException
				| IOException e) {

			writeLogMessage(Log.WARN, "openConnection() failed: " + e.getClass().getSimpleName() + ":" + e.getMessage());
			// The session is closed and cleared so that the failure leaves no half-open state
			// behind. mIsConnected is still false here.
			releaseSession();
			throw new SEMediaException("Unable to Open Logical Channel with the reader -> " + e.getClass().getSimpleName());
		}

		if (mChannel == null) {
			writeLogMessage(Log.WARN, "openConnection() failed: AID not found");
			releaseSession();
			throw new SEMediaException("Unable to Open Logical Channel with the reader !");
		}

		// The select response includes the status word and is returned to the caller as
		// uppercase-free hex with no spaces, as converted by the helper.
		byte[] responseBytes = mChannel.getSelectResponse();
		if (responseBytes == null) {
			releaseSession();
			throw new SEMediaException("No response received when Open Logical Channel !");
		}

		response = StringConvertor.bytesToStringWithoutSpace(responseBytes);

		writeLogMessage(Log.DEBUG, "SEMediaApdu.openConnection() => Response = " + response);

		mAidSelected = aid;
		mAidSelectedResponse = response;
		// Set only after every step has succeeded, so transmitApdu() and closeConnection() never
		// see a connection without a channel.
		mIsConnected = true;

		return response;
	}

	/**
	 * Closing the session also closes channels opened on it, so clearing mChannel keeps the fields
	 * consistent.
	 */
	private void releaseSession() {
		if (mSession != null) {
			mSession.close();
		}
		mSession = null;
		mChannel = null;
	}

	/**
	 * Returns the first reader whose name starts with readerName and that reports a secure element
	 * present, or null when none matches. An empty or null list throws instead. For example, with
	 * readers "SIM1" (absent) and "SIM2" (present) and name "SIM", SIM1 is skipped and SIM2 is
	 * returned.
	 */
	private Reader connectReader(String readerName) throws SEMediaException {

		Reader selectedReader = null;
		boolean readerSelected = false;

		writeLogMessage(Log.DEBUG, "++ SEMediaApdu.connectReader() ");

		// Sanity check
		if (mSEService == null) {
			throw new SEMediaException("OMAPI SEService not initialized");
		}

		if ((readerName == null) || (readerName.length() <= 0)) {
			writeLogMessage(Log.DEBUG, "No reader name configured => using first reader available");
		} else {
			writeLogMessage(Log.DEBUG, "Searching reader name compliant with '" + readerName + "'");
		}

		Reader[] readers = mSEService.getReaders();

		// Sanity check
		if ((readers == null) || (readers.length == 0)) {
			writeLogMessage(Log.INFO, "SEMediaApdu.connectReader() => No reader available !");
			throw new SEMediaException("No reader available !");
		}

		// Search Reader compliant with incoming reader
		for (Reader reader : readers) {
			writeLogMessage(Log.INFO, "Reader found : '" + reader.getName() + "' => SecureElement:"
					+ (reader.isSecureElementPresent() ? "present" : "absent"));
			if (!readerSelected) {

				// The match is by prefix, so the name "SIM" matches any reader whose name starts
				// with "SIM". A null or empty name matches every reader.
				if ((readerName == null) || (readerName.length() == 0) || (reader.getName().startsWith(readerName))) {

					// If Secure Element is present on the reader
					if (reader.isSecureElementPresent()) {
						readerSelected = true;
						writeLogMessage(Log.INFO, "Reader Selected : '" + reader.getName()
								+ "' (Secure Element present)");
						selectedReader = reader;
						break;
					} else {
						writeLogMessage(Log.WARN, "Unable to select Reader '" + reader.getName()
								+ "' (No Secure Element present)");
					}
				}
			}
		}

		writeLogMessage(Log.DEBUG, "-- SEMediaApdu.connectReader() ");

		return selectedReader;
	}

	/**
	 * Indicate if a connection is open
	 * @return true if a connection is open else false
	 */
	public boolean isConnected() {
		writeLogMessage(Log.DEBUG, "SEMediaApdu.isConnected() ");
		return mIsConnected;
	}

	/**
	 * Invokes the reflected Reader.reset() on the current reader. A false result throws only when
	 * mCheckOMAPIResetResult is true; when it is null or false, the failure is logged and reported
	 * as true.
	 */
	public boolean doSEReset() throws SEMediaException {

		boolean resetResult = false;

		writeLogMessage(Log.DEBUG, "++ SEMediaApdu.doSEReset() ");

		// Sanity check
		if (mMethodOMAPIReset == null) {
			throw new SEMediaException("OMAPI Reset not supported or not initialized");
		}

		if (mReader == null) {
			throw new SEMediaException("No reader selected !");
		}

		try {
			writeLogMessage(Log.DEBUG, "calling OMAPI Reader Reset()...");
			// Reflection is used because reset() is looked up at runtime rather than called
			// directly. Any reflection failure lands in the generic catch below.
			Object objectResponse = mMethodOMAPIReset.invoke(mReader);
			writeLogMessage(Log.DEBUG, "OMAPI Reset terminated");

			if (objectResponse != null) {

				resetResult = ((Boolean) objectResponse).booleanValue();
				writeLogMessage(Log.DEBUG, "OMAPI Reset return " + resetResult);

				if (!resetResult) {
					if ((mCheckOMAPIResetResult != null) && (mCheckOMAPIResetResult)) {
						throw new SEMediaException("OMAPI Reset failed");
					} else {
						resetResult = true;
						writeLogMessage(Log.WARN, "OMAPI Reset failed (check deactivated)");
					}

				}

				// A positive delay is slept out after the reset. An interrupt during the sleep is
				// caught below and reported as a reset exception.
				if (mDelayAfterSEReset > 0) {
					writeLogMessage(Log.VERBOSE, "waiting " + mDelayAfterSEReset + "ms ...");
					Thread.sleep(mDelayAfterSEReset);
				}

			} else {
				throw new SEMediaException("OMAPI Reset failed (no result)");
			}
		} catch (SEMediaException se) {
			throw se;
		} catch (Exception e) {
			writeLogMessage(Log.WARN, "Exception during OMAPI Reader Reset : " + e.getMessage());
			e.printStackTrace();
			throw new SEMediaException("Exception during OMAPI Reader Reset");
		}

		writeLogMessage(Log.DEBUG, "-- SEMediaApdu.doSEReset() ");

		return resetResult;
	}

	@Override
	/**
	 * Close the logical channel
	 */
	public void closeConnection() throws SEMediaException {

		writeLogMessage(Log.DEBUG, "SEMediaApdu.closeConnection() ");

		// Sanity check
		if (!mIsInitialized) {
			throw new SEMediaException("SEMediaApdu.closeConnection() => Not initialized");
		}

		if (!mIsConnected) {
			throw new SEMediaException("SEMediaApdu.closeConnection() => Not connected");
		}

		try {

			// Only non-basic, open channels are closed explicitly. The session close below covers
			// the rest.
			if ((mChannel != null) && (!(mChannel.isBasicChannel())) && (mChannel.isOpen())) {
				writeLogMessage(Log.DEBUG, "Closing Channel ...");
				// => the basic channel is not closed
				mChannel.close();
			}

			mChannel = null;

			if ((mSession != null) && (!mSession.isClosed())) {
				writeLogMessage(Log.DEBUG, "Closing session ...");
				mSession.close();
			}
		} catch (Exception e) {
			writeLogMessage(Log.WARN, "SEMediaApdu.closeConnection() => Exception : " + e.getMessage());
			e.printStackTrace();
			throw new SEMediaException("Unable to close properly SEMediaApdu !");
		} finally {
			// Runs even when a close throws, so the object is always left disconnected and a new
			// openConnection() can proceed.
			mSession = null;
			mIsConnected = false;
			mAidSelected = null;
			mAidSelectedResponse = null;
		}

	}

	@Override
	/**
	 * Send an APDU to the card previously selected
	 * @param apduCommand String which contains value of the APDU to transmit to the secure element
	 * @return the answer of the secure element in String representation (ex: "A0A1A2")
	 */
	public String transmitApdu(final String apduCommand) throws SEMediaException {

		String responseString = null;

		writeLogMessage(Log.DEBUG, "SEMediaApdu.transmitApdu() ");

		// Sanity check
		if (apduCommand == null) {
			throw new SEMediaException("SEMediaApdu.transmitApdu() => null apduCommand");
		}

		if (!mIsInitialized) {
			throw new SEMediaException("SEMediaApdu.transmitApdu() => Not initialized");
		}

		if (!mIsConnected) {
			throw new SEMediaException("SEMediaApdu.transmitApdu() => Not connected");
		}

		try {
			// The command is converted from hex to bytes and the response back to hex. Only
			// IOException is wrapped; runtime errors from the channel pass through unchanged.
			final byte[] apduCommandByte = StringConvertor.hexStringToByteArray(apduCommand);
			writeLogMessage(Log.DEBUG, "transmitApdu() APDU-C => " + StringConvertor.bytesToStringWithoutSpace(apduCommandByte));
			final byte[] apduResponseByte = mChannel.transmit(apduCommandByte);
			responseString = StringConvertor.bytesToStringWithoutSpace(apduResponseByte);
			writeLogMessage(Log.DEBUG, "transmitApdu() APDU-R => " + responseString);

		} catch (IOException e) {
			writeLogMessage(Log.ERROR, "transmitApdu() => IOException : " + e.getMessage());
			e.printStackTrace();
			throw new SEMediaException("Unable to transmit APDU (IOException) !");
		}

		return responseString;
	}

	/**
	 * Waits once on the monitor. It is woken either by onConnected() or by the countdown task
	 * after SE_SERVICE_CONNECTION_TIME_OUT ms. The flag is re-read afterwards to tell these two
	 * apart.
	 */
	private void waitForConnection() throws SEMediaException {

		synchronized (mMutexSEServiceReady) {

			if (!mServiceConnected) {
				try {
					// Releases the monitor while waiting, which lets onConnected() and the
					// countdown task acquire it and notify.
					mMutexSEServiceReady.wait();
				} catch (InterruptedException e) {
					// An interrupt is only logged. The flag check below then decides whether the
					// call fails.
					writeLogMessage(Log.ERROR, "waitForConnection() => InterruptedException : " + e.getMessage());
				}
			}

			// Cancel countdown
			if (mServiceConnectedTimer != null) {
				// The timer is cancelled on every path, so a countdown cannot fire later against a
				// monitor that is no longer being waited on.
				mServiceConnectedTimer.cancel();
			}

			if (!mServiceConnected) {
				throw new SEMediaException("Service could not be connected after " + SE_SERVICE_CONNECTION_TIME_OUT
						+ " ms");
			}
		}
	}

	@Override
	/**
	 * Launched when the class SEService is successfully initialized.
	 */
	public void onConnected() {

		writeLogMessage(Log.INFO, "++ SEMediaApdu.onConnected()");

		// The flag is set before notifying, so the waiter reads true when it wakes. It also covers
		// a callback that arrives before the wait starts.
		synchronized (mMutexSEServiceReady) {
			mServiceConnected = true;
			mMutexSEServiceReady.notify();
		}

		writeLogMessage(Log.INFO, "-- SEMediaApdu.onConnected()");
	}

	/**
	 * Wakes up the thread waiting for the SE service connection once the timeout has elapsed
	 */
	class ServiceConnectionCountdownTask extends TimerTask {
		@Override
		public void run() {

			// Wakes the waiter without setting the flag, which makes waitForConnection() report a
			// timeout.
			synchronized (mMutexSEServiceReady) {
				mMutexSEServiceReady.notifyAll();
			}
		}
	}

	private void listAllReaderAvailable() {

		writeLogMessage(Log.DEBUG, "++ SEMediaApdu.listAllReaderAvailable()");

		try {

			writeLogMessage(Log.DEBUG, "## List all readers available ...");
			// Reads the reader list purely for logging. Any exception is swallowed below so that
			// initialize() can continue.
			Reader[] readers = mSEService.getReaders();

			if ((readers != null) && (readers.length != 0)) {

				writeLogMessage(Log.INFO, "Reader found : " + readers.length);
				for (Reader reader : readers) {
					writeLogMessage(Log.INFO, " * Reader '" + reader.getName() + "' => SecureElement:"
							+ (reader.isSecureElementPresent() ? "present" : "absent"));
				}
			} else {
				writeLogMessage(Log.WARN, "No reader found ! ");
			}

		} catch (Exception e) {
			writeLogMessage(Log.ERROR, "Exception detected : " + e.getMessage());
			e.printStackTrace();
		}

		writeLogMessage(Log.DEBUG, "-- SEMediaApdu.listAllReaderAvailable()");
	}

	private void initOMAPIResetMethod() {

		writeLogMessage(Log.INFO, "++ SEMediaApdu.initOMAPIResetMethod()");

		// Reader.reset() is only looked up on Android 30 and above
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

			try {
				writeLogMessage(Log.DEBUG,
						"## Try to retrieve method reset() by using getDeclaredMethod mechanism ...");
				// The method stays null when the lookup fails. doSEReset() checks for that and
				// throws.
				Class readerClass = Class.forName("android.se.omapi.Reader");
				mMethodOMAPIReset = readerClass.getDeclaredMethod("reset");
				writeLogMessage(Log.DEBUG, "method reset() : "
						+ ((mMethodOMAPIReset != null) ? "found" : "not found"));

			} catch (SecurityException e) {
				writeLogMessage(Log.WARN, "SecurityException detected : " + e.getMessage());

			} catch (NoSuchMethodException e) {
				writeLogMessage(Log.WARN, "NoSuchMethodException detected : " + e.getMessage());

			} catch (Exception e) {
				writeLogMessage(Log.WARN, "Exception detected : " + e.getMessage());
			}

			if (mMethodOMAPIReset == null) {
				writeLogMessage(Log.WARN, "reset not available");
			}

		}

		writeLogMessage(Log.INFO, "-- SEMediaApdu.initOMAPIResetMethod()");
	}

	private void writeLogMessage(int logLevel, String message) {
		// Serialises log writes from the caller thread and the callback thread. Each message gets
		// the class tag prefix, and it is dropped when no logger was given.
		synchronized (this) {
			if (mCosUpgradeManagerLog != null) {
				mCosUpgradeManagerLog.writeLogMessage(logLevel, (" [SEMediaApdu] " + message));
			}
		}
	}
}
