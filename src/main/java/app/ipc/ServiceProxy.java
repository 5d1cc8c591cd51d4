/*
 * Base for hand-written Binder client proxies. A subclass builds a request with newRequestParcel,
 * which writes the interface token first, fills in its arguments, then sends the parcel with
 * transactForResult or transactOneway. Both send methods recycle the data parcel themselves, so
 * callers must not touch or reuse it afterwards.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Provides reusable plumbing for implementing client-side proxies of AIDL interfaces.
 */
public abstract class ServiceProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected ServiceProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    protected final Parcel newRequestParcel() {
        final Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * Blocks until the reply arrives. readException rethrows any exception the remote side wrote
     * into the reply, so a normal return means the call succeeded. Both parcels are recycled even
     * when transact or readException throws.
     */
    protected final void transactForResult(int transactionCode, Parcel data) throws RemoteException {
        final Parcel reply = Parcel.obtain();
        try {
            binder.transact(transactionCode, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    protected final void transactOneway(int transactionCode, Parcel data) {
        try {
            try {
                binder.transact(transactionCode, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception (e.g. RemoteException) without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
