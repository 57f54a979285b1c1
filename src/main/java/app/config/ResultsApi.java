/*
 * Declares the configurations result as a subtype of the library's Result.
 */
package app.config;

@Deprecated
public interface ResultsApi {

    interface ConfigurationsResult extends com.google.android.gms.common.api.Result {

    }
}
