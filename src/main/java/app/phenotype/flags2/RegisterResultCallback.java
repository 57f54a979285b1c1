/*
 * Handles the result of a Phenotype registration call. It releases the held ApiKey. On success it
 * stores the version given at construction in ClientExperimentManager's base preferences under
 * "registered version". On failure it logs the status.
 */
package app.phenotype.flags2;

import android.util.Log;

import app.common.api.ApiKey;
import app.common.api.Result;
import app.common.api.ResultCallback;
import app.phenotype.exception.LogFormatter;
import app.phenotype.flags.ClientExperimentManager;

import com.google.android.gms.common.api.Status;

public final class RegisterResultCallback implements ResultCallback 
{
    public final ApiKey holder;
    public final int registeredVersion;

	public RegisterResultCallback(ApiKey holder, int registeredVersion) {
		this.holder = holder;
		this.registeredVersion = registeredVersion;
	}


	@Override
	public void onResult(Result result) {
		int version;
        // The cast assumes every result passed here is a Status; any other Result type throws
        // ClassCastException.
        Status status = (Status) result;
		// Release happens before the status check, so the holder is freed whether registration
		// succeeded or failed.
		this.holder.release();
		
		if (status.isSuccess()) {
			Log.i("PhenotypeRegSvc", LogFormatter.format("Registered with Phenotype"));
			ClientExperimentManager manager = ClientExperimentManager.getInstance();
			version = this.registeredVersion;
			manager.basePrefs.edit().putInt("registered version", version).apply();
		}
		else { 
			Log.e("PhenotypeRegSvc", LogFormatter.format("Failed to register with Phenotype, status = %s", new Object[] {status}));
		}

	}

}
