/*
 * Holds a remote IBinder and its interface descriptor for subclasses. asBinder returns the stored
 * binder itself, so a proxy hands back exactly the binder it wraps.
 */
package auth.client;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BaseServiceProxy implements IInterface {
    public final IBinder remoteBinder;
    public final String interfaceDescriptor;

    public BaseServiceProxy(IBinder remoteBinder, String interfaceDescriptor) {
        this.remoteBinder = remoteBinder;
        this.interfaceDescriptor = interfaceDescriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remoteBinder;
    }
}
