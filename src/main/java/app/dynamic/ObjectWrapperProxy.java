package app.dynamic;

import android.os.IBinder;

import c.b.a.b.j.u;

/**
 * Proxy for a remote {@link IObjectWrapper}.
 */
public final class ObjectWrapperProxy extends u implements IObjectWrapper {
    public ObjectWrapperProxy(IBinder iBinder) {
        // Must use the same descriptor string as IObjectWrapper.Stub.
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
