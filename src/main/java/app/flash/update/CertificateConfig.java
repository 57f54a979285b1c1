/*
 * Holds no state, and both methods have empty bodies, so calling them has no effect.
 */
package app.flash.update;

public class CertificateConfig {
  public void reset() {
  }

  public void setEnabled(boolean enabled) {
  }
}
