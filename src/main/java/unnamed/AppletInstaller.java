/*
 * Installer contract; subclasses implement install() and return a boolean outcome.
 */
package unnamed;

public abstract class AppletInstaller {
    public abstract boolean install();
}
