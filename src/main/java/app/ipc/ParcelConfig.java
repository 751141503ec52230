/*
 * A holder that cannot be instantiated, for one shared, mutable static int.
 */
package app.ipc;

/**
 * The parcel helper whose static state InterfaceStub touches before it checks a request for unread data.
 */
public final class ParcelConfig {
    public static int flags;

    private ParcelConfig() {
    }
}
