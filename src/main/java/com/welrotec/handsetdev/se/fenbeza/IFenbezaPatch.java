package com.welrotec.handsetdev.se.fenbeza;

public interface IFenbezaPatch {

	//
	// Create and initialize a Fenbeza Patch
	//
	//@formatter:off
	/**
	 * Initialize Fenbeza Patch Object
	 * 
	 * @param fenbezaPatchFileFormat Fenbeza Patch format
	 * @param fenbezaPatchFileVersion Fenbeza Patch version number
	 * @throws FenbezaPatchException
	 * 
	 */
	//@formatter:on
	void init(FenbezaPatchFileFormat fenbezaPatchFileFormat, String fenbezaPatchFileVersion)
			throws FenbezaPatchException;

	// @formatter:off
	/**
	 * Set Fenbeza Patch Description
	 * 
	 * @param description Description of the Fenbeza Patch
	 * @throws FenbezaPatchException
	 * 
	 */
	// @formatter:on
	void setDescription(String description) throws FenbezaPatchException;

	//
	// Access to Embedded script
	//

	// @formatter:off
	/**
	 * Add a new script on the current FenbezaPatch
	 * 
	 * @param script Script embedded on the Fenbeza Patch
	 * @throws FenbezaPatchException
	 * 
	 */
	// @formatter:on
	void addScript(IFenbezaPatchScript script) throws FenbezaPatchException;

	/**
	 * Get count of scripts embedded on the Fenbeza Patch
	 * 
	 * 
	 */
	int getCountScript();

	// @formatter:off
	/**
	 * Get script from the Fenbeza Patch (script are indexed)
	 * 
	 * @param scriptIndex Index (from zero to getCountScript() - 1) to select the script
	 * @return script
	 * 
	 */
	// @formatter:on
	IFenbezaPatchScript getScript(int scriptIndex) throws FenbezaPatchException;

	// @formatter:off
	/**
	 * Define Customer Signature to apply on this Fenbeza Patch
	 * 
	 * @param signature Signature Algorithm and signature code
	 * 
	 */
	// @formatter:on
	void setCustomerSignature(IFenbezaPatchCustomerSignature signature) throws FenbezaPatchException;

}
