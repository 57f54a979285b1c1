package app.fenbeza;

/**
 *
 * ParseFormatException
 *
 * This class is the exception for fenbeza format errors.
 *
 */
public class ParseFormatException extends ParseException
{
    /**
     *
     * This function constructor of new ParseFormatException instance.
     *
     * @param message Error description.
     */
    public ParseFormatException(String message)
    {
        // Constructor for the new ParseFormatException instance
        super(message);
    }

    /**
     *
     * This function constructor of new ParseFormatException instance.
     *
     * @param message Error description.
     * @param caused Error cause in the format of an exception.
     */
    public ParseFormatException(String message, Exception caused)
    {
        // Constructor for the new ParseFormatException instance
        super(message, caused);
    }
}
