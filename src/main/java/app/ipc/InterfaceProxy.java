/*
 * Client-side base for a binder interface. A subclass builds a request with newRequestParcel,
 * which writes the interface token first, and then adds its arguments. It passes the parcel to
 * transactChecked, which sends it over the remote binder and rethrows any exception the other side
 * wrote into the reply.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class InterfaceProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public InterfaceProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public Parcel newRequestParcel() {
        Parcel p = Parcel.obtain();
        p.writeInterfaceToken(descriptor);
        return p;
    }

    /**
     * Both parcels are recycled even when the call fails, so the caller must not touch data
     * afterwards; a RemoteException escapes unchecked.
     */
    public void transactChecked(int code, Parcel data) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                remote.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
