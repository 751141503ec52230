/*
 * Client-side proxy that sends calls to a remote IBinder under a fixed interface descriptor.
 * Callers build a request with newRequestParcel, which writes the descriptor token first, and then
 * fill it. They pass it to transactAndRead, which sends it with flags 0, rethrows any exception
 * the remote wrote into the reply, and recycles both parcels.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class RemoteInterfaceProxy implements IInterface {
   public final IBinder remote;
   public final String descriptor;

   public RemoteInterfaceProxy(IBinder remote, String descriptor) {
      this.remote = remote;
      this.descriptor = descriptor;
   }

   @Override
   public IBinder asBinder() {
      return this.remote;
   }

   public Parcel newRequestParcel() {
      Parcel data = Parcel.obtain();
      data.writeInterfaceToken(this.descriptor);
      return data;
   }

   /**
    * The request is consumed, since it is recycled in the finally, so callers must not reuse it.
    * No reply data is returned. Any throwable, including RemoteException, leaves unchecked through
    * sneakyThrow.
    */
   public void transactAndRead(int transactionCode, Parcel request) {
      try {
         Parcel reply = Parcel.obtain();

         try {
            this.remote.transact(transactionCode, request, reply, 0);
            reply.readException();
         } finally {
            request.recycle();
            reply.recycle();
         }

      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
