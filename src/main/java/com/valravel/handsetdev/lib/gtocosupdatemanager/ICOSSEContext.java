package com.valravel.handsetdev.lib.gtocosupdatemanager;

/********************************************************************************
 * The purpose of this interface is to define the useful SE context methods.    *
 *******************************************************************************/
public interface ICOSSEContext {

    /**
     * Enumeration for available COS data.
     */
	enum COSTag {
		/**
		 * Each constant maps to one tag byte in COSSEContext.readTagValue. A new constant needs a
		 * case there, or it reads as null.
		 */
		FC_TAG,
		FD_TAG,
		FE_TAG
	}

	/**
     * Method to read the COS Customer ID.(FC tag)
     */
	String readCOSCustomerId();

	/**
     * Method to read the COS Version.(FD tag)
     */
	String readCOSVersion();

	/**
     * Method to read the COS Platform Id.(FE tag)
     */
	String readCOSPlatformId();

}
