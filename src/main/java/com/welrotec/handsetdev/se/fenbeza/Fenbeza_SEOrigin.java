/*
 * Holds three identifying strings of a script's origin (platform id, patch version and customer
 * id) as a plain mutable value object with a getter and setter for each.
 */
package com.welrotec.handsetdev.se.fenbeza;

public class Fenbeza_SEOrigin implements IFenbeza_SEOrigin
{
	private String _platformId;
	private String _patchVersion;
	private String _customerId;

	/**
	 * Each field starts null, so a getter returns null for any value whose setter has not been
	 * called.
	 */
	public Fenbeza_SEOrigin()
	{
		_platformId = null;
		_patchVersion = null;
		_customerId = null;
	}
	
	@Override
	public void setPlatformId( String platformId )
	{
		_platformId = platformId;
	}

	
	@Override
	public void setPatchVersion( String patchVersion )
	{
		_patchVersion = patchVersion;
	}

	
	@Override
	public void setCustomerId( String customerId )
	{
		_customerId = customerId;
	}

	@Override
	public String getPlatformId()
	{
		return _platformId;
	}

	@Override
	public String getPatchVersion()
	{
		return _patchVersion;
	}

	@Override
	public String getCustomerId()
	{
		return _customerId;
	}

}
