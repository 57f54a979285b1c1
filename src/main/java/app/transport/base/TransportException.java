package app.transport.base;

import app.transport.SessionException;

/**
 * Exception raised by a transport.
 */
public class TransportException extends SessionException
{

	/**
	 * Message-only constructor; this class offers no way to attach a cause.
	 */
	public TransportException(String cause)
	{
		super(cause);
	}

}
