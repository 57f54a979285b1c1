/*
 * Runnable that commits a Configurations object to one secondary process's IFlagCommitter and
 * reports back to the SecondaryProcessCommitterConnection that created it. It reads that
 * connection's config, context, failure flag and latch through static accessors. A RemoteException
 * sets the shared failed flag to true. Whether or not the commit succeeds, it then unbinds the
 * connection and counts down the latch.
 */
package app.phenotype.service;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.config.Configurations;
import app.phenotype.exception.LogFormatter;
import app.phenotype.flags.IFlagCommitter;

import com.google.android.flib.phenotype.services.PhenotypeExperimentCommitService;

public class SecondaryCommitTask implements Runnable 
{
	public final PhenotypeExperimentCommitService.SecondaryProcessCommitterConnection connection;
    public final IBinder binder;
    public final ComponentName componentName;
	
	public SecondaryCommitTask(PhenotypeExperimentCommitService.SecondaryProcessCommitterConnection connection, IBinder iBinder, ComponentName componentName) {
		this.connection = connection;
		this.binder = iBinder;
		this.componentName = componentName;
	}


	

    @Override
    public void run() {
        IFlagCommitter committer;
		try {
			committer = IFlagCommitter.Stub.asInterface(this.binder);
			// The config is fetched from the connection at run time, not at construction.
			Configurations params = PhenotypeExperimentCommitService.SecondaryProcessCommitterConnection.getConfig(this.connection);	
			((IFlagCommitter.Stub.Proxy)committer).commit(params);
		}
		catch (RemoteException ex) {
			Log.e("PhenotypeExpCommitSvc", LogFormatter.format("Failed to commit to secondary process in: %s", new Object[] {componentName}));
            // The failure is recorded in shared state instead of being thrown, so whoever reads
            // the flag can tell that this commit failed.
            PhenotypeExperimentCommitService.SecondaryProcessCommitterConnection.getFailed(this.connection).set(true);
		}
		finally {
			PhenotypeExperimentCommitService.SecondaryProcessCommitterConnection.getContext(this.connection).unbindService(this.connection);
			// The latch is counted down last, after unbinding, so code waiting on it does not
			// resume while this binding is still held.
			PhenotypeExperimentCommitService.SecondaryProcessCommitterConnection.getLatch(this.connection).countDown();
		}
	}

}
