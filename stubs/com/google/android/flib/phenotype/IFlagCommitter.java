// Stand-in for the flib AIDL interface com.google.android.flib.phenotype.IFlagCommitter (not served
// by any registry): the committer service of a secondary process applies overrides and commits
// configurations there. Stub/Proxy are written as aidl would generate them.
package com.google.android.flib.phenotype;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.config.Configurations;

public interface IFlagCommitter extends IInterface {
  void applyOverride(Intent intent) throws RemoteException;

  void commit(Configurations configurations) throws RemoteException;

  void onAllProcessesCommitted() throws RemoteException;

  abstract class Stub extends Binder implements IFlagCommitter {
    private static final String DESCRIPTOR = "com.google.android.flib.phenotype.IFlagCommitter";
    static final int TRANSACTION_applyOverride = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_commit = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_onAllProcessesCommitted = IBinder.FIRST_CALL_TRANSACTION + 2;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IFlagCommitter asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IFlagCommitter) {
        return (IFlagCommitter) local;
      }
      return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      if (code < TRANSACTION_applyOverride || code > TRANSACTION_onAllProcessesCommitted) {
        return super.onTransact(code, data, reply, flags);
      }
      data.enforceInterface(DESCRIPTOR);
      if (code == TRANSACTION_applyOverride) {
        applyOverride(data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null);
      } else if (code == TRANSACTION_commit) {
        commit(data.readInt() != 0 ? Configurations.CREATOR.createFromParcel(data) : null);
      } else {
        onAllProcessesCommitted();
      }
      reply.writeNoException();
      return true;
    }

    private static final class Proxy implements IFlagCommitter {
      private final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void applyOverride(Intent intent) throws RemoteException {
        Parcel data = Parcel.obtain();
        if (intent != null) {
          data.writeInt(1);
          intent.writeToParcel(data, 0);
        }
        call(TRANSACTION_applyOverride, data, intent != null);
      }

      @Override
      public void commit(Configurations configurations) throws RemoteException {
        Parcel data = Parcel.obtain();
        if (configurations != null) {
          data.writeInt(1);
          configurations.writeToParcel(data, 0);
        }
        call(TRANSACTION_commit, data, configurations != null);
      }

      @Override
      public void onAllProcessesCommitted() throws RemoteException {
        call(TRANSACTION_onAllProcessesCommitted, Parcel.obtain(), true);
      }

      private void call(int code, Parcel args, boolean present) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          if (!present) {
            data.writeInt(0);
          }
          data.appendFrom(args, 0, args.dataSize());
          remote.transact(code, data, reply, 0);
          reply.readException();
        } finally {
          args.recycle();
          data.recycle();
          reply.recycle();
        }
      }
    }
  }
}
