package binder;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import callback.ServiceCallback;
import callback.SessionBinder;

import java.util.List;

import parcels.ConnectionUtil;

/**
 * Client-side proxy for RemoteService. Each call writes its arguments into a request Parcel, makes
 * a transact with a fixed code, then reads back an exception slot and one int. The codes and the
 * order of arguments must match what the remote side reads. Changing either breaks the call
 * without any compile error.
 */
public final class BinderProxy implements RemoteService {

    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    public final boolean checkUri(ServiceCallback callback, Uri data) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            // The interface token must be written first, because the receiving side checks it
            // before reading any argument.
            obtain.writeInterfaceToken(RemoteService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            ConnectionUtil.writeTyped(obtain, data);
            // Flag 0 makes the call synchronous, so the reply parcel is filled by the time
            // transact returns.
            binder.transact(7, obtain, obtain2, 0);
            // This rethrows any exception the remote side recorded, so it must be read before the
            // result int.
            obtain2.readException();
            // Any nonzero reply counts as true.
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean disconnect(ServiceCallback callback) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(RemoteService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            binder.transact(3, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean ping() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(RemoteService.DESCRIPTOR);
            // ping sends no callback, only a single long of 0.
            obtain.writeLong(0);
            binder.transact(2, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean postBundle(ServiceCallback callback, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(RemoteService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            ConnectionUtil.writeTyped(obtain, bundle);
            binder.transact(6, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean registerCallback(ServiceCallback callback, SessionBinder session, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(RemoteService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            // The session is written as a plain binder, not through writeStrongInterface.
            obtain.writeStrongBinder(session);
            ConnectionUtil.writeTyped(obtain, bundle);
            binder.transact(14, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean sendExtras(ServiceCallback callback, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(RemoteService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            ConnectionUtil.writeTyped(obtain, bundle);
            binder.transact(13, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final int sendStringRequest(ServiceCallback callback, String str, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(RemoteService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            obtain.writeString(str);
            ConnectionUtil.writeTyped(obtain, bundle);
            binder.transact(8, obtain, obtain2, 0);
            obtain2.readException();
            // Unlike the other calls, this one returns the raw reply int rather than a boolean.
            return obtain2.readInt();
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean sendUriList(ServiceCallback callback, Uri data, Bundle bundle, List uris) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(RemoteService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            ConnectionUtil.writeTyped(obtain, data);
            ConnectionUtil.writeTyped(obtain, bundle);
            // a null list is sent as length -1
            if (uris == null) {
                obtain.writeInt(-1);
            } else {
                int size = uris.size();
                obtain.writeInt(size);
                // Each element is cast to Parcelable, so the list must hold only Parcelable items
                // such as Uri; any other type throws ClassCastException.
                for (int i = 0; i < size; i++) {
                    ConnectionUtil.writeTyped(obtain, (Parcelable) uris.get(i));
                }
            }
            binder.transact(4, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean sendUriWithCode(ServiceCallback callback, int i, Uri data, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(RemoteService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            // The int goes before the URI and bundle, matching the order the remote side reads
            // them in.
            obtain.writeInt(i);
            ConnectionUtil.writeTyped(obtain, data);
            ConnectionUtil.writeTyped(obtain, bundle);
            binder.transact(9, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean sendUriWithExtras(ServiceCallback callback, Uri data, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(RemoteService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            ConnectionUtil.writeTyped(obtain, data);
            ConnectionUtil.writeTyped(obtain, bundle);
            binder.transact(11, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }
}
