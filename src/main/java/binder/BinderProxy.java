package binder;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import java.util.List;

/**
 * Client-side proxy for ICustomTabsService. Each call writes its arguments into a request Parcel, makes
 * a transact with a fixed code, then reads back an exception slot and one int. The codes and the
 * order of arguments must match what the remote side reads. Changing either breaks the call
 * without any compile error.
 */
public final class BinderProxy implements IInterface {

    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    public final boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri data) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            // The interface token must be written first, because the receiving side checks it
            // before reading any argument.
            obtain.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            obtain.writeTypedObject(data, 0);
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

    public final boolean newSession(ICustomTabsCallback callback) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            binder.transact(3, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean warmup() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            // warmup sends no callback, only a single long of 0.
            obtain.writeLong(0);
            binder.transact(2, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            obtain.writeTypedObject(bundle, 0);
            binder.transact(6, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean setEngagementSignalsCallback(ICustomTabsCallback callback, IBinder session, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            // The session is written as a plain binder, not through writeStrongInterface.
            obtain.writeStrongBinder(session);
            obtain.writeTypedObject(bundle, 0);
            binder.transact(14, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean isEngagementSignalsApiAvailable(ICustomTabsCallback callback, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            obtain.writeTypedObject(bundle, 0);
            binder.transact(13, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final int postMessage(ICustomTabsCallback callback, String str, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            obtain.writeString(str);
            obtain.writeTypedObject(bundle, 0);
            binder.transact(8, obtain, obtain2, 0);
            obtain2.readException();
            // Unlike the other calls, this one returns the raw reply int rather than a boolean.
            return obtain2.readInt();
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean mayLaunchUrl(ICustomTabsCallback callback, Uri data, Bundle bundle, List uris) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            obtain.writeTypedObject(data, 0);
            obtain.writeTypedObject(bundle, 0);
            // a null list is sent as length -1
            if (uris == null) {
                obtain.writeInt(-1);
            } else {
                int size = uris.size();
                obtain.writeInt(size);
                // Each element is cast to Parcelable, so the list must hold only Parcelable items
                // such as Uri; any other type throws ClassCastException.
                for (int i = 0; i < size; i++) {
                    obtain.writeTypedObject((Parcelable) uris.get(i), 0);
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

    public final boolean validateRelationship(ICustomTabsCallback callback, int i, Uri data, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            // The int goes before the URI and bundle, matching the order the remote side reads
            // them in.
            obtain.writeInt(i);
            obtain.writeTypedObject(data, 0);
            obtain.writeTypedObject(bundle, 0);
            binder.transact(9, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean requestPostMessageChannelWithExtras(ICustomTabsCallback callback, Uri data, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            obtain.writeStrongInterface(callback);
            obtain.writeTypedObject(data, 0);
            obtain.writeTypedObject(bundle, 0);
            binder.transact(11, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }
}
