package app.osu.finder;

import android.se.omapi.SEService;
import app.log.Logger;

/**
 * Class Used as Listener when connected to service
 */
public class ConnectionListener implements SEService.OnConnectedListener
{
	public final SeChannel channel;
	
	public ConnectionListener(SeChannel inchannel)
	{
		this.channel = inchannel;
	}
	
	/**
	 * Method called when Service is Connected
	 */
	@Override
	public void onConnected() 
	{
		Logger.getInstance().debug(" OnConnectedListener successfully onConnected");
		synchronized(SeChannel.getLock(channel)) 
		{
			SeChannel.setConnected(channel, true);
			SeChannel.getLock(channel).notify();
		}
	}
}
