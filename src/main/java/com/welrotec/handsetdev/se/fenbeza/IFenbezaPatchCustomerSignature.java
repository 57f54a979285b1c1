package com.welrotec.handsetdev.se.fenbeza;

public interface IFenbezaPatchCustomerSignature {

	//@formatter:off
	/**
	 * Set Signature
	 * 
	 * @param signatureAlgo Signature algorithm name
	 * @param signatureValue Signature code
	 *  
	 * 
	 */
	//@formatter:on
	void setSignature(String signatureAlgo, String signatureValue);
}
