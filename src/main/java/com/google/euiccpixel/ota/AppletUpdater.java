/*
 * Abstract base for updaters that install an applet through installApplet.
 */
package com.google.euiccpixel.ota;

public abstract class AppletUpdater {

    public abstract void installApplet();

}
