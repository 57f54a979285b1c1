/*
 * Checked exception holding only a message, thrown for state, input and converted failures.
 */
package cos.upgrade;

public class UpgradeException extends Exception {
    public UpgradeException(String message) {
        super(message);
    }
}
