/*
 * Declares four experiment flags, each with a fixed key and default value, created once in the
 * static initializer when the class loads.
 */
package app.phenotype.flags2;

import com.google.android.flib.phenotype.ExperimentFlag;

public final class PhenotypeFlags 
{
	public static final ExperimentFlag<Long> executionWindowEndSecs;
    public static final ExperimentFlag<Long> executionWindowStartSecs;
    public static final ExperimentFlag<Boolean> enableSensitiveLogging;
    public static final ExperimentFlag<Long> googleApiClientTimeoutMillis;

	static {
        enableSensitiveLogging = ExperimentFlag.value("flib-phenotype.enable_sensitive_logging", false);
        // The default of 10000 milliseconds is ten seconds.
        googleApiClientTimeoutMillis = ExperimentFlag.value("flib-phenotype.google_api_client_timeout_millis", Long.valueOf(10000L));
        // Together with the end flag, the defaults set a commit service execution window from 0 to
        // 30 seconds.
        executionWindowStartSecs = ExperimentFlag.value("flib-phenotype.commit_service_execution_window_start_secs", Long.valueOf(0L));
        executionWindowEndSecs = ExperimentFlag.value("flib-phenotype.commit_service_execution_window_end_secs", Long.valueOf(30L));
    }

}
