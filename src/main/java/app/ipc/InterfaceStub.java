/*
 * Server-side base for a binder interface: onTransact lets Binder answer its reserved codes,
 * checks the interface token on all other calls, then hands them to the subclass's handleTransact.
 */
package app.ipc;

import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class InterfaceStub extends Binder implements IInterface {
    public InterfaceStub(String DESCRIPTOR) {
        this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public abstract boolean handleTransact(int code, Parcel data, Parcel reply, int flags);

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (handleFrameworkTransact(code, data, reply, flags)) return true;
        return handleTransact(code, data, reply, flags);
    }

    /**
     * Lets a handler reject a request that carries extra bytes, e.g. a parcel holding two ints
     * with only one read leaves 4 bytes and throws.
     */
    public void checkNoUnreadData(Parcel data) {
        int configFlags = ParcelConfig.flags;
        int remaining = data.dataAvail();
        if (remaining > 0) throw new BadParcelableException("Parcel data not fully consumed, unread size: " + remaining);
    }

    public final boolean handleFrameworkTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 0xFFFFFF go to Binder's own handling; all others must start with this
        // descriptor as their token, or enforceInterface throws before handleTransact runs.
        if (code > 0xFFFFFF) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(this.getInterfaceDescriptor());
        return false;
    }
}
