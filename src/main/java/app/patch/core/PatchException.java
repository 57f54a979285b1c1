package app.patch.core;

/**
 *
 * PatchException
 *
 * This function is the main class for generic GTOPatchComponent exception.
 *
 */
public class PatchException extends Exception
{
    /**
     *
     * This function constructor of new PatchException instance.
     *
     * @param message Error description.
     */
    @SuppressWarnings("unused")
    public PatchException(String message)
    {
        // Constructor for the new PatchException instance
        super(message);
    }

    /**
     *
     * This function constructor of new PatchException instance.
     *
     * @param message Error description.
     * @param caused Error cause in the format of an exception.
     */
    public PatchException(String message, Exception caused)
    {
        // Constructor for the new PatchException instance
        super(message, caused);
    }
}
