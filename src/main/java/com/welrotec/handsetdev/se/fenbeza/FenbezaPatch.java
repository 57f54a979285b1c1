/*
 * Holds one patch in memory: a format, a version string, a description that can be set once, one
 * customer signature and an ordered list of scripts. init must run before addScript because it
 * creates the script list. Before init, getCountScript returns 0, and both getScript and addScript
 * throw.
 */
package com.welrotec.handsetdev.se.fenbeza;

import java.util.ArrayList;
import java.util.List;

public class FenbezaPatch implements IFenbezaPatch {

	private IFenbezaLogger _fenbezaLogger = null;

	
	private List<IFenbezaPatchScript> _scriptList = null;
	private IFenbezaPatchCustomerSignature _customerSignature = null;
	private String _version = null;
	private String _description = null;

	private FenbezaPatchFileFormat _fenbezaPatchFileFormat = FenbezaPatchFileFormat.UNKNOWN_FORMAT;

	public FenbezaPatch(IFenbezaLogger fenbezaLogger) {
		_fenbezaLogger = fenbezaLogger;
	}

	@Override
	public void init(FenbezaPatchFileFormat fenbezaPatchFileFormat, String fenbezaPatchFileVersion) {
		_fenbezaPatchFileFormat = fenbezaPatchFileFormat;
		_version = fenbezaPatchFileVersion;
		_description = null;
		// Calling init again drops earlier scripts and the description. It does not clear a
		// customer signature already set, so a second setCustomerSignature call still throws.
		_scriptList = new ArrayList<IFenbezaPatchScript>();
	}

	@Override
	public void setDescription(String description) throws FenbezaPatchException {
		// The description can be set once per init. Passing null leaves it unset, so a later call
		// still succeeds.
		if (_description != null) {
			throw new FenbezaPatchException("Description already defined");
		}
		_description = description;

	}

	@Override
	public void addScript(IFenbezaPatchScript script) throws FenbezaPatchException {
		if (_scriptList == null) {
			throw new FenbezaPatchException("List of script component not initialized");
		}
		if (script == null) {
			throw new FenbezaPatchException("Script component not initialized");
		}
		_scriptList.add(script);

	}

	@Override
	public int getCountScript() {
		int count = 0;
		if (_scriptList != null) {
			count = _scriptList.size();
		}
		return count;
	}

	@Override
	public IFenbezaPatchScript getScript(int scriptIndex) throws FenbezaPatchException {
		if (_scriptList == null) {
			throw new FenbezaPatchException("Script component not initialized");
		}
		// Valid indices run from 0 to getCountScript() - 1. For example, with 2 scripts, index 2
		// throws FenbezaPatchException rather than letting the list throw
		// IndexOutOfBoundsException.
		if (scriptIndex < 0 || scriptIndex >= _scriptList.size()) {
			throw new FenbezaPatchException("Invalid Script index");
		}
		return _scriptList.get(scriptIndex);
	}

	@Override
	public void setCustomerSignature(IFenbezaPatchCustomerSignature customerSignature) throws FenbezaPatchException {
		if (_customerSignature != null) {
			throw new FenbezaPatchException("CustomerSignature already defined");
		}
		_customerSignature = customerSignature;
	}

}
