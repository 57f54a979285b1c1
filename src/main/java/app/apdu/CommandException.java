/*
 * Checked exception; findCommandIndex throws it for command codes it does not support.
 */
package app.apdu;

public class CommandException extends Exception {
    public CommandException(String s) {
        super(s);
    }
}
