package app.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import c.b.a.b.j.v;

/**
 * Binder interface with the descriptor
 * {@code com.google.android.gms.dynamic.IObjectWrapper}.
 */
public interface IObjectWrapper extends IInterface {
    class Stub extends v implements IObjectWrapper {
        public Stub() {
            // This descriptor must match the one in asInterface and ObjectWrapperProxy, or
            // same-process lookups fall back to a proxy.
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        // Returns the local implementation if the binder has one, otherwise a proxy.
        public static IObjectWrapper asInterface(IBinder ibinder) {
            // A null binder yields null, not a proxy.
            if (ibinder == null) {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (iinterface instanceof IObjectWrapper) {
                return (IObjectWrapper) iinterface;
            }
            return new ObjectWrapperProxy(ibinder);
        }
    }
}
