/*
 * Base for client-side binder proxies: createRequestParcel starts a request with the interface
 * token, and transact sends it synchronously (flag 0), rethrows any remote exception and returns
 * the reply for the caller to read and recycle.
 */
package app.ipc2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderProxyBase implements IInterface {
	private final String descriptor;
	private final IBinder binder;


	protected BinderProxyBase(IBinder binder, String descriptor) {
		this.binder = binder;
		this.descriptor = descriptor;
	}

	protected final Parcel transact(int code, Parcel data) throws RemoteException {
		Parcel obtain = Parcel.obtain();
		try {
			this.binder.transact(code, data, obtain, 0);
			obtain.readException();
			return obtain;
		} catch(RuntimeException e) {
			// On a RuntimeException the reply is recycled here; on success it belongs to the
			// caller, and the request is recycled in every case.
			obtain.recycle();
			throw e;
		} finally {
			data.recycle();
		}
	}

	@Override
	public final IBinder asBinder() {
		return this.binder;
	}

	protected final Parcel createRequestParcel() {
		Parcel obtain = Parcel.obtain();
		obtain.writeInterfaceToken(this.descriptor);
		return obtain;
	}
}
