package com.valravel.device.cosupgrademanager;

/** Allow to complete received HCP_AT_SERVER_UPGRADE_REQUEST_TRC. */
public interface ISession {
	/** Using the binary received in HCP_AT_SERVER_UPGRADE_REQUEST_TRC, 
	 * complete your internal context to be able to get image using getImageRequest().
	 * @param binaryOnboarding the content of the binary for onboarding purpose received in HCP_AT_SERVER_UPGRADE_REQUEST_TRC (cosOnboarding)
	 * @exception COSUpgradeManagerException it is the responsibility of the caller to throw 
	 * this exception if an error occurs during the session initialization
	 */
	void initiateSession(String binaryOnboarding) throws COSUpgradeManagerException;

	/** Return the Image matching the device signature, token and device ID.
	 * @param toDeviceSignature the content of the toDeviceSignature binary received in HCP_AT_SERVER_UPGRADE_REQUEST_IMAGE
	 * @param deviceToken the content of the deviceToken binary received in HCP_AT_SERVER_UPGRADE_REQUEST_IMAGE
	 * @param deviceID the device identifier
	 * @return the COS image requested in HCP_AT_SERVER_UPGRADE_REQUEST_IMAGE
	 * @exception COSUpgradeManagerException it is the responsibility of the caller to throw 
	 * this exception if an error occurs during the image retrieval
	 */
	String getImageRequest(String toDeviceSignature,
			            String deviceToken,
						String deviceID) throws  COSUpgradeManagerException;
}
