/*
 * ParseException subtype thrown by FenbezaXmlLoader when the input stream is null.
 */
package app.fenbeza;

public class InputException extends ParseException
{
	public InputException( String msg )
	{
		super( msg );
	}
}
