/*
 * Updates the COS on an SE through a COSTask, choosing and running SERVICE and PATCH scripts from
 * a fenbeza file. The constructor takes a log, an optional system call, a script-event callback
 * and an SE context configuration from a parameter map. initialize loads the file, opens the SE
 * context, reads the platform id (and the customer id when a manifest uses one) and keeps that
 * platform's manifests. isUpdateAvailable and doUpdate read the COS version on first use and pick
 * a manifest whose PatchVersion matches it; doUpdate then runs it and keeps chaining scripts.
 * Calls go initialize, optionally isUpdateAvailable, then doUpdate, then release; a non-null
 * _COSTask marks the initialized state, and each public call starts and stops the SE media itself.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.util.Log;

import com.welrotec.handsetdev.hdlib.convertor.StringConvertor;
import com.welrotec.handsetdev.se.fenbeza.IFenbezaSystemCall;
import com.welrotec.handsetdev.se.fenbeza.IFenbeza_SEOrigin;
import com.welrotec.handsetdev.se.fenbeza.IFenbeza_ScriptManifest;
import com.welrotec.handsetdev.se.fenbeza.FenbezaUpdateType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalvaToManager implements ICOSUpdateManager {

    /**
     * Key under which the constructor looks for an IFenbezaSystemCall in the parameter map; a
     * value of any other type is logged as invalid and ignored.
     */
    private static String COS_UPDATE_MANAGER_EXTRA_PARAM_SYSTEM_CALL = "COS_UPDATE_MANAGER_EX_SYSTEM_CALL";

    private static final List<FenbezaUpdateType> SCRIPT_ALL_UPDATE_TYPE = Arrays
            .asList(FenbezaUpdateType.SERVICE, FenbezaUpdateType.PATCH);

    /**
     * Set by the end of the constructor, either from the "COS_UPDATE_MANAGER_LOG" parameter or to
     * a new TalvaToManagerLog, so every method writes to it without a null check; it is also
     * handed to the COSTask.
     */
    private ICOSUpdateManagerLog _TalvaToManagerLog = null;
    /**
     * Optional collaborator taken from the parameters; null means none was given, and initialize
     * then skips setExternalSystemCall.
     */
    private IFenbezaSystemCall _fenbezaSystemCall = null;
    /**
     * Optional script-event callback from the parameters; only forwarded to the COSTask in
     * initialize, never called here.
     */
    private ICOSUpdateManagerCallbackScriptEvent _TalvaToManagerCallbackScriptEvent = null;
    /**
     * Non-null only between a successful initialize and release, and serves as the initialized
     * flag: initialize refuses to run while it is set, isUpdateAvailable throws while it is null,
     * and doUpdate then returns -1.
     */
    private ICOSTask _COSTask = null;

    /**
     * Parsed COS version, read from the SE on first need by isUpdateAvailable or doUpdate and
     * raised after each successful patch; every PatchVersion comparison uses it. initialize and
     * release reset it to null so it is read again.
     */
    private Integer _currentCOSVersion = null;
    /**
     * Read in initialize; isUpdateAvailable and doUpdate do nothing while it is null.
     */
    private String _currentCOSPlatformId = null;
    /**
     * Read only when some manifest for the platform uses a customer id; while it is null the
     * customer-specific searches in selectScriptManifest are skipped.
     */
    private String _currentCOSCustomerId = null;

    /**
     * The manager's own map, filled from the constructor argument, so keys later added to or
     * removed from the caller's map have no effect here.
     */
    private final Map<String, Object> _parameters = new HashMap<String, Object>();

    /**
     * Set only when the parameter is a boxed Integer; while null, initialize does not call
     * setSEContextConfiguration.
     */
    private Integer _SEContextConfig = null;

    /**
     * Manifests for the platform read in initialize; all selection helpers search it in list
     * order, and release clears it.
     */
    private List<IFenbeza_ScriptManifest> _scriptManifestListForCurrentPlatformId = null;
    /**
     * Carries a choice from isUpdateAvailable into doUpdate; while it is non-null
     * isUpdateAvailable returns true without touching the SE and doUpdate runs it without
     * searching again.
     */
    private IFenbeza_ScriptManifest _selectedScriptManifest = null;

    /**
     * Only reads parameters and writes trace lines; no SE or file work happens until initialize.
     */
    public TalvaToManager(Map<String, Object> parameters) {

        // A null argument leaves the map empty, so the default log is used and no optional
        // collaborator or SE context configuration is set.
        if (parameters != null && _parameters != null)
            _parameters.putAll(parameters);

        //
        // Initialize the Log component
        //
        if (_parameters != null && _parameters.containsKey("COS_UPDATE_MANAGER_LOG")) {
            // The value is taken only if it implements ICOSUpdateManagerLog; any other object is
            // silently dropped and the default log below is used.
            Object objLog = _parameters.get("COS_UPDATE_MANAGER_LOG");
            if (objLog != null && objLog instanceof ICOSUpdateManagerLog) {
                _TalvaToManagerLog = (ICOSUpdateManagerLog) objLog;
            }
        }
        // Fallback so that the log is set whatever the parameters held.
        if (_TalvaToManagerLog == null) {
            _TalvaToManagerLog = new TalvaToManagerLog();
        }
        if (_TalvaToManagerLog == null) {
            throw new NullPointerException("TalvaToManager -> Unable to initialize Log component");
        }

        _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                "TalvaToManager::TalvaToManager(...)");
        if (_parameters != null) {
            // The configuration must be a boxed Integer; a Long or String under this key is logged
            // as invalid and leaves _SEContextConfig null.
            if (_parameters.containsKey("COS_UPDATE_MANAGER_SECONTEXT_CONFIG")) {
                if (_parameters.get("COS_UPDATE_MANAGER_SECONTEXT_CONFIG") instanceof Integer) {
                    _SEContextConfig = (Integer) _parameters
                            .get("COS_UPDATE_MANAGER_SECONTEXT_CONFIG");
                    _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                            "Param[COS_UPDATE_MANAGER_SECONTEXT_CONFIG]=" + _SEContextConfig);
                }
                else
                    _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                            "Param[COS_UPDATE_MANAGER_SECONTEXT_CONFIG] is invalid");
            }
            // A key mapped to null or to a wrong type is logged as invalid rather than rejected,
            // so construction still succeeds.
            if (_parameters.containsKey(COS_UPDATE_MANAGER_EXTRA_PARAM_SYSTEM_CALL)) {
                Object objFenbezaSystemCall = _parameters.get(COS_UPDATE_MANAGER_EXTRA_PARAM_SYSTEM_CALL);
                if (objFenbezaSystemCall != null && objFenbezaSystemCall instanceof IFenbezaSystemCall) {
                    _fenbezaSystemCall = (IFenbezaSystemCall) objFenbezaSystemCall;
                    _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                            "Param[" + COS_UPDATE_MANAGER_EXTRA_PARAM_SYSTEM_CALL + "] used");
                } else
                    _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                            "Param[" + COS_UPDATE_MANAGER_EXTRA_PARAM_SYSTEM_CALL + "] is invalid");
            }
            // Same pattern as the system call: only an ICOSUpdateManagerCallbackScriptEvent is
            // kept, anything else is logged and ignored.
            if (_parameters
                    .containsKey("COS_UPDATE_MANAGER_CALLBACK_SCRIPT_EVENT")) {
                Object objCallbackScriptEvent = _parameters
                        .get("COS_UPDATE_MANAGER_CALLBACK_SCRIPT_EVENT");
                if (objCallbackScriptEvent != null
                        && objCallbackScriptEvent instanceof ICOSUpdateManagerCallbackScriptEvent) {
                    _TalvaToManagerCallbackScriptEvent = (ICOSUpdateManagerCallbackScriptEvent) objCallbackScriptEvent;
                    _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                            "Param[COS_UPDATE_MANAGER_CALLBACK_SCRIPT_EVENT] used");
                } else
                    _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                            "Param[COS_UPDATE_MANAGER_CALLBACK_SCRIPT_EVENT] is invalid");
            }
        }

        //
        // Trace library information
        //
        try {
            // These lines are constant text; an exception thrown by the log component while
            // writing them is caught and written at ERROR instead of ending construction.
            _TalvaToManagerLog.writeLogMessage(Log.INFO,
                    "TalvaToManager Library information : ");
            _TalvaToManagerLog.writeLogMessage(Log.INFO,
                    "* Version : 3.0.1.1");
            _TalvaToManagerLog.writeLogMessage(Log.INFO,
                    "* Version code : 1");
            _TalvaToManagerLog.writeLogMessage(Log.INFO,
                    "* API Version : 2.0");
            _TalvaToManagerLog.writeLogMessage(Log.INFO,
                    "* Using Extra Param : Yes");
        } catch (Exception e) {
            _TalvaToManagerLog.writeLogMessage(Log.ERROR,
                    "Exception : " + e.getMessage());
            printExceptionStackTrace(e);
        }

        //
        // Trace components information
        //
        try {
            // Component versions are traced at VERBOSE only; any exception from the log is handled
            // the same way as for the library block.
            _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                    "Component information : ");
            _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                    "  * 'GTOSECore' version: 3.0.1");
            _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                    "  * 'GTOSECoreMedia' version: 3.0.1");
            _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                    "  * 'GTOSEFenbeza' version: 3.0.1");
            _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                    "  * 'GTOSEScript' version: 3.0.1B");
            _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                    "  * 'GTOSEScriptExtension' version: 3.0.1");
            _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                    "  * 'GTOSEAuditScript' version: 3.0.1");
            _TalvaToManagerLog.writeLogMessage(Log.VERBOSE,
                    "  * 'GTOHDLib' version: 1.1.0.6");
        } catch (Exception e) {
            _TalvaToManagerLog.writeLogMessage(Log.ERROR,
                    "Exception : " + e.getMessage());
            printExceptionStackTrace(e);
        }
    }

    /**
     * Loads the fenbeza file, opens the SE, reads the platform id and, when needed, the
     * CustomerId, and keeps the manifests for that platform. Both arguments are required.
     */
    @Override
    public void initialize(File fenbezaFile, ICOSUpdateManagerSEMedia talvaToSEMedia)
            throws TalvaToManagerException {
        _TalvaToManagerLog.writeLogMessage(Log.INFO,
                "TalvaToManager::initialize()");

        // Both arguments are checked before any state is touched, so a bad call leaves the manager
        // as it was.
        if (fenbezaFile == null || talvaToSEMedia == null)
            throw new TalvaToManagerException("Invalid parameter !");

        // A second initialize without release is refused; release sets _COSTask to null, which
        // allows a new initialize.
        if (_COSTask != null)
            throw new TalvaToManagerException("TalvaToManagerTask already initialized !");

        // Records whether the SE media was started, so the catch and finally blocks stop it only
        // in that case.
        boolean bStartSEMediaSuccess = false;
        // Values cached by an earlier session are dropped so this session reads them again from
        // the SE.
        _currentCOSVersion = null;
        _currentCOSPlatformId = null;
        _currentCOSCustomerId = null;
        _selectedScriptManifest = null;
        try {
            // The task shares this manager's log, so its messages appear in the same trace.
            _COSTask = new COSTask(_TalvaToManagerLog);

            // The optional settings are handed to the task before the file is loaded and the SE
            // context is set up, so they are in place for every later step.
            if (_fenbezaSystemCall != null)
                _COSTask.setExternalSystemCall(_fenbezaSystemCall);

            if (_TalvaToManagerCallbackScriptEvent != null)
                _COSTask.setTalvaToManagerCallbackScriptEvent(_TalvaToManagerCallbackScriptEvent);

            if (_SEContextConfig != null)
                _COSTask.setSEContextConfiguration(_SEContextConfig);

            // 1. Load the Fenbeza file in internal buffer of the library.
            _COSTask.loadFenbezaFile(fenbezaFile);

            // 2. Init the SE environment
            _COSTask.initSEContext(talvaToSEMedia);

            // 3. Start SEMedia to communicate with the SE
            bStartSEMediaSuccess = _COSTask.startSEMedia();
            // A false return is turned into an exception, which the catch below handles by
            // releasing the SE context before rethrowing it unchanged.
            if (bStartSEMediaSuccess == false)
                throw new TalvaToManagerException("startSEMedia() return false => unable to communicate with SE");

            // 4. Read the COSPlatformId
            _currentCOSPlatformId = _COSTask.readCOSPlatformId();

            // 5. Select the list of IFenbeza_ScriptManifest corresponding to the COSPlatformId
            _scriptManifestListForCurrentPlatformId = _COSTask.selectScriptManifestForPlatformId(_currentCOSPlatformId);

            // 6. Read the COSCustomerId only if it's needed
            if (_COSTask.isCustomerIdUsedOnList(_scriptManifestListForCurrentPlatformId))
                _currentCOSCustomerId = _COSTask.readCOSCustomerId();
        } catch (Exception e) {
            // Failure cleanup: the media is stopped if it was started, then the SE context is
            // released; a release error is swallowed so the caller receives the first exception.
            if (_COSTask != null) {
                if (bStartSEMediaSuccess == true)
                    _COSTask.stopSEMedia();
                try {
                    _COSTask.releaseSEContext();
                } catch (Exception releaseException) {
                    printExceptionStackTrace(releaseException);
                }
            }
            // Clearing the task both marks the manager as uninitialized, so initialize may be
            // retried, and keeps the finally block from stopping the media a second time.
            _COSTask = null;
            // A TalvaToManagerException, including the startSEMedia one above, is rethrown as is;
            // any other exception is wrapped with it as the cause.
            if (e instanceof TalvaToManagerException)
                throw (TalvaToManagerException) e;
            throw new TalvaToManagerException("Unable to initialize TalvaTo component", e);
        } finally {
            // 7. Stop the SEMedia
            if (bStartSEMediaSuccess == true && _COSTask != null) {
                // On success the media is stopped once the ids are read, so the SE is held open
                // only during each public call and later calls start it again.
                _COSTask.stopSEMedia();
            }
        }
    }

    /**
     * Returns true when a manifest is already selected or a fresh search finds one, and stores the
     * find for doUpdate. It throws only when not initialized; any failure during the search is
     * logged and gives false, and a null platform id or manifest list gives false without touching
     * the SE.
     */
    @Override
    public boolean isUpdateAvailable() throws TalvaToManagerException {
        _TalvaToManagerLog.writeLogMessage(Log.INFO,
                "TalvaToManager::isUpdateAvailable()");

        // Set to true only after a manifest is chosen, so an exception at any earlier step leaves
        // the result false.
        boolean bStartSEMediaSuccess = false;
        boolean bIsUpdateAvailable = false;

        if (_COSTask == null)
            throw new TalvaToManagerException("TalvaToManagerTask not initialized !");

        try {
            if (_currentCOSPlatformId != null && _scriptManifestListForCurrentPlatformId != null) {

                // 1. A service or a patch is already selected => no need to perform the search
                if (_selectedScriptManifest != null) {
                    // Repeated calls stay cheap: once a manifest is chosen, no SE access happens
                    // until doUpdate clears it.
                    _TalvaToManagerLog.writeLogMessage(Log.INFO,
                            "An update is already selected -> no need to search");
                    bIsUpdateAvailable = true;
                } else {

                    // 2. At least one service/patch is present in internal list => needed to perform the search
                    if (_scriptManifestListForCurrentPlatformId.size() > 0) {

                        // a. Read COSVersion for a patch
                        if (_currentCOSVersion == null) {
                            // a.1. Start SEMedia to communicate with the SE
                            bStartSEMediaSuccess = _COSTask.startSEMedia();
                            // A false return becomes an exception, which the catch below turns
                            // into a false result.
                            if (bStartSEMediaSuccess == false)
                                throw new TalvaToManagerException(
                                        "startSEMedia() return false => unable to communicate with SE");

                            // a.2. Read the COSVersion
                            _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                    "Read COSVersion ...");
                            // Read only once per session; doUpdate updates the cached value itself
                            // after patches.
                            String COSVersion = _COSTask.readCOSVersion();
                            _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                    "COSVersion : " + COSVersion);
                            // Cached so later calls skip this SE read; manifests are matched when
                            // their PatchVersion, parsed the same way, equals this value.
                            _currentCOSVersion = StringConvertor.parseHexaValue(COSVersion);
                        }

                        // b. Start SEMedia if not yet started (needed for the audit of services)
                        if (bStartSEMediaSuccess == false
                                && isScriptManifestListContainsService(_scriptManifestListForCurrentPlatformId)) {
                            // Service selection runs audit scripts on the SE, so the media is
                            // started even when the COS version was already cached; if it is
                            // already running from the version read, it is not started again.
                            bStartSEMediaSuccess = _COSTask.startSEMedia();
                            if (bStartSEMediaSuccess == false)
                                throw new TalvaToManagerException(
                                        "startSEMedia() return false => unable to communicate with SE");
                        }

                        // c. Select the fenbeza script manifest corresponding to the current COSVersion
                        List<FenbezaUpdateType> updateTypeList = new ArrayList<FenbezaUpdateType>(
                                Arrays.asList(FenbezaUpdateType.SERVICE, FenbezaUpdateType.PATCH));
                        // Services are always tried before patches, whatever the list order,
                        // because selectScriptManifest checks SERVICE first.
                        IFenbeza_ScriptManifest scriptManifest = selectScriptManifest(updateTypeList);
                        if (scriptManifest != null) {
                            // Store the selected script manifest for next step
                            _selectedScriptManifest = scriptManifest;
                            // Only the log text depends on the type; any selected manifest makes
                            // the result true.
                            if (_selectedScriptManifest.getUpdateType() == FenbezaUpdateType.PATCH)
                                _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                        "A Patch has been selected");
                            else
                                _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                        "A Service has been selected");
                            bIsUpdateAvailable = true;
                        }
                    } else {
                        // An empty list for the platform gives false without starting the SE
                        // media.
                        _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                "No patch/service compliant with current platformId");
                    }
                }
            }
        } catch (Exception e) {
            // Both kinds of exception are only logged, so callers see a failure as a plain false
            // and never as an exception.
            if (e instanceof TalvaToManagerException) {
                _TalvaToManagerLog.writeLogMessage(Log.WARN,
                        "TalvaToManagerException detected : " + e.getMessage());
            } else {
                _TalvaToManagerLog.writeLogMessage(Log.WARN,
                        "Exception detected : " + e.getMessage());
            }
            printExceptionStackTrace(e);
        } finally {
            // Stop the SEMedia
            if (bStartSEMediaSuccess == true && _COSTask != null) {
                // Runs on success and failure alike, matching each successful startSEMedia in this
                // call with one stop.
                _COSTask.stopSEMedia();
            }
        }

        // The same line is written whether the false came from no match or from a swallowed
        // exception; only the WARN line above tells them apart.
        _TalvaToManagerLog.writeLogMessage(Log.INFO,
                "TalvaToManager::isUpdateAvailable() return " + bIsUpdateAvailable);
        return bIsUpdateAvailable;
    }

    /**
     * Scans the list until the first SERVICE and returns false for an empty list; callers use it
     * to decide whether the SE media must be started for audit scripts.
     */
    private boolean isScriptManifestListContainsService(List<IFenbeza_ScriptManifest> scriptManifestList) {
        boolean bContainsService = false;
        for (IFenbeza_ScriptManifest scriptManifest : scriptManifestList) {
            if (scriptManifest.getUpdateType() == FenbezaUpdateType.SERVICE) {
                bContainsService = true;
                break;
            }
        }
        return bContainsService;
    }

    /**
     * Tries in a fixed order and returns the first hit: service for the customer id, service
     * without one, patch for the customer id, then patch without one. Types missing from
     * updateTypeList are skipped, and customer searches run only when a customer id was read.
     * Requires _currentCOSVersion to be set, as it is unboxed to int for the helpers. Example:
     * customer "AB", version matching a service with CustomerId "ab" whose audit says not
     * deployed, yields that service even if a matching patch comes earlier in the list.
     */
    private IFenbeza_ScriptManifest selectScriptManifest(List<FenbezaUpdateType> updateTypeList)
            throws TalvaToManagerException {
        IFenbeza_ScriptManifest scriptManifest = null;
        _TalvaToManagerLog.writeLogMessage(Log.INFO,
                "Searching update for COSVersion=0x" + String.format("%02x", _currentCOSVersion) + " ...");
        // Service searches can run audit scripts, so the SE media must be running when SERVICE is
        // in the list and the list holds services.
        if (updateTypeList.contains(FenbezaUpdateType.SERVICE)) {
            if (_currentCOSCustomerId != null)
                scriptManifest = selectScriptManifestForServiceType(_scriptManifestListForCurrentPlatformId,
                        _currentCOSCustomerId, _currentCOSVersion);

            // Also reached when the customer search found only services that are already deployed,
            // since those come back as null.
            if (scriptManifest == null) {
                // when no services are selected with CustomerId => search script no related to CustomerId
                scriptManifest = selectScriptManifestForServiceType(_scriptManifestListForCurrentPlatformId, null,
                        _currentCOSVersion);
            }
        }

        if (updateTypeList.contains(FenbezaUpdateType.PATCH)) {
            // A service found above wins; patches are searched only when no service was selected.
            if (scriptManifest == null && _currentCOSCustomerId != null) {
                scriptManifest = selectScriptManifestForPatchType(_scriptManifestListForCurrentPlatformId,
                        _currentCOSCustomerId, _currentCOSVersion);
            }

            // Patches with a non-empty CustomerId are never chosen here, so without a customer id
            // only customer-neutral patches qualify.
            if (scriptManifest == null) {
                // when no patch are selected with CustomerId
                scriptManifest = selectScriptManifestForPatchType(_scriptManifestListForCurrentPlatformId, null,
                        _currentCOSVersion);
            }
        }

        return scriptManifest;
    }

    /**
     * Returns the first SERVICE in list order whose PatchVersion matches cosVersion and whose
     * customer id fits, and that is not already deployed by its audit script. A non-null
     * cosCustomerId needs a case-insensitive equal CustomerId; a null one accepts only manifests
     * with a null or empty CustomerId. Returns null when nothing qualifies; an audit exception
     * propagates to the caller.
     */
    private IFenbeza_ScriptManifest selectScriptManifestForServiceType(
            List<IFenbeza_ScriptManifest> scriptManifestList, String cosCustomerId, int cosVersion)
            throws TalvaToManagerException {
        IFenbeza_ScriptManifest scriptManifest = null;

        if (cosCustomerId != null)
            _TalvaToManagerLog.writeLogMessage(Log.DEBUG,
                    "Try to select 'Service' Script Manifest from list for CustomerId='" + cosCustomerId + "' ...");
        else
            _TalvaToManagerLog.writeLogMessage(Log.DEBUG,
                    "Try to select 'Service' Script Manifest from list ...");
        // The loop stops at the first accepted manifest, so list order breaks ties between equal
        // candidates.
        for (IFenbeza_ScriptManifest mscriptManifest : scriptManifestList) {
            IFenbeza_SEOrigin mseOrigin = mscriptManifest.getSEOrigin();
            String patchVersion = mseOrigin.getPatchVersion();
            // Both the version and the type must match before the customer id or the audit is
            // looked at, so no audit script runs for other manifests.
            if (StringConvertor.parseHexaValue(patchVersion) == cosVersion
                    && mscriptManifest.getUpdateType() == FenbezaUpdateType.SERVICE) {
                // With a customer id, a manifest whose CustomerId is null or different is skipped
                // without a log line.
                if (cosCustomerId != null) {
                    String seOriginCustomerId = mseOrigin.getCustomerId();
                    if (seOriginCustomerId != null && cosCustomerId.equalsIgnoreCase(seOriginCustomerId)) {
                        _TalvaToManagerLog.writeLogMessage(Log.DEBUG,
                                "Selecting Service script '" + mscriptManifest.getScriptName() + "' with PatchVersion='"
                                        + mseOrigin.getPatchVersion() + "' and CustomerId='" + seOriginCustomerId
                                        + "'");
                        scriptManifest = mscriptManifest;
                    }
                } else {
                    String seOriginCustomerId = mseOrigin.getCustomerId();
                    // Without a customer id, a customer-specific service is logged as ignored and
                    // never chosen.
                    if (seOriginCustomerId == null || seOriginCustomerId.isEmpty()) {
                        _TalvaToManagerLog.writeLogMessage(Log.DEBUG,
                                "Selecting Service script '" + mscriptManifest.getScriptName() + "' with PatchVersion='"
                                        + mseOrigin.getPatchVersion() + "'");
                        scriptManifest = mscriptManifest;
                    } else {
                        _TalvaToManagerLog.writeLogMessage(Log.DEBUG,
                                "Ignoring Service script '" + mscriptManifest.getScriptName() + "' with PatchVersion='"
                                        + mseOrigin.getPatchVersion() + "' and CustomerId='" + seOriginCustomerId
                                        + "'");
                    }
                }

                // Preliminary selection
                if (scriptManifest != null) {
                    //
                    // Check if the audit script exist & if a service is already deployed or not
                    //
                    String auditScriptName = mscriptManifest.getAuditScriptName();
                    // A null or empty audit script name counts as not deployed, so such a service
                    // is chosen on its version and customer match alone.
                    if (auditScriptName != null && !auditScriptName.isEmpty()) {
                        // The audit script is not null => need to execute the script
                        if (isServiceAlreadyDeployed(auditScriptName) == true) {
                            _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                    "Service already deployed -> continue the search");
                            // Dropping the candidate lets the loop go on to later manifests with
                            // the same version, so a second matching service can still be chosen.
                            scriptManifest = null;
                        } else {
                            _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                    "Service not yet deployed -> selecting it");
                        }
                    } else {
                        // The audit script is null => nothing to execute -> the service is 'new' by default
                        _TalvaToManagerLog.writeLogMessage(Log.DEBUG,
                                "No audit script present -> selecting it");
                    }
                }
            }
            // Non-null here only when this iteration accepted a manifest and its audit allowed it.
            if (scriptManifest != null) {
                break;
            }
        }
        return scriptManifest;
    }

    /**
     * Returns the first PATCH in list order whose PatchVersion matches cosVersion, with the same
     * customer rules as the service search but no audit step, so it needs no SE access; returns
     * null when none qualifies.
     */
    private IFenbeza_ScriptManifest selectScriptManifestForPatchType(
            List<IFenbeza_ScriptManifest> scriptManifestList, String cosCustomerId, int cosVersion) {
        IFenbeza_ScriptManifest scriptManifest = null;

        if (cosCustomerId != null)
            _TalvaToManagerLog.writeLogMessage(Log.DEBUG,
                    "Try to select 'Patch' script Manifest from list for CustomerId='" + cosCustomerId + "' ...");
        else
            _TalvaToManagerLog.writeLogMessage(Log.DEBUG,
                    "Try to select 'Patch' script Manifest from list ...");
        for (IFenbeza_ScriptManifest mscriptManifest : scriptManifestList) {
            IFenbeza_SEOrigin mseOrigin = mscriptManifest.getSEOrigin();
            String patchVersion = mseOrigin.getPatchVersion();
            // Version and type are checked first; the customer rules then decide between a
            // matching CustomerId and a null or empty one.
            if (StringConvertor.parseHexaValue(patchVersion) == cosVersion
                    && mscriptManifest.getUpdateType() == FenbezaUpdateType.PATCH) {
                if (cosCustomerId != null) {
                    String seOriginCustomerId = mseOrigin.getCustomerId();
                    if (seOriginCustomerId != null && cosCustomerId.equalsIgnoreCase(seOriginCustomerId)) {
                        _TalvaToManagerLog.writeLogMessage(Log.DEBUG,
                                "Selecting Patch script '" + mscriptManifest.getScriptName() + "' with PatchVersion='"
                                        + mseOrigin.getPatchVersion() + "' and CustomerId='" + seOriginCustomerId
                                        + "'");
                        scriptManifest = mscriptManifest;
                    }
                } else {
                    String seOriginCustomerId = mseOrigin.getCustomerId();
                    if (seOriginCustomerId == null || seOriginCustomerId.isEmpty()) {
                        _TalvaToManagerLog.writeLogMessage(Log.DEBUG,
                                "Selecting Patch script '" + mscriptManifest.getScriptName() + "' with PatchVersion='"
                                        + mseOrigin.getPatchVersion() + "'");
                        scriptManifest = mscriptManifest;
                    } else {
                        _TalvaToManagerLog.writeLogMessage(Log.DEBUG,
                                "Ignoring Patch script '" + mscriptManifest.getScriptName() + "' with PatchVersion='"
                                        + mseOrigin.getPatchVersion() + "' and CustomerId='" + seOriginCustomerId
                                        + "'");
                    }
                }
            }
            // First accepted match wins; later patches for the same version are never looked at.
            if (scriptManifest != null) {
                break;
            }
        }
        return scriptManifest;
    }

    /**
     * Execute the audit script to determine if the service has been deployed or not.
     */
    boolean isServiceAlreadyDeployed(String auditScriptName) throws TalvaToManagerException {
        // Needs an initialized task and a running SE media; true from the audit means already
        // deployed, and an audit exception aborts the whole selection.
        boolean bServiceDeployed = false;
        if (_COSTask.executeAuditScript(auditScriptName) == true)
            bServiceDeployed = true;
        return bServiceDeployed;
    }

    /**
     * Returns 1 when every executed script passed its check, 0 when nothing was selected, and -1
     * when not initialized, on any exception, or when a patch or service check fails. It reuses a
     * selection from isUpdateAvailable, or searches itself the same way, then runs scripts one
     * after another until no further manifest matches.
     */
    @Override
    public int doUpdate() {
        _TalvaToManagerLog.writeLogMessage(Log.INFO,
                "TalvaToManager::doUpdate()");

        // Set by whichever of the start points below runs first, so the media is started at most
        // once and stopped once in finally.
        boolean bStartSEMediaSuccess = false;
        // Stays -1 when _COSTask or the platform id is null, since the whole body is then skipped
        // without an exception.
        int iDoUpdateReturnCode = -1;
        try {
            if (_COSTask != null && _currentCOSPlatformId != null) {
                // With an empty manifest list the selection stays null and the call ends with 0.
                if (_selectedScriptManifest != null || _scriptManifestListForCurrentPlatformId.size() <= 0) {
                    // Skip this part when _selectedScriptManifest != null
                    // (which means that the function isUpdateAvailable() has been called and no more tests are needed)
                } else {
                    //
                    // 1. Update is needed to perform the search
                    //

                    // a. Read COSVersion for a patch
                    if (_currentCOSVersion == null) {
                        // a.1. Start SEMedia to communicate with the SE
                        bStartSEMediaSuccess = _COSTask.startSEMedia();
                        // The thrown exception is caught at the end of the method and turns into
                        // -1.
                        if (bStartSEMediaSuccess == false)
                            throw new TalvaToManagerException(
                                    "startSEMedia() return false => unable to communicate with SE");

                        // a.2. Read the COSVersion
                        _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                "Read COSVersion ...");
                        String COSVersion = _COSTask.readCOSVersion();
                        _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                "COSVersion : " + COSVersion);
                        // Cached as in isUpdateAvailable; the patch check below compares against
                        // this value.
                        _currentCOSVersion = StringConvertor.parseHexaValue(COSVersion);
                    }

                    // Start SEMedia if not yet started (needed for the audit of services)
                    if (bStartSEMediaSuccess == false
                            && isScriptManifestListContainsService(_scriptManifestListForCurrentPlatformId)) {
                        // Needed for audit scripts during service selection when the version was
                        // already cached and the media is not yet running.
                        bStartSEMediaSuccess = _COSTask.startSEMedia();
                        if (bStartSEMediaSuccess == false)
                            throw new TalvaToManagerException(
                                    "startSEMedia() return false => unable to communicate with SE");
                    }

                    // b. Select the fenbeza script manifest corresponding to the current COSVersion
                    List<FenbezaUpdateType> updateTypeList = new ArrayList<FenbezaUpdateType>(
                            Arrays.asList(FenbezaUpdateType.SERVICE, FenbezaUpdateType.PATCH));
                    // Assigned directly to the field, so a null result leads to the "No update
                    // available" branch with 0.
                    _selectedScriptManifest = selectScriptManifest(updateTypeList);
                    if (_selectedScriptManifest != null) {
                        if (_selectedScriptManifest.getUpdateType() == FenbezaUpdateType.PATCH)
                            _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                    "A Patch has been selected");
                        else
                            _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                    "A Service has been selected");
                    }
                }

                //
                // 2. Execute the selected script if available
                //
                if (_selectedScriptManifest != null) {
                    //
                    // Handle update
                    //
                    boolean bScriptError = false;
                    // Each pass runs one script, checks it, then picks the next; the loop ends
                    // when no manifest matches the current state or a check fails.
                    while (_selectedScriptManifest != null) {
                        // Start SEMedia only one time for the 1st script execution
                        if (bStartSEMediaSuccess == false) {
                            // The media may already be running from the search above; otherwise it
                            // is started here for the first script only.
                            bStartSEMediaSuccess = _COSTask.startSEMedia();
                            if (bStartSEMediaSuccess == false)
                                throw new TalvaToManagerException(
                                        "startSEMedia() return false => unable to communicate with SE");
                        }

                        // a. Execute the selected fenbeza script
                        _COSTask.executeScript(_selectedScriptManifest);

                        // b. Handle the COSVersion after execution of the script
                        if (_selectedScriptManifest.getUpdateType() == FenbezaUpdateType.PATCH) {
                            // b1. In case of Patch, check that the COSVersion has been incremented by 1 or more
                            _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                    "Read COSVersion (after script execution) ...");
                            // The version is read again only after a patch, since only a patch is
                            // checked by its version.
                            String COSVersion = _COSTask.readCOSVersion();
                            _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                    "COSVersion : " + COSVersion);
                            int iCurrentCOSVersion = StringConvertor.parseHexaValue(COSVersion);
                            // A patch must raise the version by at least one: with a cached 0x12,
                            // reading 0x13 or higher passes, while reading 0x12 again fails and
                            // stops the loop.
                            if (iCurrentCOSVersion < (_currentCOSVersion + 1)) {
                                _TalvaToManagerLog.writeLogMessage(Log.WARN,
                                        "Incorrect COSVersion after script execution !");
                                bScriptError = true;
                                break;
                            } else {
                                _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                        ">>> COSVersion incrementation is correct (by 1 or more)");
                                // The new version drives the next selection, so the next patch
                                // must have a PatchVersion equal to the raised version.
                                _currentCOSVersion = iCurrentCOSVersion;
                            }
                        } else if (_selectedScriptManifest.getUpdateType() == FenbezaUpdateType.SERVICE) {
                            // b2. In case of Service, execute the audit script to be sure that the service is
                            // correctly executed
                            String auditScriptName = _selectedScriptManifest.getAuditScriptName();
                            // A service without an audit script is counted as successful without
                            // any check.
                            if (auditScriptName != null && !auditScriptName.isEmpty()) {
                                // After running the service the audit should report it deployed;
                                // false means it did not take effect and ends the loop with -1.
                                if (_COSTask.executeAuditScript(auditScriptName) == false) {
                                    _TalvaToManagerLog.writeLogMessage(Log.WARN,
                                            ">>> Audit script execution failed -> Service not correctly executed !");
                                    bScriptError = true;
                                    break;
                                } else {
                                    _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                            ">>> Audit script execution done successfully -> Service correctly executed");
                                }
                            }
                        }

                        // c. Select the next fenbeza script to execute:
                        // c1. After a SERVICE ---> search next available [PATCH]
                        // c2. After a PATCH ---> search next available [PATCH + SERVICE]
                        IFenbeza_ScriptManifest scriptManifest = _selectedScriptManifest;
                        // Cleared only after a passing check; when a check fails and the loop
                        // breaks above, the failing manifest stays selected, so a later doUpdate
                        // runs it again without searching.
                        _selectedScriptManifest = null;
                        // _currentCOSVersion is not read again after a service, so only patches
                        // for the same version are searched next; a patch for that version runs
                        // after the service.
                        if (scriptManifest.getUpdateType() == FenbezaUpdateType.SERVICE) {
                            // c1. Executed script is a service
                            List<FenbezaUpdateType> updateTypeList = new ArrayList<FenbezaUpdateType>(
                                    Arrays.asList(FenbezaUpdateType.PATCH));
                            _selectedScriptManifest = this.selectScriptManifest(updateTypeList);
                            if (_selectedScriptManifest != null)
                                _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                        "A patch has been selected");
                        } else if (scriptManifest.getUpdateType() == FenbezaUpdateType.PATCH) {
                            // c2. Executed script is a patch
                            List<FenbezaUpdateType> updateTypeList = new ArrayList<FenbezaUpdateType>(
                                    Arrays.asList(FenbezaUpdateType.PATCH, FenbezaUpdateType.SERVICE));
                            // Although PATCH is listed first, selectScriptManifest still tries
                            // services before patches, now against the raised version.
                            _selectedScriptManifest = this.selectScriptManifest(updateTypeList);
                            if (_selectedScriptManifest != null)
                                _TalvaToManagerLog.writeLogMessage(Log.INFO,
                                        "A patch/service has been selected");
                        }
                    }

                    //
                    // Update finished
                    //
                    if (bScriptError == true) {
                        // A failed check gives -1 even when earlier scripts in the chain ran fine.
                        iDoUpdateReturnCode = -1;
                    } else {
                        iDoUpdateReturnCode = 1;
                    }
                } else {
                    // Nothing to do : no update available
                    _TalvaToManagerLog.writeLogMessage(Log.INFO,
                            "No update available");
                    // Reached when neither a prior selection nor the search produced a manifest.
                    iDoUpdateReturnCode = 0;
                }
            }

        } catch (Exception e) {
            if (e instanceof TalvaToManagerException) {
                _TalvaToManagerLog.writeLogMessage(Log.WARN,
                        "TalvaToManagerException detected : " + e.getMessage());
            } else {
                _TalvaToManagerLog.writeLogMessage(Log.WARN,
                        "Exception detected : " + e.getMessage());
            }
            // Every exception, including a false startSEMedia and failures inside executeScript or
            // the selection, ends as -1 instead of being thrown.
            iDoUpdateReturnCode = -1;
        } finally {
            // Stop the SEMedia
            if (bStartSEMediaSuccess == true && _COSTask != null) {
                // Stops the media once whether the chain succeeded, failed a check or threw.
                _COSTask.stopSEMedia();
            }
        }

        _TalvaToManagerLog.writeLogMessage(Log.INFO,
                "TalvaToManager::doUpdate() return " + iDoUpdateReturnCode);
        return iDoUpdateReturnCode;
    }

    /**
     * Ends a session and returns the manager to its state before initialize, so initialize may be
     * called again.
     */
    @Override
    public void release() throws TalvaToManagerException {
        _TalvaToManagerLog.writeLogMessage(Log.INFO,
                "TalvaToManager::release()");

        // Without a task there is no SE context to release; the cached values are still cleared
        // below.
        if (_COSTask != null) {
            try {
                _COSTask.releaseSEContext();
            } catch (Exception e) {
                _TalvaToManagerLog.writeLogMessage(Log.WARN,
                        "Exception detected : " + e.getMessage());
                printExceptionStackTrace(e);
                // Do not re-throw the exception here because we need to clean all local variables
            } finally {
                // Set to null even if the release failed, so the manager counts as uninitialized
                // in every case.
                _COSTask = null;
            }
        }

        // Clearing the cached values keeps a later session from using this session's version, ids,
        // selection or manifests.
        _currentCOSVersion = null;
        _currentCOSPlatformId = null;
        _currentCOSCustomerId = null;
        _selectedScriptManifest = null;
        _scriptManifestListForCurrentPlatformId = null;
    }

    private void printExceptionStackTrace(Exception e) {
    }

}
