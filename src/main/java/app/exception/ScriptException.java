/*
 * Checked exception that carries only a message and is raised for APDU script failures.
 */
package app.exception;

/**
 * ScriptException represents script-related exceptions
 *
 * This ScriptException is an extension of Exception class.
 */
public class ScriptException extends Exception{
    public ScriptException(String errorMessage) {
        super(errorMessage);
    }
}
