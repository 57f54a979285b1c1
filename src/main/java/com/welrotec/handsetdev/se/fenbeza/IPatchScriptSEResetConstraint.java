package com.welrotec.handsetdev.se.fenbeza;

public interface IPatchScriptSEResetConstraint {

	//@formatter:off
	/**
	 * Define SE reset constraint
	 * 
	 * @param resetBefore if TRUE secure element must be reinitialized before script apply
	 * 
	 */
	//@formatter:on
	void setSEResetBeforeExecution(boolean resetBefore);

	//@formatter:off
	/**
	 * Define SE reset constraint
	 * 
	 * @param resetAfter if TRUE secure element must be reinitialized after script apply
	 * 
	 */
	//@formatter:on
	void setSEResetAfterExecution(boolean resetAfter);

}
