package app.patch.script;

import app.patch.core.PatchException;

// thrown for unsupported XML script formats
public class UnsupportedFormatException
extends PatchException
{
	/**
	 * Message only; XmlPatchLoader throws it for 1.x and unlisted formats.
	 */
	public UnsupportedFormatException(String s)
	{
		super(s);
	}
}
