/*
 * Creates the client that the `ConfigApi` descriptor needs. Its single factory method passes the
 * context, looper, settings and both connection listeners to the `c.b.a.b.j.t` constructor, and it
 * does not pass `apiOptions` on.
 */
package app.config;

import android.content.Context;
import android.os.Looper;

/**
 *
 * Builder that creates the {@link c.b.a.b.j.t} client.
 *
 */

public final class ConfigClientBuilder extends c.b.a.b.c.a.a_2.AbstractClientBuilder {

    @Override
    public final c.b.a.b.c.a.a_2.Client a(Context context,
                             Looper looper,
                             c.b.a.b.c.c.d_2 clientSettings,
                             Object apiOptions,
                             c.b.a.b.c.a.f.ConnectionCallbacks connectedListener,
                             c.b.a.b.c.a.f.OnConnectionFailedListener connectionFailedListener) {
        return new c.b.a.b.j.t(context, looper, clientSettings, connectedListener, connectionFailedListener);
    }
}
