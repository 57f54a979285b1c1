package com.valravel.handsetdev.lib.gtocosupdatemanager;

import com.welrotec.handsetdev.se.fenbeza.IFenbezaSystemCall;
import com.welrotec.handsetdev.se.fenbeza.IFenbeza_ScriptManifest;
import com.welrotec.handsetdev.se.script.ESIMPatchScriptWorkerException;

import java.io.File;
import java.util.List;

/*************************************************************************
 * The purpose of this interface is to define the useful COS tasks       *
 *                                                                       *
 ************************************************************************/
public interface ICOSTask {

    /**
     * Initialise SE context for cos operations
     *
     * @param talvaToManagerSEMedia the SEMedia passed to cos sdk
     *
     * @throws TalvaToManagerException
     */
	void initSEContext(ICOSUpdateManagerSEMedia talvaToManagerSEMedia) throws TalvaToManagerException;

    /**
     * Close operation for SE context and any opened resources.
     *
     * @throws TalvaToManagerException
     */
    void releaseSEContext() throws TalvaToManagerException;

    /**
     * Executes the audit script to retrieve the COS Version on the Smartphone.
     * @param auditScript Raw Fenbeza containing the Audit script
     */
	boolean executeAuditScript(String auditScript) throws TalvaToManagerException;

    /**
	 *  Checks whether Customer ID on Server and Customer ID on SE are the same
	 */
	boolean isCustomerIdUsedOnList(List<IFenbeza_ScriptManifest> scriptManifestsTbInstalled);

    /**
	 * Executes the Fenbeza on the Smartphone.
	 */
	void executeScript(IFenbeza_ScriptManifest fenbezaManifest) throws TalvaToManagerException, ESIMPatchScriptWorkerException;

    /**
     * Loads the Fenbeza in the SE and returns manifest info in List manifest Class 
     * (Pre-parser for multi-manifest fenbeza files).
     * @param fenbezaFile File object from the raw fenbeza
     */
	void loadFenbezaFile(File fenbezaFile) throws TalvaToManagerException;

    /**
	 *  Creates a list of manifests where only one item corresponding to a matching platform ID has been selected for execution.
	 *  The list can be used later on to execute COS update following multi-stage rules.
	 *  
	 * @param rawManifestList list a manifest corresponding to COS Platform ID 
	 * 	 */
	List<IFenbeza_ScriptManifest> selectScriptManifestForPlatformId(String rawManifestList);

	/**
     * Read the COS Version.
     */
	String readCOSVersion() throws TalvaToManagerException;

	/**
     * Read the COS Customer ID.
     */
	String readCOSCustomerId() throws TalvaToManagerException;

	/**
     * Read the COS Platform Id.
     */
	String readCOSPlatformId() throws TalvaToManagerException;

	/**
	 * Starts the SE Media.
	 *
	 * @return true if the SE Media started with success, false otherwise.
	 */
	boolean startSEMedia();

	/**
	 * Stops the SE Media.
	 */
	void stopSEMedia();

    /**
     * Sets the COS Update Manager Callback Script Event.
     *
     * @param talvaToManagerCallbackScriptEvent instance of ICOSUpdateManagerCallbackScriptEvent class (Implementation
     *                                            of ICOSUpdateManagerCallbackScriptEvent interface needs to be
     *                                            implemented by the application)
     */
    void setTalvaToManagerCallbackScriptEvent(ICOSUpdateManagerCallbackScriptEvent talvaToManagerCallbackScriptEvent);

    /**
     * Sets the COS System Call.
     *
     * @param cosSystemCall instance of COSSystemCall class
     */
    void setExternalSystemCall(IFenbezaSystemCall cosSystemCall);

    /**
     * Setting sample application specific configuration for SE Context.
     *
     * @param sampleAppSpecificConfigIndex (int) sample application provided configuration index
     */
    void setSEContextConfiguration(int sampleAppSpecificConfigIndex);

}
