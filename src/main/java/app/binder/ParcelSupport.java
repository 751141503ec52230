/*
 * Holds one mutable public static int; the private constructor prevents instances.
 */
package app.binder;

/**
 * The parcel helper whose static state InterfaceStub touches before it checks a request for unread data.
 */
public final class ParcelSupport {
   public static int marker;

   private ParcelSupport() {
   }
}
