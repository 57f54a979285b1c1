package com.welrotec.handsetdev.se.fenbeza;

public interface IFenbezaPatchScript {

	/**
	 * Initialize Script Object
	 * 
	 * @param script name of the script
	 * 
	 */
	void initScript(String script);

	/**
	 * Return Script name
	 * 
	 */
	String getScriptName();

	//@formatter:off
	/**
	 * Define commons attributes and Script Content 
	 * 
	 * @param scriptType script type
	 * @param isCompress if true, specifies the script is compressed
	 * @param scriptContent script source code
	 * 
	 */
	//@formatter:on
	void setScriptContent(ScriptType scriptType, boolean isCompress, byte[] scriptContent);

	//@formatter:off
	/**
	 * Return script source code
	 * 
	 * 
	 */
	//@formatter:on
	byte[] getScriptContent();

	//@formatter:off
	/**
	 * Define script metadata 
	 * 
	 * @param scriptMetadata Script description, version
	 * 
	 */
	//@formatter:on
	void setScriptMetadata(IFenbezaPatchScriptMetadata scriptMetadata);

	IFenbezaPatchScriptMetadata getMetadata();

}
