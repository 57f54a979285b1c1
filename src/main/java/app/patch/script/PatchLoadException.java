package app.patch.script;

import app.patch.core.PatchException;

public class PatchLoadException
extends PatchException
{
	public PatchLoadException(String s) {
		super(s); }

	/**
	 * Keeps the cause so it appears in the exception chain.
	 */
	public PatchLoadException(String s,Exception e) {
		super(s,e); }
}
