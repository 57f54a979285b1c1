package com.welrotec.handsetdev.se.fenbeza;

/**
 * Thrown by FenbezaFileLoader.load when the input stream is null.
 */
public class FenbezaFileNotFoundException extends FenbezaException
{
	public FenbezaFileNotFoundException( String message )
	{
		super( message );
	}
}
