package app.fenbeza;

/**
 *
 * ParseException
 *
 * This function is the main class for generic GTOParseException exception.
 *
 */
public class ParseException extends Exception
{
    /**
     *
     * This function constructor of new ParseException instance.
     *
     * @param message Error description.
     */
    public ParseException(String message)
    {
        // Constructor for the new ParseException instance
        super(message);
    }

    /**
     *
     * This function constructor of new ParseException instance.
     *
     * @param message Error description.
     * @param caused Error cause in the format of an exception.
     */
    public ParseException(String message, Exception caused)
    {
        // Constructor for the new ParseException instance
        super(message, caused);
    }
}
