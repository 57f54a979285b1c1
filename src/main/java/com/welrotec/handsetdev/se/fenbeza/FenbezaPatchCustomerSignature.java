/*
 * Stores a signature algorithm name and value as a pair; each setSignature call replaces both.
 */
package com.welrotec.handsetdev.se.fenbeza;

public class FenbezaPatchCustomerSignature implements IFenbezaPatchCustomerSignature {

	private String _signatureAlgo = null;
	private String _signatureValue = null;

	@Override
	public void setSignature(String signatureAlgo, String signatureValue) {
		_signatureAlgo = signatureAlgo;
		_signatureValue = signatureValue;
	}

}
