/*
 * Sends Custom Tabs service calls to a remote binder, with one transact per method. Each method
 * obtains two Parcels and writes the interface token first, then its arguments. Both Parcels are
 * recycled in finally, even when transact or readException throws. Every method uses the binder
 * field directly, so it must be set before any call.
 */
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

    /**
     * The field is public and unguarded, so a null value throws NullPointerException at the first
     * transact in any method.
     */
    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    public final boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri postMessageOrigin) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token lets the remote side check that the request is meant for the
            // ICustomTabsService interface before it reads any arguments.
            request.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            request.writeStrongInterface(callback);
            // writeTypedObject writes a 0 marker for null, and otherwise a 1 followed by the
            // object, so a null origin is still valid here.
            request.writeTypedObject(postMessageOrigin, 0);
            // Flags 0 make this a blocking two-way call, so the reply Parcel is filled before
            // transact returns.
            binder.transact(7, request, reply, 0);
            // readException rethrows any exception the remote side wrote into the reply, so the
            // result int is read only on success.
            reply.readException();
            // Any nonzero int counts as true, e.g. 1 gives true and 0 gives false.
            return reply.readInt() != 0;
        } finally {
            // Both Parcels go back to the pool on every path, including after a thrown
            // RemoteException.
            reply.recycle();
            request.recycle();
        }
    }

    public final boolean newSession(ICustomTabsCallback callback) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            request.writeStrongInterface(callback);
            // Unlike most calls, no Bundle follows the callback, so the remote side reads nothing
            // more.
            binder.transact(3, request, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    public final boolean warmup() throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            // warmup sends no callback, only a single long of 0.
            request.writeLong(0);
            binder.transact(2, request, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    public final boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            request.writeStrongInterface(callback);
            request.writeTypedObject(bundle, 0);
            binder.transact(6, request, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    public final boolean setEngagementSignalsCallback(ICustomTabsCallback callback, IBinder session, Bundle bundle) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            request.writeStrongInterface(callback);
            // The session is written as a raw binder between the callback and the bundle, and the
            // remote side must read them in that order.
            request.writeStrongBinder(session);
            request.writeTypedObject(bundle, 0);
            binder.transact(14, request, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    public final boolean isEngagementSignalsApiAvailable(ICustomTabsCallback callback, Bundle bundle) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            request.writeStrongInterface(callback);
            request.writeTypedObject(bundle, 0);
            // This call uses the same argument layout as updateVisuals and differs only in its
            // transaction code.
            binder.transact(13, request, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    public final int postMessage(ICustomTabsCallback callback, String message, Bundle bundle) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            request.writeStrongInterface(callback);
            // writeString accepts null, so a null message is sent as a null string rather than
            // failing here.
            request.writeString(message);
            request.writeTypedObject(bundle, 0);
            binder.transact(8, request, reply, 0);
            reply.readException();
            // Unlike the other methods, this one returns the reply int as is instead of turning it
            // into a boolean.
            return reply.readInt();
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    public final boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle bundle, List otherLikelyBundles) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            request.writeStrongInterface(callback);
            request.writeTypedObject(url, 0);
            request.writeTypedObject(bundle, 0);
            // a null list is sent as length -1
            if (otherLikelyBundles == null) {
                request.writeInt(-1);
            } else {
                int size = otherLikelyBundles.size();
                // The count comes first, then each element as a typed object. For example, two
                // bundles write 2, then two marker-and-bundle entries.
                request.writeInt(size);
                // Each element is cast to Parcelable, so the list must hold only Parcelable items
                // such as Bundle; any other type throws ClassCastException.
                for (int i = 0; i < size; i++) {
                    request.writeTypedObject((Parcelable) otherLikelyBundles.get(i), 0);
                }
            }
            binder.transact(4, request, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    public final boolean validateRelationship(ICustomTabsCallback callback, int relation, Uri origin, Bundle bundle) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            request.writeStrongInterface(callback);
            // relation is passed through as a plain int, without any range check.
            request.writeInt(relation);
            request.writeTypedObject(origin, 0);
            request.writeTypedObject(bundle, 0);
            binder.transact(9, request, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    public final boolean requestPostMessageChannelWithExtras(ICustomTabsCallback callback, Uri postMessageOrigin, Bundle bundle) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(ICustomTabsService.DESCRIPTOR);
            request.writeStrongInterface(callback);
            request.writeTypedObject(postMessageOrigin, 0);
            request.writeTypedObject(bundle, 0);
            // The arguments are those of requestPostMessageChannel plus a bundle, but they are
            // sent under their own code, so the remote side treats the two as separate calls.
            binder.transact(11, request, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            request.recycle();
        }
    }
}
