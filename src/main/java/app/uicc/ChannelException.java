/*
 * Checked exception carrying only a message about a channel failure.
 */
package app.uicc;

public class ChannelException extends Exception {

    public ChannelException(String message) {
        super(message);
    }
}
