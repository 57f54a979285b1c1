package app.transport.base;

import android.content.Context;

import app.cos.task.PatcherSDK;
import app.transport.PatchLogger;

import java.util.Map;

/**
 * Transport class
 * 
 * Base class of the communication layers to the remote side.
 */
public abstract class Transport
{
	/**
	 * Ref to logger
	 */
	public PatchLogger logger = null;
	
	public boolean ready = false;

	public boolean connected = false;
	
	/**
	 * Log a message with level 3.
	 * @param msg		Message to log
	 */
	public void logWarning(String msg)
	{
		// Messages are dropped when no logger is set. The cast requires the logger to be a
		// PatcherSDK.LogPatcherWrapper, or it throws ClassCastException.
		if (logger != null)
		{
			((PatcherSDK.LogPatcherWrapper) logger).log(3, msg);
		}
	}
	
	/**
	 * Log an info message.
	 * @param msg		Message to log
	 */
	public void logInfo(String msg)
	{
		if (logger != null)
		{
			((PatcherSDK.LogPatcherWrapper) logger).log(4, msg);
		}
	}
	
	/**
	 * Build the object
	 */
	public Transport(PatchLogger logger)
	{
		this.logger = logger;
	}
	
	public abstract void connect(Context androidContext, Map<String, String> config) throws TransportException;
	
	/**
	 * Value indicating if transport is connected to endpoint.
	 * @return		TRUE if transport is connected, FALSE otherwise
	 */
	public boolean isConnected()
	{
		// Reports the flag as last stored; the endpoint is not queried here.
		return connected;
	}
	
	/**
	 * Close connection to the remote side.
	 */
	public abstract void closeConnection() throws TransportException;

	public abstract String fetch(String query) throws TransportException;

	public abstract String request(String query) throws TransportException;
}
