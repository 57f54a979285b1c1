/*
 * Checked exception that carries its text in a public message field.
 */
package euicc.exception;

public class EuiccException extends Exception {
     public EuiccException(String message) {
        this.message = message;
    }
     public String message;
}
