/*
 * Declares a script's metadata: a version and a description with getters, an SE origin with a
 * getter, and setters only for reset and memory constraints.
 */
package com.welrotec.handsetdev.se.fenbeza;

public interface IFenbezaPatchScriptMetadata {

	//
	// Metadata informations
	//
	void setScriptVersion(String scriptVersion);

	String getScriptVersion();

	void setScriptDescription(String scriptDescription);

	String getScriptDescription();

	//
	// SE informations
	//

	void setSEOrigin(IFenbezaPatchSEOrigin SEOrigin);

	IFenbezaPatchSEOrigin getSEOrigin();

	void setSEResetConstraint(IPatchScriptSEResetConstraint SEResetConstraint);

	void setMemoryConstraint(IPatchScriptMemoryConstraint memoryConstraint);
}
