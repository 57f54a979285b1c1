/*
 * Gathers static entry points for the config service. The client key and the builder are combined
 * with a name string into the deprecated `api` descriptor, and a deprecated results factory is
 * exposed alongside it. `buildUri` turns a name into a content Uri, and `createConfigClient` wraps
 * a Context in a new ConfigClient.
 */
package app.config;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.Api;

/**
 *
 * Entry point for the config API.
 *
 */

public final class ConfigApi {

    public static final c.b.a.b.c.a.a_2.ClientKey<c.b.a.b.j.t> clientKey = new c.b.a.b.c.a.a_2.ClientKey<c.b.a.b.j.t>();

    public static final c.b.a.b.c.a.a_2.AbstractClientBuilder<c.b.a.b.j.t, Api.ApiOptions.NoOptions> clientBuilder = new ConfigClientBuilder();

    @Deprecated
    public static final c.b.a.b.c.a.a_2<Api.ApiOptions.NoOptions> api = new c.b.a.b.c.a.a_2<Api.ApiOptions.NoOptions>("Phenotype.API", clientBuilder, clientKey);

    @Deprecated
    public static final ResultsApi resultsFactory = new c.b.a.b.j.o();

    /**
     * Builds the content Uri for the given name.
     *
     * The Uri has the form `content://com.google.android.gms.phenotype/...`.
     */
    public static Uri buildUri(String name) {
        // `Uri.encode` percent-encodes reserved characters, so the name "my config" becomes
        // "my%20config" before it is appended.
        String encodedString = String.valueOf(Uri.encode(name));
        // An empty name skips the concatenation and yields the bare prefix with its trailing
        // slash.
        return Uri.parse((encodedString.length() != 0) ? "content://com.google.android.gms.phenotype/".concat(encodedString) : new String("content://com.google.android.gms.phenotype/"));
    }

    public static ConfigClient createConfigClient(Context context) {
        return new ConfigClient(context);
    }
}
