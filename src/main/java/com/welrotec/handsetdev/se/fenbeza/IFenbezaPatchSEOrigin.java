package com.welrotec.handsetdev.se.fenbeza;

public interface IFenbezaPatchSEOrigin {

	//@formatter:off
	/**
	 * Set Patch Version
	 * 
	 * @param patchVersion Patch version
	 * 
	 */
	//@formatter:on
	void setPatchVersion(String patchVersion);

	String getPatchVersion();

	void setPlatformId(String platformId);

	String getPlatformId();

	void setCustomerId(String customerId);
}
