/*
 * Checked exception that carries a message together with the underlying cause.
 */
package app.error;

public class DeviceConfigException extends Exception {
  public DeviceConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
