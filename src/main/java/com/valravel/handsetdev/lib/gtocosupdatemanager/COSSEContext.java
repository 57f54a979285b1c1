package com.valravel.handsetdev.lib.gtocosupdatemanager;

import com.welrotec.handsetdev.hdlib.convertor.StringConvertor;
import com.welrotec.handsetdev.se.core.semedia.ISEMedia;

/************************************************************************************************************
 * The purpose of this class is to define the SE context.                                                   *
 *                                                                                                          *
 * Each method of this class is a composition of several basic operations (Select Applet, Send APDU, etc.). *
 *                                                                                                          *
 ***********************************************************************************************************/
public final class COSSEContext extends AbstractTalvaToManagerSEContext {

	/**
	 * Constants definitions.
	 */
	// AID used to read TAG F*
    private final String GTO_AID_01 = "A000000030FF555001";
	// AID used to read TAG F*
	private final String GTO_AID_02 = "A00000001810010801000000BAFE02";
	// AID used to read TAG F* - Test AID
    private final String GTO_AID_TEST_01 = "A000000018308005006563686F00";

	// Apdu values
	private final String _apduReadCustomerId = "80CA00FC00";
	/**
	 * GET DATA command (INS CA) with P2 set to the tag byte. The P2 here must match the tag parsed
	 * from the reply, FD.
	 */
	private final String _apduReadCOSVersion = "80CA00FD00";
	/**
	 * P2 is FE, matching the tag parsed for the platform id.
	 */
	private final String _apduReadPlatformId = "80CA00FE00";

	// Specific AID to retrieve COS data
	private String _customerId_FC_AID = GTO_AID_01;
	/**
	 * The defaults are the same as configuration 0, so the two-argument constructor and index 0
	 * behave alike.
	 */
	private String _cosVersion_FD_AID = GTO_AID_01;
	private String _platformId_FE_AID = GTO_AID_01;

	/**
	 * Constructor.
	 *
	 * @param seMedia Instance of ISEMedia class (Implementation of ISEMedia interface needs to be implemented by the
	 *                application)
	 * @param cosLog Instance of ICOSLog class (Implementation of ICOSLog interface needs to be implemented by the
	 *               application)
	 */
	public COSSEContext(ISEMedia seMedia, ICOSLog cosLog) {
		super(seMedia, cosLog);
	}

	/**
	 * Constructor - with a predefined AID configuration.
	 *
	 * @param seMedia Instance of ISEMedia class (Implementation of ISEMedia interface needs to be implemented by the
	 *                application)
	 * @param cosLog Instance of ICOSLog class (Implementation of ICOSLog interface needs to be implemented by the
	 *               application)
	 * @param sampleAppConfigIndex (int) sample application provided configuration index
	 */
	public COSSEContext(ISEMedia seMedia, ICOSLog cosLog, int sampleAppConfigIndex) {
		super(seMedia, cosLog);
		writeDebugLogMessage("TalvaToManagerSEContext => using configuration number : " + sampleAppConfigIndex);
		// Each index picks the AID selected before reading each tag. An unsupported index only
		// logs a warning and keeps the GTO_AID_01 defaults.
		switch(sampleAppConfigIndex) {
			case 0:
				_customerId_FC_AID	= GTO_AID_01;
				_cosVersion_FD_AID	= GTO_AID_01;
				_platformId_FE_AID	= GTO_AID_01;
				break;
			case 1:
				_customerId_FC_AID	= GTO_AID_TEST_01;
				_cosVersion_FD_AID	= GTO_AID_TEST_01;
				_platformId_FE_AID	= GTO_AID_TEST_01;
				break;
			case 2:
				_customerId_FC_AID	= GTO_AID_01;
				_cosVersion_FD_AID	= GTO_AID_02;
				_platformId_FE_AID	= GTO_AID_01;
				break;
			case 3:
				_customerId_FC_AID	= GTO_AID_02;
				_cosVersion_FD_AID	= GTO_AID_01;
				_platformId_FE_AID	= GTO_AID_02;
				break;
			case 4:
				_customerId_FC_AID	= GTO_AID_02;
				_cosVersion_FD_AID	= GTO_AID_02;
				_platformId_FE_AID	= GTO_AID_02;
				break;

			default:
				// Not supported condition
				writeWarningLogMessage("-> requested configuration not supported");
				break;
		}
	}

	/**
     * Reads the COS Version.(FD TAG)
     */
	public String readCOSVersion() {
		// Always closes the connection afterwards, so each call selects the applet again.
		return readCOSVersion(_cosVersion_FD_AID,_apduReadCOSVersion,true);
	}

	/**
	 * Reads the COS Platform Id.(FE TAG)
	 */
	public String readCOSPlatformId() {
		return readCOSPlatformId(_platformId_FE_AID,_apduReadPlatformId,true);
	}
	/**
	 * Reads the COS Customer ID.(FC TAG)
	 */
	public String readCOSCustomerId() {
		String cosCustomerId = null;
		// Returns null unless the FC tag is present with a non-empty value. Unlike the version
		// read, status 6A88 is not mapped to a default.
		byte[] cosCustomerIdByteArray = readTagValue(COSTag.FC_TAG);
        if (cosCustomerIdByteArray != null) {
            cosCustomerId = StringConvertor.bytesToStringWithoutSpace(cosCustomerIdByteArray);
        }
		return cosCustomerId;
	}

	/**
     * Reads the specific TAG raw value.
     */
	public byte[] readTagValue(COSTag tag) {
		byte[] tagValue = null;
        // A null tag makes this switch throw NullPointerException.
        switch ( tag ) {
			case FC_TAG:
				// The int tag passed must be the same byte as the P2 of the APDU sent.
				tagValue = readTagValue(_customerId_FC_AID,_apduReadCustomerId, 0xFC, true);
				break;
			case FD_TAG:
				tagValue = readTagValue(_cosVersion_FD_AID, _apduReadCOSVersion, 0xFD, true);
				break;
			case FE_TAG:
				tagValue = readTagValue(_platformId_FE_AID, _apduReadPlatformId, 0xFE, true);
				break;
			// Only reached if an enum constant is added without a case here. It logs and returns
			// null.
			default:
				writeWarningLogMessage("-> requested Tag not supported");
		}
        return tagValue;
	}

}
