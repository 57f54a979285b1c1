/*
 * Checked exception for session errors, carrying a message and an optional cause.
 */
package app.transport;

public class SessionException extends Exception
{
	public SessionException(String cause)
	{
		super(cause);
	}
	
	public SessionException(String cause, Exception exception)
	{
		super(cause, exception);
	}
}
