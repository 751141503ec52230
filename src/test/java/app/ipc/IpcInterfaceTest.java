/*
 * Checks that a proxy built on an InterfaceProxy reaches a local InterfaceStub only when it sends
 * the stub's own interface token, and that the stub rejects requests with extra unread data.
 * CounterProxy writes its ints into a request parcel and sends code 1. CounterStub reads one int,
 * records it in received, then checks that nothing is left unread.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.BadParcelableException;
import android.os.IBinder;
import android.os.Parcel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpcInterfaceTest {
    private static final String DESCRIPTOR = "top.ralriria.apk.ICounter";

    /**
     * Appends each accepted int to received, so the test can see which calls got as far as
     * handleTransact.
     */
    static final class CounterStub extends InterfaceStub {
        final List<Integer> received = new ArrayList<>();

        CounterStub() {
            super(DESCRIPTOR);
        }

        @Override
        public boolean handleTransact(int code, Parcel data, Parcel reply, int flags) {
            received.add(data.readInt());
            // Runs after the read, so a parcel with an extra int is recorded first and rejected
            // second.
            checkNoUnreadData(data);
            reply.writeNoException();
            return true;
        }
    }

    static final class CounterProxy extends InterfaceProxy {
        CounterProxy(IBinder remote, String descriptor) {
            super(remote, descriptor);
        }

        void add(int... values) {
            Parcel data = newRequestParcel();
            for (int value : values) data.writeInt(value);
            transactChecked(1, data);
        }
    }

    @Test
    public void aProxyCallReachesTheStubOnlyThroughItsInterfaceToken() {
        CounterStub stub = new CounterStub();
        // The stub is its own local interface when asked with its descriptor.
        assertSame(stub, stub.queryLocalInterface(DESCRIPTOR));

        new CounterProxy(stub, DESCRIPTOR).add(7);
        assertEquals(List.of(7), stub.received);

        // The wrong token is refused before handleTransact runs, so 8 never reaches received.
        assertThrows(SecurityException.class, () -> new CounterProxy(stub, "other.IService").add(8));
        assertThrows(BadParcelableException.class, () -> new CounterProxy(stub, DESCRIPTOR).add(9, 10));
        // The stub read 9 before the leftover 10 made checkNoUnreadData throw, so received grows
        // from [7] to [7, 9].
        assertEquals(List.of(7, 9), stub.received);
    }
}
