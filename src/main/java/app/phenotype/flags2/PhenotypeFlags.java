package app.phenotype.flags2;

import app.value.FlagValue;

/**
 * Flag definitions, each with a string key and the default used when no other value is set.
 */
public final class PhenotypeFlags 
{
	public static final FlagValue<Long> executionWindowEndSecs;
    public static final FlagValue<Long> executionWindowStartSecs;
    public static final FlagValue<Boolean> enableSensitiveLogging;
    public static final FlagValue<Long> googleApiClientTimeoutMillis;

	static {
        enableSensitiveLogging = FlagValue.define("flib-phenotype.enable_sensitive_logging", false);
        // The default of 10000 ms is 10 seconds.
        googleApiClientTimeoutMillis = FlagValue.define("flib-phenotype.google_api_client_timeout_millis", Long.valueOf(10000L));
        executionWindowStartSecs = FlagValue.define("flib-phenotype.commit_service_execution_window_start_secs", Long.valueOf(0L));
        // With the defaults, the commit window spans 0 to 30 seconds.
        executionWindowEndSecs = FlagValue.define("flib-phenotype.commit_service_execution_window_end_secs", Long.valueOf(30L));
    }

}
