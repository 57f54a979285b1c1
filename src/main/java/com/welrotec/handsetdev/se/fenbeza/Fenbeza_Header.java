/*
 * Stores the format, description and version of a fenbeza header, each set independently through
 * its own setter.
 */
package com.welrotec.handsetdev.se.fenbeza;

public class Fenbeza_Header implements IFenbeza_Header
{
	private String _version;
	/**
	 * Held as an enum value, unlike the free-text version and description.
	 */
	private FenbezaFileFormat _format;
	private String _description;
	
	@Override
	public void setFormat( FenbezaFileFormat format )
	{
		_format = format;
	}

	@Override
	public void setDescription( String description )
	{
		_description = description;
	}

	@Override
	public void setVersion( String version )
	{
		_version = version;
	}

}
