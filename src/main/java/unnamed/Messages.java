/*
 * Joins message text around values, for log lines and exception messages.
 */
package unnamed;

public final class Messages {
    public static String surround(String value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String joinStrings(String first, String second, String third) {
        return first + second + third;
    }

    /** joinNumbers(4, 2, "at ", " of ") gives "at 2 of 4". */
    public static String joinNumbers(int last, int first, String prefix, String middle) {
        return prefix + first + middle + last;
    }
}
