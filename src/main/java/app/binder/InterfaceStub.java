/*
 * Base for local Binder services. The constructor registers the object under a descriptor.
 * onTransact first passes each call to handleFrameworkTransact, and falls back to the subclass's
 * handleTransact when that returns false. Codes above 16777215 go to Binder's own onTransact.
 * Lower codes only have their interface token checked before the subclass handles them.
 */
package app.binder;

import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class InterfaceStub extends Binder implements IInterface {
   public InterfaceStub(String descriptor) {
      this.attachInterface((IInterface)this, descriptor);
   }

   @Override
   public IBinder asBinder() {
      return this;
   }

   /**
    * Throws when the request still holds unread bytes after handling.
    */
   public void checkNoUnreadData(Parcel data) {
      int marker = ParcelSupport.marker;
      int dataAvail = data.dataAvail();
      if (dataAvail > 0) {
         // The fixed message prefix is 45 characters, so this sizes the builder exactly. For
         // example, 12 unread bytes gives 2 digits plus 45, which is 47.
         int capacity = String.valueOf(dataAvail).length() + 45;
         String message = new StringBuilder(capacity).append("Parcel data not fully consumed, unread size: ").append(dataAvail)
                 .toString();
         throw new BadParcelableException(message);
      }
   }

   public final boolean handleFrameworkTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code > 16777215) {
         return super.onTransact(code, data, reply, flags);
      } else {
         // enforceInterface throws if the request's interface token does not match this object's
         // descriptor. Returning false hands the call to handleTransact.
         data.enforceInterface(this.getInterfaceDescriptor());
         return false;
      }
   }

   public abstract boolean handleTransact(int code, Parcel data, Parcel reply, int flags);

   @Override
   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      return this.handleFrameworkTransact(code, data, reply, flags) ? true : this.handleTransact(code, data, reply, flags);
   }
}
