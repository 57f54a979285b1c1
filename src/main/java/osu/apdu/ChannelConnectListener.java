/*
 * Receives the secure element service's connection callback and, holding the channel's lock, marks
 * the channel connected and ready, then wakes one thread waiting on that same lock.
 */
package osu.apdu;

import android.se.omapi.SEService;
import android.util.Log;

public class ChannelConnectListener implements SEService.OnConnectedListener {
	public final ApduChannel channel;

	public ChannelConnectListener(ApduChannel channel) {
		this.channel = channel;
	}

	@Override
	public void onConnected() {
		if (ApduChannel.loggingEnabled) {
			Log.d("OSU-OsuApduChannel", " OnConnectedListener successfully onConnected");
		}

		synchronized (ApduChannel.lock(channel)) {

			ApduChannel.setConnected(channel,true);
			ApduChannel.setReady(channel,true);
			// Wake up the thread waiting for the service connection.
			ApduChannel.lock(channel).notify();
		}
	}

}
