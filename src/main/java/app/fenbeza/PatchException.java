package app.fenbeza;

/**
 * Checked exception raised by the patch parsers and by FenbeZaPatch.addScript.
 */
public class PatchException extends Exception
{
    public PatchException(String cause)
    {
        super(cause);
    }

    public PatchException(String cause, Exception exception)
    {
        super(cause, exception);
    }
}
