package app.fenbeza;

/**
 *
 * FormatVersion
 *
 * This class contains all Fenbeza format versions
 *
 */
public enum FormatVersion
{
    UNKNOWN_FORMAT,
    FORMAT_1_0,
    FORMAT_1_1,
    FORMAT_1_2,
    FORMAT_2_0;

    public static FormatVersion[] getAll()
    {
        // Lists the constants in declaration order, as values() does. A new constant has to be
        // added here as well.
        FormatVersion[] all = { UNKNOWN_FORMAT, FORMAT_1_0, FORMAT_1_1, FORMAT_1_2, FORMAT_2_0 };
        return all;
    }
}
