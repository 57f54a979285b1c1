package app.esim.script;

import app.transport.SessionException;

/**
 * pour lever les erreurs de parsing du script
 */
public class ScriptParseException extends SessionException
{
    /**
     * The message is passed unchanged to SessionException, so it reads the same as other parse
     * errors.
     */
    public ScriptParseException(String msg)
    {
        super(msg);
    }
}
