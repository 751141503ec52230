/*
 * Checks AuthServiceClient's binding rules: the service descriptor, start action and service id it
 * reports, how createServiceInterface turns a binder into an AuthServiceProxy, and when
 * requiresSignIn holds. The client helper builds each client from ClientSettings holding the given
 * account and scopes, with no-op connection callbacks.
 */
package auth.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.ClientSettings;
import java.util.Collections;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceClientTest {
    private static final String DESCRIPTOR = "com.google.android.gms.auth.api.internal.IAuthService";

    /**
     * Each call builds a separate client on the main looper, so the cases share no state.
     */
    private static AuthServiceClient client(Account account, Set<Scope> scopes) {
        Context context = RuntimeEnvironment.getApplication();
        ClientSettings settings = new ClientSettings(account, scopes, Collections.emptyMap(), 0, null, context.getPackageName(), "AuthServiceClient", null);
        ConnectionCallbacks callbacks = new ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle hint) {
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        };
        return new AuthServiceClient(context, Looper.getMainLooper(), settings, null, callbacks, result -> { });
    }

    @Test
    public void clientWrapsTheServiceBinderAndAsksForSignInOnlyWithAnAccountAndScopes() {
        AuthServiceClient client = client(new Account("mother@example.com", "com.google"), Set.of(new Scope("email")));
        assertEquals(DESCRIPTOR, client.getServiceDescriptor());
        assertEquals("com.google.android.gms.auth.service.START", client.getStartServiceAction());
        assertEquals(16, client.getGCoreServiceId());

        Binder remote = new Binder();
        // A binder with no local interface is wrapped in a new AuthServiceProxy whose asBinder is
        // that same binder.
        IInterface proxy = client.createServiceInterface(remote);
        assertTrue(proxy instanceof AuthServiceProxy);
        assertSame(remote, proxy.asBinder());
        Binder local = new Binder();
        AuthServiceProxy attached = new AuthServiceProxy(local);
        // A binder with an interface attached under this descriptor returns that interface,
        // without a new wrapper.
        local.attachInterface(attached, DESCRIPTOR);
        assertSame(attached, client.createServiceInterface(local));
        // A null binder gives null.
        assertNull(client.createServiceInterface(null));

        // Sign-in is required with both an account and a scope; a null account or an empty scope
        // set gives false.
        assertTrue(client.requiresSignIn());
        assertFalse(client(null, Set.of(new Scope("email"))).requiresSignIn());
        assertFalse(client(new Account("mother@example.com", "com.google"), Set.of()).requiresSignIn());
    }
}
