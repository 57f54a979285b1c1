package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.util.Log;

import com.welrotec.handsetdev.se.auditscript.AuditScriptException;
import com.welrotec.handsetdev.se.auditscript.AuditScriptExecutor;
import com.welrotec.handsetdev.se.auditscript.AuditScriptLoader;
import com.welrotec.handsetdev.se.auditscript.IAuditScript;
import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import com.welrotec.handsetdev.se.core.ILogPatcher;
import com.welrotec.handsetdev.se.core.semedia.ISEMedia;
import com.welrotec.handsetdev.se.core.semedia.SEMediaException;
import com.welrotec.handsetdev.se.fenbeza.IFenbeza;
import com.welrotec.handsetdev.se.fenbeza.IFenbezaSystemCall;
import com.welrotec.handsetdev.se.fenbeza.IFenbeza_AuditScript;
import com.welrotec.handsetdev.se.fenbeza.IFenbeza_SEOrigin;
import com.welrotec.handsetdev.se.fenbeza.IFenbeza_Script;
import com.welrotec.handsetdev.se.fenbeza.IFenbeza_ScriptManifest;
import com.welrotec.handsetdev.se.fenbeza.FenbezaException;
import com.welrotec.handsetdev.se.fenbeza.FenbezaFileLoader;
import com.welrotec.handsetdev.se.fenbeza.FenbezaUpdateType;
import com.welrotec.handsetdev.se.script.ESIMPatchScript;
import com.welrotec.handsetdev.se.script.ESIMPatchScriptLoader;
import com.welrotec.handsetdev.se.script.ESIMPatchScriptWorker;
import com.welrotec.handsetdev.se.script.ESIMPatchScriptWorkerException;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptCommandResult;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptInitSequenceResult;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptSequenceResult;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptSwitchCommandResult;
import com.welrotec.handsetdev.se.script.extension.IESIMPatchScriptWorkerCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class COSTask implements ICOSTask {
	
	private ICOSLog _COSLog = null;
    private Integer _seContextConfiguration = null;
    private ICOSSEContext _TalvaToManagerSEContext = null;
    private ISEMedia _seMedia = null;
    private ILogPatcher _logPatcher = null;
    private IFenbeza _fenbezaComponent = null;
    private List<IFenbeza> _scriptsForPlatformId = null;
    private ICOSUpdateManagerCallbackScriptEvent _TalvaToManagerCallbackScriptEvent = null;
    private IFenbeza_ScriptManifest _selectedScriptManifest = null;
    private IFenbezaSystemCall _externalSystemCall;

    /**
     * The TAG used on all log messages
     */
    public final String COS_UPDATE_MGR_TAG = "[TalvaToMgr] ";


    /**
     * Every method logs through this component, so a null log is refused here rather than failing
     * later.
     */
    COSTask(final ICOSLog log) {
    	if (log == null) {
    		throw new NullPointerException("COSTask -> Log component is null");
    	}

        _COSLog = log;
    }

    /**
     * A null handler is allowed. The send* helpers then skip every event.
     */
    public void setTalvaToManagerCallbackScriptEvent(ICOSUpdateManagerCallbackScriptEvent talvaToManagerCallbackScriptEvent) {
        _TalvaToManagerCallbackScriptEvent = talvaToManagerCallbackScriptEvent;
    }

    /**
     * Allow to externalize System call
     * 
     * @param externalSystemCallBack
     *          that represents the externalized system call implementation
     */
    public void setExternalSystemCall(IFenbezaSystemCall externalSystemCallBack) {
        _COSLog.writeLogMessage(Log.DEBUG, "COSTask::setExternalSystemCall()");

        // Stored only. It is read by loadFenbezaFile, and null there selects the default
        // COSSystemCall.
        _externalSystemCall = externalSystemCallBack;
    }

    /**
     * Configure SE Context
     * @param seContextConfiguration
     * configuration applied to SE Context
     */
    public void setSEContextConfiguration(final int seContextConfiguration) {
        _COSLog.writeLogMessage(Log.DEBUG, "COSTask::setSEContextConfiguration()");

        // Boxed so that null can mean "not configured" when initSEContext picks the COSSEContext
        // constructor.
        _seContextConfiguration = Integer.valueOf(seContextConfiguration);
    }

    /**
     * Load fenbeza patch file on memory
     *
     *
     * @param fenbezaFile
     *          The fenbeza file to load
     *
     * @throws TalvaToManagerException
     *          If an error occurred during open of loading of cospatch file
     *
     */
    public void loadFenbezaFile(final File fenbezaFile) throws TalvaToManagerException {
        _COSLog.writeLogMessage(Log.DEBUG, "COSTask::loadFenbezaFile()");

        // Previous results are cleared before any check, so a failed load never leaves an older
        // fenbeza in place for the select and execute methods.
        _fenbezaComponent = null;
        _scriptsForPlatformId = null;
        _selectedScriptManifest = null;

        _COSLog.writeLogMessage(Log.INFO, COS_UPDATE_MGR_TAG + "Load XML TalvaTo file stream into memory ...");
        _COSLog.writeLogMessage(Log.INFO, " Fenbeza file : " + fenbezaFile.getAbsolutePath());

        if (!fenbezaFile.exists()) {
            throw new TalvaToManagerException("Invalid fenbeza file (file not exist) !");
        }

        if (!fenbezaFile.canRead()) {
            throw new TalvaToManagerException("Unable to read fenbeza file !");
        }
        
        // Checks run in order: existence, then readability, then a non-empty regular file. A
        // directory or a 0-byte file fails here.
        if (!fenbezaFile.isFile() || (fenbezaFile.length() == 0)) {
            throw new TalvaToManagerException("Invalid fenbeza file  !");
        }

        try {
            FenbezaLoggerWrapper fenbezaLoggerWrapper = new FenbezaLoggerWrapper(_COSLog);
            FenbezaFileLoader fenbezaPatchLoader = new FenbezaFileLoader(fenbezaLoggerWrapper);

            // Choose system call (external or internal)
            if (_externalSystemCall == null) {
            	_COSLog.writeLogMessage(Log.INFO, "Using default TalvaToManagerSystemCall");
				fenbezaPatchLoader.setFenbezaSystemCall(new COSSystemCall());
            } else {
            	_COSLog.writeLogMessage(Log.INFO, "Using external FenbezaPatchSystemCall");
            	fenbezaPatchLoader.setFenbezaSystemCall(_externalSystemCall);
            }

            FileInputStream fenbezaFileInputStream = new FileInputStream(fenbezaFile);

            _COSLog.writeLogMessage(Log.DEBUG, "Loading COSPatch file stream on memory ...");
            try {
                _fenbezaComponent = fenbezaPatchLoader.load(fenbezaFileInputStream);
            } finally {
            // The stream is closed whether or not the load succeeded. A failure to close it is
            // only logged.
            try {
                fenbezaFileInputStream.close();
            } catch (IOException ioException) {
            	_COSLog.writeLogMessage(Log.WARN, "IOException:" + ioException.getMessage());
            }
            }
        } catch (FileNotFoundException fileNotFoundException) {
        	_COSLog.writeLogMessage(Log.WARN, "FileNotFoundException : " + fileNotFoundException.getMessage());
            throw new TalvaToManagerException("Unable to open fenbeza file");
        } catch (FenbezaException fenbezaPatchException) {
        	_COSLog.writeLogMessage(Log.WARN, "FenbezaPatchException : " + fenbezaPatchException.getMessage());
            throw new TalvaToManagerException("Unable to load fenbeza file");
        }

        // A load that returns null without throwing is treated as bad file content.
        if (_fenbezaComponent == null) {
            throw new TalvaToManagerException("Incorrect fenbeza file content");
        }
    }

    /**
     * Select all scripts available that are compliant with SE Platform ID
     * @param SEPlatformId
     * the SE Platform ID to check if scripts are compliant
     * @return a list of IFenbeza_ScriptManifest (list of scripts compliant with SE Platform ID)
     */
    @Override
    public List<IFenbeza_ScriptManifest> selectScriptManifestForPlatformId(String SEPlatformId) {
        _COSLog.writeLogMessage(Log.DEBUG, "COSTask::selectScriptManifestForPlatformId()");
        
        final List<IFenbeza_ScriptManifest> scriptManifestListForPlatformId = new ArrayList<IFenbeza_ScriptManifest>();
        
        _COSLog.writeLogMessage(Log.DEBUG, "Creating list of all patch/service compliant with platformId:'" + SEPlatformId + "'");
        
        // Requires a prior successful loadFenbezaFile, since _fenbezaComponent is null
        // until then.
        List<IFenbeza_ScriptManifest> scriptManifestList = this._fenbezaComponent.getScriptManifestList();
        for (IFenbeza_ScriptManifest scriptManifest : scriptManifestList) {
            IFenbeza_SEOrigin seOrigin = scriptManifest.getSEOrigin();
            
            if (seOrigin != null) {
                // The platform id match ignores case, for example "ab12" matches "AB12". A null
                // SEPlatformId never matches, so the result is an empty list. Manifests without an
                // SE origin are always left out, and matching ones keep their order in the
                // fenbeza.
                if (seOrigin.getPlatformId().equalsIgnoreCase(SEPlatformId) == true) {
                    String customerId = seOrigin.getCustomerId();
                    
                    // Print logs
                    if ((customerId != null) && (!customerId.isEmpty())) {
                    	_COSLog.writeLogMessage(Log.DEBUG, "Adding '" + scriptManifest.getScriptName() + "' for PatchVersion='" + 
                    							seOrigin.getPatchVersion() + "' and customerId='" + customerId + "' (updateType=" + 
                    							scriptManifest.getUpdateType() + ")");
                    } else {
                    	_COSLog.writeLogMessage(Log.DEBUG, "Adding '" + scriptManifest.getScriptName() + "' for PatchVersion='" + 
                    			seOrigin.getPatchVersion() + "' (updateType=" + scriptManifest.getUpdateType() + ")");
                    }
                    
                    // Add script to list
                    scriptManifestListForPlatformId.add(scriptManifest);
                }
            }
        }
        
        return (scriptManifestListForPlatformId);
    }

    
    /**
     * Search if one of the script is declared with CustomerId
     * 
     * @param scriptManifestList
     *            the list of script to search on
     * @return boolean (true if at least one script in the list is declared with a customerId)
     */
    @Override
    public boolean isCustomerIdUsedOnList(final List<IFenbeza_ScriptManifest> scriptManifestList) {
        _COSLog.writeLogMessage(Log.DEBUG, "COSTask::isCustomerIdUsedOnList()");

        boolean isCustomerIdUSed = false;
        _COSLog.writeLogMessage(Log.DEBUG, "Searching if CustomerId is used on scriptManifest list ...");
        // The loop does not stop at the first hit, so every script with a customerId gets logged.
        // An empty list returns false, and a null list throws.
        for (IFenbeza_ScriptManifest scriptManifest : scriptManifestList) {
            IFenbeza_SEOrigin seOrigin = scriptManifest.getSEOrigin();

            if (seOrigin != null) {
                String customerId = seOrigin.getCustomerId();
                
                if ((customerId != null) && (!customerId.isEmpty())) {
                    _COSLog.writeLogMessage(Log.DEBUG, "CustomerId defined for script '" + scriptManifest.getScriptName() + "' with SEVersion='" + 
                    		seOrigin.getPatchVersion() + "' (updateType=" + scriptManifest.getUpdateType() + ")");
                    isCustomerIdUSed = true;
                }
            }
        }
        
        _COSLog.writeLogMessage(Log.DEBUG, "COSTask::isCustomerIdUsedOnList() return " + isCustomerIdUSed);
        return (isCustomerIdUSed);
    }

    /**
     * Execution of the one script on the fenbeza file
     * @param scriptManifest
     *            the IFenbeza_ScriptManifest of the script to execute
     *
     * @throws TalvaToManagerException
     *             If an error occurs during the execution of the script
     */
    @Override
    public void executeScript(IFenbeza_ScriptManifest scriptManifest) throws TalvaToManagerException {
    	_COSLog.writeLogMessage(Log.DEBUG, "COSTask::executeScript()");

        String scriptName = scriptManifest.getScriptName();
        
        
        // Checking if the script exists in the Fenbeza file
        IFenbeza_Script scriptToExecute = null;
        
        // Requires a loaded fenbeza. The name match is exact and case-sensitive, and the first
        // script with that name wins.
        List<IFenbeza_Script> scriptList = this._fenbezaComponent.getScriptList();
        for (IFenbeza_Script script : scriptList) {
            if (script.getScriptName().contentEquals(scriptName) == true) {
                scriptToExecute = script;
                break;
            }
        }

        if (scriptToExecute == null) {
            throw new TalvaToManagerException("Script '" + scriptName + "' not found on script list !");
        }
        
        _COSLog.writeLogMessage(Log.INFO, "COSTASK : Extracting script '" + scriptName + "' ...");
        
        // Loading and running events are sent only for PATCH and SERVICE. Any other update type
        // still runs, just without events.
        if (scriptManifest.getUpdateType() == FenbezaUpdateType.PATCH) {
            sendTalvaToManagerEventLoadingPatchScript(scriptName);
        } else if (scriptManifest.getUpdateType() == FenbezaUpdateType.SERVICE) {
            sendTalvaToManagerEventLoadingServiceScript(scriptName);
        }
        
        byte[] scriptContent = scriptToExecute.getScriptContent();
        _COSLog.writeLogMessage(Log.DEBUG, "Script size : " + scriptContent.length + " bytes");


        // Loading of the script
        ESIMPatchScriptLoader patchScriptLoader = new ESIMPatchScriptLoader(_logPatcher);
        ESIMPatchScript patchScript = null;
        
        try {
            patchScript = patchScriptLoader.loadXMLPatch(new ByteArrayInputStream(scriptContent));
        } catch (Exception loadException) {
        	
        	if (loadException instanceof ESIMPatchScriptException) {
            	_COSLog.writeLogMessage(Log.ERROR, "ESIMPatchScriptException detected during load of XML script : " + loadException.getMessage());        		
        	} else {
            	_COSLog.writeLogMessage(Log.ERROR, "Exception detected during load of XML script : " + loadException.getMessage());
        	}
        	        	
            throw new TalvaToManagerException("Exception when loading XML script", loadException);
        }

        // A loader that returns null without throwing is still treated as a failure.
        if (patchScript == null) {
            throw new TalvaToManagerException("Unable to load script");
        }

        
        // Execution of the script
        _COSLog.writeLogMessage(Log.INFO, "Script loaded successfully");
        // A new worker and callback are created for each call, so nothing carries over between
        // script runs.
        ESIMPatchScriptWorker patchScriptWorker = new ESIMPatchScriptWorker();
        ScriptWorkerBasicCallback patchScriptWorkerBasicCallback = new ScriptWorkerBasicCallback(_logPatcher);
        
        try {
            if (scriptManifest.getUpdateType() == FenbezaUpdateType.PATCH) {
                sendTalvaToManagerEventRunningPatchScript(scriptName);
            } else if (scriptManifest.getUpdateType() == FenbezaUpdateType.SERVICE) {
                sendTalvaToManagerEventRunningServiceScript(scriptName);
            }
            
            patchScriptWorker.executeScript(patchScript, _seMedia, _logPatcher, patchScriptWorkerBasicCallback);
        } catch (ESIMPatchScriptWorkerException scriptWorkerException) {
            _COSLog.writeLogMessage(Log.DEBUG, "ScriptWorkerException occurred during script execution : " + 
            		scriptWorkerException.getMessage());
            
            Throwable throwable = scriptWorkerException.getCause();
            if (throwable != null && throwable instanceof SEMediaException) {
                throw new TalvaToManagerException(scriptWorkerException.getMessage(), throwable);
            }
        }
    }

    /**
     * Execution of Audit script on the fenbeza file 
     * from a specific Audit Script named 
     * 
     * @param auditScriptName
     *            the String of the name of the audit script to execute
     *
     * @return true if an audit script has be executed successfully
     * @throws TalvaToManagerException
     *             If an error occurs during the execution of the audit script
     */
    @Override
    public boolean executeAuditScript(String auditScriptName)
            throws TalvaToManagerException {
        boolean auditScriptResult = false;
    	_COSLog.writeLogMessage(Log.DEBUG, "COSTask::executeAuditScript()");
    	
        // Search if the audit script is present in the Fenbeza Component
        IFenbeza_AuditScript selectedAuditScript = null;
        // Requires a loaded fenbeza. The name match is exact and case-sensitive, and the first
        // audit script with that name wins.
        List<IFenbeza_AuditScript> auditScriptList = this._fenbezaComponent.getAuditScriptList();
        for (IFenbeza_AuditScript auditScript : auditScriptList) {
            if (auditScript.getAuditScriptName().contentEquals(auditScriptName) == true) {
            	selectedAuditScript = auditScript;
            	break;
            }
        }
        
        // The loading event goes out only once the script is found. A missing name throws before
        // any event.
        if (selectedAuditScript != null) {
            sendTalvaToManagerEventLoadingAuditScript(auditScriptName);
            _COSLog.writeLogMessage(Log.DEBUG, "Try to start audit script '" + auditScriptName + "' ...");
        } else {
        	throw new TalvaToManagerException("Audit script named '" + auditScriptName + "' not found");
        }

        try {
            byte[] auditScriptContentBuffer = selectedAuditScript.getAuditScriptContent();

            // Loading of the audit script
            AuditScriptExecutor auditScriptExecutor = new AuditScriptExecutor();
            
            AuditScriptLoader auditScriptLoader = new AuditScriptLoader(_logPatcher);
            IAuditScript auditScript = auditScriptLoader.loadXMLAuditScript(new ByteArrayInputStream(auditScriptContentBuffer));
            
            // Execution of the audit script
            sendTalvaToManagerEventRunningAuditScript(auditScriptName);
            boolean checkResult = auditScriptExecutor.executeAuditScript(auditScript, _seMedia, _logPatcher);
            // The result is true only when the executor itself reports success. A missing script
            // throws above, and every other outcome leaves false.
            if (checkResult == true) {
                auditScriptResult = true;
            }
        } catch (AuditScriptException auditScriptException) {
            _COSLog.writeLogMessage(Log.WARN, "Error detected during Audit script execution : " + auditScriptException.getMessage());

            Throwable auditScriptExceptionCause = auditScriptException.getCause();
            if ((auditScriptExceptionCause != null) && (auditScriptExceptionCause instanceof SEMediaException)) {
                throw new TalvaToManagerException("SEMedia error detected during Audit script execution : " + auditScriptException.getMessage(),
                        auditScriptException);
            }
        }

        return (auditScriptResult);
    }

    /**
     * Function used to init SE Context
     * @param seMedia
     * The SE Media to be used during the SE Context
     * @throws TalvaToManagerException
     * If an error occurs during the SE Context initialization
     */
    public void initSEContext(final ICOSUpdateManagerSEMedia seMedia) throws TalvaToManagerException {
        _COSLog.writeLogMessage(Log.DEBUG, "COSTask::initSEContext()");

        try {
        	// Create a logPatcher
            _logPatcher = new LogPatcherWrapper(_COSLog);
            // Open the connection to logPatcher
            _logPatcher.open(null);
    		
    		// Use the seMedia provided by TalvaToManager as part of a new class that implements ISEMedia interface
    		// and uses ICOSUpdateManagerSEMedia
    		_seMedia = new SEMediaWrapper(seMedia, _logPatcher);
            // Initialize the SEMedia
            _seMedia.initialize(null, null);

    		// Create an SEContext
            if (_seContextConfiguration == null) {
            	_COSLog.writeLogMessage(Log.INFO, "using default configuration for SEContext");
                _TalvaToManagerSEContext = new COSSEContext(_seMedia, _COSLog);
            } else {
            	_COSLog.writeLogMessage(Log.INFO, "using specific configuration for SEContext");
                _TalvaToManagerSEContext = new COSSEContext(_seMedia, _COSLog, _seContextConfiguration.intValue());
            }
        } catch (SEMediaException seMediaException) {
            // Only the message is kept in the new exception, not the SEMediaException as cause.
            seMediaException.printStackTrace();
            throw new TalvaToManagerException("SEMediaException during initSEContext() : " + seMediaException.getMessage());
        }
    }

    /**
     * Function used to release the SE Context
     * @throws TalvaToManagerException
     * If an error occurs during the SE Context release
     */
    public void releaseSEContext() throws TalvaToManagerException {
        _COSLog.writeLogMessage(Log.DEBUG, "COSTask::releaseSEContext()");

        if (_seMedia != null) {
            try {
                // The connection is closed only when the media is both initialized and connected.
                // Otherwise it is just dropped.
                if ((_seMedia.isInitialized() == true) && (_seMedia.isConnected() == true)) {
                    _seMedia.closeConnection();
                }
            } catch (SEMediaException seMediaException) {
                seMediaException.printStackTrace();
                _COSLog.writeLogMessage(Log.WARN, "SEMediaException during releaseSEContext() : " + seMediaException.getMessage());
            } finally {
            	_seMedia = null;
            }
        }

        // Once the context is cleared, the readCOS* methods throw until initSEContext runs again.
        if (_TalvaToManagerSEContext != null) {
        	_TalvaToManagerSEContext = null;
        }
    }

    /**
     * Return the PlatformId from SE
     * @return SEPlatform ID from SE
     * @throws TalvaToManagerException
     * If an error occurs during the execution of the script
     */
    @Override
    public String readCOSPlatformId() throws TalvaToManagerException {
    	_COSLog.writeLogMessage(Log.DEBUG, "COSTask::readCOSPlatformId()");
    	
        // Throws if initSEContext has not run or releaseSEContext has already cleared the context.
        if (_TalvaToManagerSEContext == null) {
            throw new TalvaToManagerException("_talvaToSEContext is null");
        }
        
        String cosPlatformId = _TalvaToManagerSEContext.readCOSPlatformId();
        // A null or empty platform id from the SE is an error, never a valid return value.
        if ((cosPlatformId != null) && (!cosPlatformId.isEmpty())) {
            return (cosPlatformId);
        } else {
            throw new TalvaToManagerException("Unable to retrieve COS PlatformId");
        }
    }
    
    /**
     * Return the SEVersion from SE
     * 
     * @return SEVersion from SE
     * @throws TalvaToManagerException
     *             If an error occurs during the execution of the script
     */
    @Override
    public String readCOSVersion() throws TalvaToManagerException {
    	_COSLog.writeLogMessage(Log.DEBUG, "COSTask::readCOSVersion()");
    	
        if (_TalvaToManagerSEContext == null) {
            throw new TalvaToManagerException("_talvaToSEContext is null");
        }
        
        String cosVersion = _TalvaToManagerSEContext.readCOSVersion();
        // A null or empty version from the SE is an error, never a valid return value.
        if (cosVersion != null && !cosVersion.isEmpty()) {
            return (cosVersion);
        } else {
            throw new TalvaToManagerException("Unable to retrieve COS PlatformId");
        }
    }
    
    /**
     * Return the CustomerId from SE
     * 
     * @return CustomerId from SE
     * @throws TalvaToManagerException
     *             If an error occurs during the execution of the script
     */
    @Override
    public String readCOSCustomerId() throws TalvaToManagerException {
    	_COSLog.writeLogMessage(Log.DEBUG, "COSTask::readCOSCustomerId()");
    	
    	
        if (_TalvaToManagerSEContext == null) {
            throw new TalvaToManagerException("_talvaToSEContext is null");
        }
        
        String cosCustomerId = _TalvaToManagerSEContext.readCOSCustomerId();
        // A null or empty customer id from the SE is an error, never a valid return value.
        if ((cosCustomerId != null) && (!cosCustomerId.isEmpty())) {
            return (cosCustomerId);
        } else {
            throw new TalvaToManagerException("Unable to retrieve COS CustomerId");
        }
    }

    /**
     * Start SE Media
     * Must be called before any SE Access
     * 
     * @return true if SE Media is started successfully
     * 		   false otherwise
     */
    public boolean startSEMedia() {
    	_COSLog.writeLogMessage(Log.DEBUG, "COSTask::startSEMedia()");
    	boolean seMediaStarted = false;
    	try {
	    	// Returns false when _seMedia is null (instanceof is false for null), when it is not
	    	// an ICOSUpdateManagerSEMedia, or when starting throws. Exceptions are logged, never
	    	// propagated.
	    	if (_seMedia instanceof ICOSUpdateManagerSEMedia) {
	    		((ICOSUpdateManagerSEMedia) _seMedia).startSEMedia();
	    		seMediaStarted = true;
	    	}
    	} catch(Exception e) {
        	_COSLog.writeLogMessage(Log.WARN, "COSTask::startSEMedia => Exception : " + e.getMessage());
    	}
    	
    	return (seMediaStarted);
    }
    
    /**
     * Stop SE Media (will close connection to SE)
     *
     */
    public void stopSEMedia() {
    	_COSLog.writeLogMessage(Log.DEBUG, "COSTask::stopSEMedia()");
    	try {
    		// Does nothing when _seMedia is null or not an ICOSUpdateManagerSEMedia. Exceptions
    		// from stopping are logged only.
    		if (_seMedia instanceof ICOSUpdateManagerSEMedia) {
    			((ICOSUpdateManagerSEMedia) _seMedia).stopSEMedia();
    		}
    	} catch(Exception e) {
        	_COSLog.writeLogMessage(Log.WARN, "COSTask::stopSEMedia => Exception : " + e.getMessage());
    	}
    }


    /**
     * 
     * Send the TalvaToManagerEventLoadingPatchScript event to the callback handler class
     * @param scriptName
     *            the name of the script 
     */
    private void sendTalvaToManagerEventLoadingPatchScript(String scriptName) {
        // Events are optional. With no handler registered, this is a no-op.
        if (_TalvaToManagerCallbackScriptEvent != null) {
            _TalvaToManagerCallbackScriptEvent.TalvaToManagerEventLoadingPatchScript(scriptName);
        }
    }

    /**
     * 
     * Send the TalvaToManagerEventRunningPatchScript event to the callback handler class
     * 
     * @param scriptName
     *            the name of the script 
     */
    private void sendTalvaToManagerEventRunningPatchScript(String scriptName) {
        if (_TalvaToManagerCallbackScriptEvent != null) {
            _TalvaToManagerCallbackScriptEvent.TalvaToManagerEventRunningPatchScript(scriptName);
        }
    }

    /**
     * 
     * Send the TalvaToManagerEventLoadingServiceScript event to the callback handler class
     * 
     * @param scriptName
     *            the name of the script 
     */
    private void sendTalvaToManagerEventLoadingServiceScript(String scriptName) {
        if (_TalvaToManagerCallbackScriptEvent != null) {
            _TalvaToManagerCallbackScriptEvent.TalvaToManagerEventLoadingServiceScript(scriptName);
        }
    }

    /**
     * 
     * Send the TalvaToManagerEventRunningServiceScript event to the callback handler class
     * 
     * @param scriptName
     *            the name of the script 
     */
    private void sendTalvaToManagerEventRunningServiceScript(String scriptName) {
        if (_TalvaToManagerCallbackScriptEvent != null) {
            _TalvaToManagerCallbackScriptEvent.TalvaToManagerEventRunningServiceScript(scriptName);
        }
    }


    /**
     * 
     * Send the TalvaToManagerEventLoadingAuditScript event to the callback handler class
     * 
     * @param scriptName
     *            the name of the script 
     */
    private void sendTalvaToManagerEventLoadingAuditScript(String scriptName) {
        if (_TalvaToManagerCallbackScriptEvent != null) {
            _TalvaToManagerCallbackScriptEvent.TalvaToManagerEventLoadingAuditScript(scriptName);
        }
    }

    /**
     * 
     * Send the TalvaToManagerEventRunningAuditScript event to the callback handler class
     * 
     * @param scriptName
     *            the name of the script 
     */
    private void sendTalvaToManagerEventRunningAuditScript(String scriptName) {
        if (_TalvaToManagerCallbackScriptEvent != null) {
            _TalvaToManagerCallbackScriptEvent.TalvaToManagerEventRunningAuditScript(scriptName);
        }
    }

    
    /**
     * ScriptWorkerBasicCallback
     * Class used as Callback for ScriptWorker
     */
    class ScriptWorkerBasicCallback implements IESIMPatchScriptWorkerCallback {
        private final ILogPatcher _logPatcher;

        ScriptWorkerBasicCallback(final ILogPatcher logPatcher) {
            _logPatcher = logPatcher;
        }

        @Override
        public void scriptWorkerCallbackExecutionStarted() {
            _logPatcher.writeDebug("EVT scriptWorkerCallbackExecutionStarted ");
        }

        @Override
        public void scriptWorkerCallbackInitSequenceStarted() {
            _logPatcher.writeDebug("EVT scriptWorkerCallbackInitSequenceStarted ");
        }

        @Override
        public void scriptWorkerCallbackInitSequenceTerminated(ESIMPatchScriptInitSequenceResult sequenceResult) {
            _logPatcher.writeDebug("EVT scriptWorkerCallbackInitSequenceTerminated (sequenceResult=>" + sequenceResult + ")");
        }

        @Override
        public void scriptWorkerCallbackSequenceStarted(final String sequenceName) {
            _logPatcher.writeDebug("EVT scriptWorkerCallbackSequenceStarted (sequenceName='" + sequenceName + "')");
        }

        @Override
        public void scriptWorkerCallbackSequenceTerminated(final String sequenceName, final ESIMPatchScriptSequenceResult sequenceResult) {
            _logPatcher.writeDebug("EVT scriptWorkerCallbackSequenceTerminated (sequenceName='" + sequenceName + "' -> Result=" + sequenceResult + ")");
        }

        @Override
        public void scriptWorkerCallbackSwitchCommandStarted(final String switchCommandType, final String switchCommandDescription) {
            _logPatcher.writeDebug("EVT scriptWorkerCallbackSwitchCommandStarted (switchCommandType='" + switchCommandType + "')");
        }

        @Override
        public void scriptWorkerCallbackSwitchCommandTerminated(ESIMPatchScriptSwitchCommandResult commandResult) {
            _logPatcher.writeDebug("EVT scriptWorkerCallbackSwitchCommandTerminated (CommandResult=>" + commandResult + ")");
        }

        @Override
        public void scriptWorkerCallbackCommandStarted(String commandType, String commandDescription) {
            _logPatcher.writeDebug("EVT scriptWorkerCallbackCommandStarted (commandType=" + commandType + ")");
        }

        @Override
        public void scriptWorkerCallbackCommandTerminated(ESIMPatchScriptCommandResult commandResult) {
            _logPatcher.writeDebug("EVT scriptWorkerCallbackCommandTerminated (commandResult=>" + commandResult + ")");
        }

        @Override
        public void scriptWorkerCallbackExecutionTerminated(List<String> sequenceList) {
            _logPatcher.writeDebug("EVT scriptWorkerCallbackExecutionTerminated ()");
        }
    }

    /**
     * Adapts ICOSLog to ILogPatcher. Levels map to ICOSLog as 2 verbose, 3 debug, 4 info, 5
     * warning and 6 error.
     */
    class LogPatcherWrapper implements ILogPatcher {

        private boolean _opened;
        private String _defaultTag;
        private final ICOSLog _COSLog;

		LogPatcherWrapper(final ICOSLog cosLog) {
			_opened = false;
			_defaultTag = null;

			_COSLog = cosLog;
		}

		@Override
		public void open(String tag) {
			// Only the first open sets the default tag. Later calls, even with another tag, are
			// ignored.
			if (!_opened) {
				_defaultTag = tag;
				_opened = true;
			}
		}

		public void write(int logLevel, String tag, String logMessage) {
			// Messages are dropped until open has been called, or when there is no ICOSLog. A
			// non-null tag is joined with one space, for example tag "T" and message "m" give "T
			// m".
			if (_opened && (_COSLog != null)) {
				if (tag != null) {
					_COSLog.writeLogMessage(logLevel, tag + " " + logMessage);	
				} else {
					_COSLog.writeLogMessage(logLevel, logMessage);
				}
			}
		}

		@Override
		public void write(int logLevel, String logMessage) {
			write(logLevel, _defaultTag, logMessage);
		}

		@Override
		public void writeVerbose(String logMessage) {
			write(Log.VERBOSE, logMessage);
		}

		@Override
		public void writeDebug(String logMessage) {
			write(Log.DEBUG, logMessage);
		}

		@Override
		public void writeInfo(String logMessage) {
			write(Log.INFO, logMessage);
		}

		@Override
		public void writeWarning(String logMessage) {
			write(Log.WARN, logMessage);
		}

		@Override
		public void writeError(String logMessage) {
			write(Log.ERROR, logMessage);
		}
	}
}
