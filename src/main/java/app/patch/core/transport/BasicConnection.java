package app.patch.core.transport;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;

/**
 *
 * BasicConnection
 *
 * Exception raised by connection operations.
 */
public class BasicConnection extends ESIMPatchScriptException
{
    // Methods
    /**
     *
     * This function constructor of new BasicConnection instance.
     *
     * @param message Error description.
     */
    @SuppressWarnings("unused")
    public BasicConnection(String message)
    {
        // Checked exception declared by every abstract ConnectionBase operation. It carries only a
        // message.
        super(message);
    }
}
