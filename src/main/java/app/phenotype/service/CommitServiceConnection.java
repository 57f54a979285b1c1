/*
 * Service connection that asks a secondary process to sync its flags. On connect it wraps the
 * binder as an IFlagCommitter and calls sync. It logs any RemoteException with the component name.
 * Whatever the outcome, it then unbinds through the owning PhenotypeExperimentCommitService.
 */
package app.phenotype.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.phenotype.exception.LogFormatter;
import app.phenotype.flags.IFlagCommitter;

import com.google.android.flib.phenotype.services.PhenotypeExperimentCommitService;

public class CommitServiceConnection implements ServiceConnection {
    public final PhenotypeExperimentCommitService service;

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		IFlagCommitter committer;

		try {
			committer = IFlagCommitter.Stub.asInterface(iBinder);
			((IFlagCommitter.Stub.Proxy)committer).sync();
		}
		catch (RemoteException ex) {
			Log.e("PhenotypeExpCommitSvc", LogFormatter.format("Failed to notify secondary process in: %s", new Object[] {componentName}));
		} finally {
			// The owning service acts as the Context for unbinding; this sits in finally so a
			// failed sync still releases the binding.
			this.service.unbindService((ServiceConnection)this);
		}


    }

	public CommitServiceConnection(PhenotypeExperimentCommitService service) {
		this.service = service;
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) { 
		
	}
	

}
