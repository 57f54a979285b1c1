/*
 * Stub modem control: setDirectMode logs the requested flag when DEBUG is set, ignores it
 * otherwise, and returns true.
 */
package modem;

import android.util.Log;

import com.app.osu.model.NfcConfig;

public class ModemController {
	static {
		NfcConfig.init();
	}

	public static final boolean DEBUG = true;
	public boolean setDirectMode(boolean enabled) {

		if (DEBUG) {
			Log.d("ModemImp", "setModemDirectMode " +enabled);
		}
		// Only logs the request and always reports success
		return true;
	}

}
