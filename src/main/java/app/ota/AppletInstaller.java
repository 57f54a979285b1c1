/*
 * Declares the install operation that the OMAPI and SEMS installers implement.
 */
package app.ota;

/**
 * AppletInstaller runs an APDU script to install an applet.
 *
 * AppletInstaller can be implemented with sems or omapi wrapper.
 */
public abstract class AppletInstaller {

    public abstract boolean install();
}
