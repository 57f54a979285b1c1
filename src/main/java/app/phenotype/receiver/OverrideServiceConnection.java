/*
 * Service connection that hands one stored Intent to a remote IFlagCommitter and then unbinds.
 * Once connected, it wraps the binder, passes the intent to commitIntent, and logs a
 * RemoteException together with the component name. In every case it then unbinds through the
 * stored context, so each connection serves a single call.
 */
package app.phenotype.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.phenotype.exception.LogFormatter;
import app.phenotype.flags.IFlagCommitter;

import com.google.android.flib.phenotype.receivers.OverrideReceiver;

public class OverrideServiceConnection implements ServiceConnection 
{
    public final Intent intent;
    public final Context context;

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        IFlagCommitter committer;
        
		try {
            // The Proxy cast on the next line needs asInterface to return a remote proxy; a local
            // Stub would throw ClassCastException.
            committer = IFlagCommitter.Stub.asInterface(iBinder);
            Intent localIntent = this.intent;
            ((IFlagCommitter.Stub.Proxy)committer).commitIntent(localIntent);

        }
        catch (RemoteException ex) {
            Log.e("OverrideReceiver", LogFormatter.format("Failed to notify secondary process in: %s", new Object[] {componentName}));
        }
        finally {
			// This sits in finally, so the binding is released even when commitIntent throws.
			this.context.unbindService((ServiceConnection)this);
		}
	
	}

	/**
	 * The receiver argument is not stored; only the intent and context are kept.
	 */
	public OverrideServiceConnection(OverrideReceiver receiver, Intent intent, Context context) { 
		this.intent = intent;
        this.context = context; 
    }
	
    @Override
    public void onServiceDisconnected(ComponentName componentName) { 
    
    }

}
