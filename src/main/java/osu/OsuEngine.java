/*
 * Runs an OS update on a card over an APDU channel, resuming from wherever an earlier attempt
 * stopped. Callers fill the public static fields (derFsn, derRsn, updateInfo, updateMode,
 * updateType, indexes, interrupted) and then call execute. execute checks those fields, compares
 * the DER serial numbers with the card's values in validateUpdate, and picks a start state through
 * detectOsuState and its per-type helpers. processUpdate then prepares the modem and logging and
 * runs the steps from that state onward. The steps are backup, trigger, step 1 to 3 and restore,
 * chained by switch fall-through, and finishUpdate always ends the run. All state is static and
 * shared, so reset clears it between runs.
 */
package osu;

import android.util.Log;

import app.asn1.constrain.UpdateScript;
import com.app.common.asn1.codec.der.util.ByteUtils;
import app.apdu.HexUtils;
import app.osu.OsuStatus;
import osu.apdu.ApduHelper;
import com.app.osu.apdu.ReaderChannel;
import com.app.osu.engine.OSUCore.OSUWorker;
import com.app.osu.model.NfcConfig;
import com.app.osu.model.NfcState;
import com.app.osu.model.UpdateInfo;
import app.text.StringHelper;

import java.util.Iterator;

public class OsuEngine {


	static {
		// Runs once when the class is loaded, before any static field here is read.
		NfcConfig.init();
	}

	public static final boolean DEBUG = true;


	private static final String TAG = "OSU-OsuEngine";

	/**
	 * -1 means unset (see isUnset); execute refuses to run while this or derRsn is -1.
	 */
	public static int derFsn = -1;

	public static int derRsn = -1;

	/**
	 * Card-reported update info (jrsn, jcsn, jfsn, step, tag90) that every detection method reads;
	 * must be set before execute.
	 */
	public static UpdateInfo updateInfo = null;

	public static AmdhMode updateMode = AmdhMode.INVALID;

	public static UpdateType updateType = UpdateType.INVALID;

	/**
	 * True when a previous attempt was cut off. It turns a matching validateUpdate into
	 * INCOMPLETE_UPDATE, selects AMDH_RESTORE in the detectors, and is passed to shouldSkip during
	 * backup.
	 */
	public static boolean interrupted = false;

	/**
	 * Index into worker.scripts of the AMD-H backup script used by backupAmdh.
	 */
	public static int amdhIndex = -1;

	/**
	 * Passed to the worker's restoreAmdh in both restore paths of processUpdate.
	 */
	public static int restoreIndex = -1;

	public static int updateIndex = -1;

	public static int stepIndex = -1;

	/**
	 * This routine will determine the OSU state and run the update from there
	 * @param worker  is the worker instance used to perform actual OSU
	 * @return status of the operation
	 */
	public static OsuStatus execute(ApduSender worker) {
		String error = null;
		final String failure = "OSU-Engine has not filled the Enough IInformation";
		// The worker is cast to OSUWorker later in processUpdate, so a non-null worker must also
		// be an OSUWorker at runtime.
		if (worker == null || updateInfo == null) {
			error = "Steps Worker Not Assigned or UAI info not Initilized";
			Log.e(TAG, error);
			return OsuStatus.OSU_STATUS_FAILED;
		}
		// Kept as FAILED so the early return below reports failure.
		OsuStatus status = OsuStatus.OSU_STATUS_FAILED;
		if (DEBUG) Log.d(TAG, StringHelper.newBuilder("OsuEngine start DERRSN : ").append(derRsn)
				.append(" DERFSN : ").append(derFsn).append(" JRSN : ").append(updateInfo.jrsn)
				.append(" JCSN : ").append(updateInfo.jcsn).append(" JFSN : ")
				.append(updateInfo.jfsn).toString());
		if (isUnset(derFsn) ||isUnset(derRsn) || updateInfo == null
				|| (updateMode == AmdhMode.INVALID) || (updateType == UpdateType.INVALID)) {
			Log.e(TAG, failure);
			return status;
		} else {
			status = validateUpdate();
			// INCOMPLETE_UPDATE is let through on purpose so an interrupted run can resume;
			// ALREADY_UPDATED and INVALID_UPDATE stop here.
			if(status != OsuStatus.OSU_STATUS_SUCCESS && status != OsuStatus.OSU_STATUS_INCOMPLETE_UPDATE ) {
				Log.e(TAG, "Invalid DER for Current OS or Already Updated");
				return status;
			}
		}
		// Only a concrete start state reaches processUpdate; UPDATED and INVALID return straight
		// away.
		UpdateState osuState = detectOsuState();
		switch (osuState) {
		case UPDATED:
			if (DEBUG) Log.d(TAG, "OSU Already Updated");
			return OsuStatus.OSU_STATUS_ALREADY_UPDATED;
		case INVALID:
			Log.e(TAG, "Invalid State");
			return OsuStatus.OSU_STATUS_FAILED;
		default:
			break;
		}

		return processUpdate(osuState, worker);
	}

	/**
	 *
	 * @param state of OSU
	 * @param worker is the steps handler
	 * @return the status of processing the steps from the given state onwards
	 */
	private static OsuStatus processUpdate(UpdateState state, ApduSender worker) {
		if (DEBUG) Log.d(TAG, "processUpdate Entry");
		OsuStatus status = OsuStatus.OSU_STATUS_UNKNOWN;
		if (DEBUG) Log.d(TAG, "preparing for OSU Actual Update");
		// Preparation runs before every start state, including resumed ones, because the modem
		// mode and the log session are not kept between runs.
		status = prepareForOsu((OSUWorker)worker);
		if (status != OsuStatus.OSU_STATUS_SUCCESS) {
			Log.e(TAG, "OSU Actual Update preparation failed");
			return status;
		}
		switch (state) {
		// The cases have no break between them, so entering at any state also runs every later
		// step. For example, AMDH_BACKUP runs initialize, backup, trigger and then step 1 onward.
		case AMDH_BACKUP:
			if (DEBUG) Log.d(TAG, "performing JCI CCI Step");
			status = ((OSUWorker)worker).initialize();
			if (status != OsuStatus.OSU_STATUS_SUCCESS) {
				Log.e(TAG, "OSU Engine Failed to perform JCI CCI");
				return status;
			}
		case RESUME_INTERRUPTED_BACKUP:
			if (DEBUG) Log.i(TAG, "Performing AMD-H Backup");
			status = backupAmdh((OSUWorker)worker, amdhIndex, interrupted);
			if (status != OsuStatus.OSU_STATUS_SUCCESS) {
				Log.e(TAG, "OSU Engine Failed to perform AMD-H BackuUp");
				return status;
			}
		// An AMD-H run that reached here from the backup path has already called initialize, so
		// initialize runs here again only in NORMAL mode.
		case INIT:
			if (updateMode == AmdhMode.NORMAL) {
				if (DEBUG) Log.d(TAG, "performing JCI CCI Step");
				status = ((OSUWorker)worker).initialize();
				if (status != OsuStatus.OSU_STATUS_SUCCESS) {
					Log.e(TAG, "OSU Engine Failed to perform JCI CCI");
					return status;
				}
			}
			if (DEBUG) Log.d(TAG, "performing OSU Trigger Step");
			status = triggerInternalOsu((OSUWorker)worker);
			if (status != OsuStatus.OSU_STATUS_SUCCESS) {
				Log.e(TAG, "OSU Engine Failed to perform OSU Trigger");
				return status;
			}
		// Step numbers are sent as a byte argument to triggerStep.
		case STEP1:
			if (DEBUG) Log.d(TAG, "performing OSU Step 1");
			status = ((OSUWorker)worker).triggerStep((byte)1);
			if (status != OsuStatus.OSU_STATUS_SUCCESS) {
				Log.e(TAG, "OSU Engine Failed to perform OSU Step 1");
				return status;
			}
			// One-step updates stop after step 1. They restore AMD-H first when in AMDH mode and
			// then go to finishUpdate.
			if (updateType == UpdateType.ONESTEP_REAL || updateType == UpdateType.ONESTEP_SELF) {
				if (DEBUG) Log.d(TAG, "OSU Engine Only 1 Step update");
				if (updateMode == AmdhMode.AMDH) {
					if (DEBUG) Log.i(TAG, "Performing AMD-H Restore");
					status = ((OSUWorker)worker).restoreAmdh(restoreIndex);
					if (status != OsuStatus.OSU_STATUS_SUCCESS) {
						Log.e(TAG, "OSU Engine Failed to perform Restore");
						return status;
					}
				}
				break;
			}
		case STEP2:
			if (DEBUG) Log.d(TAG, "performing OSU Step 2");
			status = ((OSUWorker)worker).triggerStep((byte)2);
			if (status != OsuStatus.OSU_STATUS_SUCCESS) {
				Log.e(TAG, "OSU Engine Failed to perform OSU Step 2");
				return status;
			}
		case STEP3:
			if (DEBUG) Log.d(TAG, "performing OSU Step 3");
			status = ((OSUWorker)worker).triggerStep((byte)3);
			if (status != OsuStatus.OSU_STATUS_SUCCESS) {
				Log.e(TAG, "OSU Engine Failed to perform OSU Step 3");
				return status;
			}
			// In NORMAL mode the run ends after step 3; in AMDH mode it falls through into the
			// restore.
			if (updateMode != AmdhMode.AMDH) {
				break;
			}
		case AMDH_RESTORE:
			if (DEBUG) Log.i(TAG, "Performing AMD-H Restore");
			status = ((OSUWorker)worker).restoreAmdh(restoreIndex);
			if (status != OsuStatus.OSU_STATUS_SUCCESS) {
				Log.e(TAG, "OSU Engine Failed to perform Restore");
				return status;
			}
			break;
		// Any other state, such as RESUME_INTERRUPTED_RESTORE, only logs here; finishUpdate still
		// runs afterwards.
		default:
			Log.e(TAG, "OSU Engine Failed with Invalid Step");
			break;
		}

		if (DEBUG) Log.d(TAG, "OsuEngine Performing finishUpdate");
		// Its result is the result of the whole update, whichever start state was used.
		status = finishUpdate((OSUWorker)worker);
		if (status != OsuStatus.OSU_STATUS_SUCCESS) {
			Log.e(TAG, "OSU Engine Failed to FinishOSUpdate");
			return status;
		}
		return status;
	}

	/**
	 * Switches the modem to direct mode and opens the log session for the worker
	 * @param worker is the steps handler
	 * @return status of the preparation
	 */
	private static OsuStatus prepareForOsu(OSUWorker worker) {
		OSUCore core = worker.core;
		// Both conditions must hold: a modem object on the core and a true result from
		// NfcState.setEnabled; otherwise FAILED is returned without touching the modem.
		if (core.modem != null && NfcState.setEnabled(true, core.context)) {
			core.modem.setDirectMode(true);
			// The NfcConfig instance is created only once, on first use, with the core's context.
			if (NfcConfig.instance == null) {
				NfcConfig.create(core.context);
			}
			// The core takes over NfcConfig's shared session, so later sends on this core use the
			// same log session.
			core.session = NfcConfig.session;
			NfcConfig.log(worker.name, false);
			return OsuStatus.OSU_STATUS_SUCCESS;
		}
		if (OSUCore.DEBUG) Log.d("OSU-OSUCore", "Worker prepareForOsu Failed");
		return OsuStatus.OSU_STATUS_FAILED;
	}

	/**
	 * Sends the AMD-H backup script stored at the given index
	 * @param worker is the steps handler
	 * @param index of the backup script
	 * @param wasInterrupted tells whether a previous update was interrupted
	 * @return status of the backup
	 */
	private static OsuStatus backupAmdh(OSUWorker worker, int index, boolean wasInterrupted) {
		if (OSUCore.DEBUG) Log.d("OSU-OSUCore", "Triggering AmdH Backup at Index : " + index);
		OsuStatus status = OsuStatus.OSU_STATUS_FAILED;
		try {
			status = OSUCore.checkConnection(worker.core);
			if (status != OsuStatus.OSU_STATUS_SUCCESS) {
				return status;
			}
			// amdhIndex selects the script, so it must be set to a valid index before execute
			// reaches the backup.
			UpdateScript script = worker.scripts.getScript(index);
			NfcConfig.log("eUICC Backup", true);
			// TAG90 bits above the low nibble: continue the interrupted backup
			if (updateInfo.tag90Present && (updateInfo.tag90Value & ~0xf) != 0) {
				if (OSUCore.DEBUG) Log.d("OSU-OSUCore", " AmdH Backup Interrupted ");
				return OSUCore.resumeBackup(worker.core, script);
			}
			Iterator<String> iterator = script.commands.iterator();
			while (iterator.hasNext()) {
				byte[] command = ByteUtils.hexToBytes(iterator.next());
				// Commands the core decides were already sent before an interruption are skipped
				// without transmitting.
				if (OSUCore.shouldSkip(worker.core, command, wasInterrupted)) {
					continue;
				}
				if (OSUCore.DEBUG) Log.d("OSU-OSUCore", "Sending : " + HexUtils.toHex(command, 0));
				// The shutdown check runs both before and after transmit, so a shutdown during the
				// exchange stops the loop without reading the response.
				if (OSUCore.isShuttingDown(worker.core)) {
					return OsuStatus.OSU_STATUS_SHUTTING_DOWN;
				}
				byte[] response = ((ReaderChannel) worker.core.channel).transmit(command);
				if (OSUCore.isShuttingDown(worker.core)) {
					return OsuStatus.OSU_STATUS_SHUTTING_DOWN;
				}
				if (OSUCore.DEBUG && response != null) {
					Log.d("OSU-OSUCore", "Response : " + HexUtils.toHex(response, 0));
				}
				NfcConfig.log(response, false);
				// status word 6900: the backup is already saved on the card
				if (OSUCore.hasStatus(worker.core, response, new byte[]{105, 0})) {
					if (OSUCore.DEBUG) Log.d("OSU-OSUCore", "Save already Done skipping save");
					return OsuStatus.OSU_STATUS_SUCCESS;
				}
				// any status word other than 9000 aborts the backup
				if (!OSUCore.hasStatus(worker.core, response, new byte[]{-112, 0})) {
					return OsuStatus.OSU_STATUS_FAILED;
				}
			}
			return OsuStatus.OSU_STATUS_SUCCESS;
		} catch (Exception e) {
			// Any exception, such as a bad hex command or a channel error, becomes UNKNOWN and not
			// FAILED.
			e.printStackTrace();
			return OsuStatus.OSU_STATUS_UNKNOWN;
		}
	}

	/**
	 * Sends the command that triggers the OSU on the card
	 * @param worker is the steps handler
	 * @return status of the trigger
	 */
	private static OsuStatus triggerInternalOsu(OSUWorker worker) {
		OsuStatus status = OsuStatus.OSU_STATUS_FAILED;
		try {
			status = OSUCore.checkConnection(worker.core);
			if (status != OsuStatus.OSU_STATUS_SUCCESS) {
				return status;
			}
			byte[] command = {79, 112, -128, 19, 4, -34, -83, -66, -17};
			// The fixed trigger command is sent wrapped by ApduHelper when the core's wrapApdu
			// flag is set, and raw otherwise.
			byte[] apdu = worker.core.wrapApdu ? ApduHelper.wrap(command) : command;
			status = OSUCore.sendCommand(worker.core, apdu);
			if (status != OsuStatus.OSU_STATUS_SUCCESS) {
				if (OSUCore.DEBUG) Log.d("OSU-OSUCore", "Trigger OSU Failed");
				return status;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return OsuStatus.OSU_STATUS_UNKNOWN;
		}
		return OsuStatus.OSU_STATUS_SUCCESS;
	}

	/**
	 * Completes the OS update on the card
	 * @param worker is the steps handler
	 * @return status of the completion
	 */
	private static OsuStatus finishUpdate(OSUWorker worker) {
		OsuStatus status = OsuStatus.OSU_STATUS_FAILED;
		try {
			status = OSUCore.checkConnection(worker.core);
			// FAILED is returned if the connection is down or completeUpdate returns false;
			// otherwise the connection status is passed on.
			if (status == OsuStatus.OSU_STATUS_SUCCESS && !worker.core.completeUpdate()) {
				status = OsuStatus.OSU_STATUS_FAILED;
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = OsuStatus.OSU_STATUS_UNKNOWN;
		}
		return status;
	}

	/**
	 * This routine will determine the starting point of the OSU
	 * @return enum tells which stage of OSU would be performed next
	 */
	private static UpdateState detectOsuState() {
		UpdateState state = UpdateState.INVALID;
		// Repeats execute's checks so the detector can be called on its own.
		if (updateInfo == null || isUnset(derRsn) || isUnset(derFsn)) {
			Log.e(TAG, "OSU Engine Pre-Condition Failed");
			return state;
		}
		switch (updateType) {
		case SELF:
			state = detectOsuStateinSelf();
			break;
		case REAL:
			state = detectOsuStateinReal();
			break;
		case ONESTEP_REAL:
		case ONESTEP_SELF:
			state = detectOsuStateinOneStep();
			break;
		default:
			Log.e(TAG, "OSU Engine Pre-Condition Failed invalid update type");
			break;
		}
		return state;
	}


	/**
	 * Picks the start state for one-step updates from updateInfo.step: 90 means not started, and
	 * any other value resumes at STEP1.
	 */
	private static UpdateState detectOsuStateinOneStep() {
		if (DEBUG) Log.d(TAG, "detectOsuStateinOneStep Entry");

		UpdateState state = UpdateState.INVALID;
		switch (updateInfo.step) {
		case 90:
			state = UpdateState.INIT;
			if (updateMode == AmdhMode.AMDH) {
				// A one-step real update whose card version already equals derFsn after an
				// interruption only needs the AMD-H restore.
				if ((updateType == UpdateType.ONESTEP_REAL)
						&& (derFsn == updateInfo.jcsn) && interrupted) {
					state = UpdateState.AMDH_RESTORE;
				} else {
					state = detectAmdhState();
				}
			}
			break;
		default:
			state = UpdateState.STEP1;
			break;
		}
		return state;
	}

	/**
	 * This routine will determine the Next Step where to Resume the update
	 * @return enum indicating the next state to be performed
	 */
	private static UpdateState detectOsuStateinReal() {
		if (DEBUG) Log.d(TAG, "detectOsuStateinReal Entry");
		UpdateState state = UpdateState.INVALID;
		// When the card's current serial already equals the target, the update is done, unless an
		// AMD-H run was interrupted and still needs its restore.
		if (updateInfo.jcsn == derFsn) {
			state = UpdateState.UPDATED;
			if (DEBUG) Log.d(TAG, "OSU Already Updated");
			if (updateMode == AmdhMode.AMDH && interrupted) {
				state = UpdateState.AMDH_RESTORE;
			}
		} else if (updateInfo.step == 90) {
			if (DEBUG) Log.d(TAG, "INIT OSU");
			state = UpdateState.INIT;
			if (updateMode == AmdhMode.AMDH) {
				state = detectAmdhState();
			}
		} else if ((updateInfo.step == 1) && (updateInfo.jrsn == updateInfo.jcsn)) {
			// Step 1 is redone only when the current serial still equals jrsn, so the card has not
			// moved off its starting version.
			if (DEBUG) Log.d(TAG, "Teared OSU Step 1");
			state = UpdateState.STEP1;
		} else if (updateInfo.jcsn == (updateInfo.jfsn - 2)) {
			// For example, jfsn 7 and jcsn 5 resume at STEP2, while jcsn 6 resumes at STEP3.
			if (DEBUG) Log.d(TAG, "Teared OSU Step 2");
			state = UpdateState.STEP2;
		} else if (updateInfo.jcsn == (updateInfo.jfsn - 1)) {
			if (DEBUG) Log.d(TAG, "Teared OSU Step 3");
			state = UpdateState.STEP3;
		} else {
			Log.e(TAG, "OSU Engine Could not determine the OSU Update State");
		}
		return state;
	}

	/**
	 * This routine will determine the Next Step where to Resume the SELF Update
	 * @return enum indicating the next state to be performed
	 */
	private static UpdateState detectOsuStateinSelf() {
		if (DEBUG) Log.d(TAG, "detectOsuStateinSelf Entry");
		UpdateState state = UpdateState.INVALID;
		// A self update resumes by the card's step value alone; the serial numbers are not
		// compared here.
		switch (updateInfo.step) {
		case 1:
			if (DEBUG) Log.d(TAG, "Teared OSU Step 1");
			state = UpdateState.STEP1;
			break;
		case 2:
			if (DEBUG) Log.d(TAG, "Teared OSU Step 2");
			state = UpdateState.STEP2;
			break;
		case 17:
			if (DEBUG) Log.d(TAG, "Teared OSU Step 3");
			state = UpdateState.STEP3;
			break;
		case 90:
			if (DEBUG) Log.d(TAG, "INIT OSU");
			state = UpdateState.INIT;
			if (updateMode == AmdhMode.AMDH) {
				state = detectAmdhState();
			}
			break;
		default:
			Log.e(TAG, "OSU Engine Could not determine the OSU Update State");
			break;
		}
		return state;
	}

	/**
	 * This routine will determine the next step in AMD-H to be performed
	 * @return enum indicating the next step to be performed
	 */
	public static UpdateState detectAmdhState() {

		UpdateState state = UpdateState.INVALID;

		// With no tag90 the backup has never run, so the update starts with a full AMD-H backup.
		if (updateInfo.tag90Present) {

			if (DEBUG) Log.d(TAG, StringHelper.newBuilder("detectAMDHState TAG90 value : ")
					.append(Integer.toHexString(updateInfo.tag90Value)).toString());
			// 0x00 and 0x01 start the backup; 0x02 goes to INIT; 0x10 to 0x30 resume the backup;
			// 0x03, 0x04 and 0x40 to 0x60 go to the restore.
			switch (updateInfo.tag90Value) {

			case 0x01:
			case 0x00:
				state = UpdateState.AMDH_BACKUP;
				break;
			case 0x02:
				state = UpdateState.INIT;
				break;
			case 0x10:
			case 0x20:
			case 0x30:
				state = UpdateState.RESUME_INTERRUPTED_BACKUP;
				break;
			case 0x03:
			case 0x04:
			case 0x40:
			case 0x50:
			case 0x60:
				state = UpdateState.AMDH_RESTORE;
				break;
			// Any other tag90 value leaves INVALID, which execute rejects.
			default:
				break;
			}
		} else {
			state = UpdateState.AMDH_BACKUP;
		}
		return state;
	}

	/**
	 * -1 is the unset marker used by the serial and index fields and by reset.
	 */
	public static boolean isUnset(int value) {
		return value == -1;
	}

	/**
	 * The version string is fixed in code and is logged on each call.
	 */
	public static String getVersion() {
		String versionName = "v1.5";

		Log.i(TAG,"OSU Engine : " + versionName );
		return versionName;
	}
	/**
	 * Puts every shared field back to its unset value, so a new run must set them all again before
	 * execute.
	 */
	public static void reset() {
		derFsn = -1;
		derRsn = -1;
		updateInfo = null;
		updateMode = AmdhMode.INVALID;
		updateType = UpdateType.INVALID;
		restoreIndex = -1;
		amdhIndex = -1;
		updateIndex = -1;
		stepIndex = -1;
		interrupted = false;
	}

	/**
	 * updateInfo must be non-null here; execute checks this before calling.
	 */
	public static OsuStatus validateUpdate() {
		// A matching jrsn means the card is still on the expected source version; interrupted
		// turns this into INCOMPLETE_UPDATE so execute resumes.
		if (updateInfo.jrsn == derRsn) {
			if (interrupted) {
				return OsuStatus.OSU_STATUS_INCOMPLETE_UPDATE;
			}
			if (DEBUG) Log.d(TAG,"Update is Valid");
			return OsuStatus.OSU_STATUS_SUCCESS;
		}
		// A matching jfsn means the card already carries the target version, so without an
		// interruption there is nothing to do.
		if(updateInfo.jfsn == derFsn) {
			if (interrupted) {
				return OsuStatus.OSU_STATUS_INCOMPLETE_UPDATE;
			}
			return OsuStatus.OSU_STATUS_ALREADY_UPDATED;
		}
		// Neither serial matches, so this DER does not apply to the card's OS.
		return OsuStatus.OSU_STATUS_INVALID_UPDATE;
	}
}
