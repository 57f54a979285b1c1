package app.patch.core.transport;

import android.content.Context;

import app.talvato.CosTask;
import app.patch.core.PatchLogSink;

import java.util.Map;

/**
 *
 * ConnectionBase
 *
 * Base class to connected to card.
 */
public abstract class ConnectionBase
{
    // Attributes
    /**
     *
     * These attributes are used internally by ConnectionBase class.
     *  - 'logsink'    to log informations
     */
    public PatchLogSink logsink = null;

    /**
     * Both flags start false. isInitialized() returns only 'connected' and never reads 'closed',
     * so a connection keeps reporting as initialized after it closes unless 'connected' is set
     * back to false.
     */
    public boolean closed = false;
    public boolean connected = false;

    // Methods
    /**
     *
     * This function allows to create a ConnectionBase model.
     *
     * @param logsink PatchLogSink interface
     */
    public ConnectionBase(PatchLogSink logsink)
    {
        this.logsink = logsink;
    }

    /**
     *
     * This function sends a request through the connection.
     *
     * @return String response
     */
    public abstract String openConnection3(String description) throws BasicConnection;

    /**
     *
     * Log function forwarding informations to the log sink.
     *
     * @param message Log message to write.
     */
    public final void log(int level, String message)
    {
        // The sink is cast to CosTask.LogPatcherWrapper, so any other PatchLogSink implementation
        // throws ClassCastException here. A null sink drops the message without error.
        if (logsink != null) ((CosTask.LogPatcherWrapper) logsink).log(level, message);
    }

    // Generic Connection methods
    /**
     *
     * This function is not generic.
     * This function will execute differents tasks required to established a connection.
     *
     * @param context Applicative context
     * @param options Connection parameters
     */
    abstract public void open(Context context, Map<String, String> options) throws BasicConnection;

    /**
     *
     * This function checks if current connection has been initialized (ie. already open() function).
     *
     * @return boolean Returns 'true' if current connection has been initialized.
     */
    public boolean isInitialized()
    {
        return connected;
    }

    /**
     *
     * This function executes differents tasks required to close the connection.
     *
     */
    abstract public void closeConnection() throws BasicConnection;

    abstract public String transmitApdu3(String params) throws BasicConnection;
}
