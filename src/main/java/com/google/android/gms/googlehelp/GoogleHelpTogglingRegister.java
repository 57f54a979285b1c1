/*
 * Exposes a private static toggling flag that starts, and stays, false.
 */
package com.google.android.gms.googlehelp;

public class GoogleHelpTogglingRegister {
	private static boolean togglingEnabled = false;
    public static boolean isTogglingEnabled() { return togglingEnabled; }
}
