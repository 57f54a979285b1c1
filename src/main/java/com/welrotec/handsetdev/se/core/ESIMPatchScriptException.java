package com.welrotec.handsetdev.se.core;

/**
 *
 * ESIMPatchScriptException
 *
 * This function is the main class for generic GTOPatchComponent exception.
 *
 */
public class ESIMPatchScriptException extends Exception
{
    /**
     *
     * This function constructor of new ESIMPatchScriptException instance.
     *
     * @param message Error description.
     */
    @SuppressWarnings("unused")
    public ESIMPatchScriptException(String message)
    {
        // Constructor for the new ESIMPatchScriptException instance
        super(message);
    }

    /**
     *
     * This function constructor of new ESIMPatchScriptException instance.
     *
     * @param message Error description.
     * @param caused Error cause in the format of an exception.
     */
    public ESIMPatchScriptException(String message, Exception caused)
    {
        // Constructor for the new ESIMPatchScriptException instance
        super(message, caused);
    }
}
