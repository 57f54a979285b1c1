/*
 * Declares setters for the RAM and NVM memory a script needs.
 */
package com.welrotec.handsetdev.se.fenbeza;

public interface IPatchScriptMemoryConstraint {
	void setNeededRAMMemory(Integer neededRAMMemory);

	void setNeededNVMMemory(Integer neededNVMMemory);
}
