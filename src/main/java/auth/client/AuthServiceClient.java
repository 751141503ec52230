/*
 * Sets up a Play services GmsClient for the auth service. It names the interface descriptor and
 * start action used to bind, turns the bound IBinder into an AuthServiceProxy, and hands out one
 * shared extras Bundle with every service request. Sign-in is required only when the client
 * settings carry an account name and at least one scope applies to AuthProxy.API.
 */
package auth.client;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.ClientSettings;

import com.google.android.gms.auth.api.AuthProxy;
import com.google.android.gms.auth.api.AuthProxyOptions;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

public final class AuthServiceClient extends GmsClient {
    /**
     * The same Bundle instance is returned on every getGetServiceRequestExtraArgs call, so changes made to it persist
     * for this client.
     */
    public final Bundle extras = new Bundle();

    public AuthServiceClient(Context context,
                             Looper looper,
                             ClientSettings settings,
                             AuthProxyOptions callbacks,
                             ConnectionCallbacks connectionCallbacks,
                             OnConnectionFailedListener failedListener) {
        super(context, looper, 16, settings, connectionCallbacks, failedListener);
    }

    @Override
    public final String getServiceDescriptor() {
        // Must equal the descriptor queried in createServiceInterface and the one AuthServiceProxy
        // passes to its base class, so binding and local lookup name the same interface.
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    public final boolean usesClientTelemetry() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }

    @Override
    public final boolean requiresSignIn() {
        // A null or empty account name returns false before any scopes are read. An account with
        // no scopes for AuthProxy.API also gives false.
        ClientSettings settings = getClientSettings();
        if (TextUtils.isEmpty(settings.getAccountName())) {
            return false;
        }

        return !settings.getApplicableScopes(AuthProxy.API).isEmpty();
    }

    @Override
    public final IInterface createServiceInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }

        // queryLocalInterface returns an object only when the binder's implementation lives in
        // this process. A matching AuthServiceProxy is reused as is; any other result, including
        // null, leads to wrapping the raw binder in a new proxy.
        IInterface iface = binder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
        if (iface instanceof AuthServiceProxy) {
            return (AuthServiceProxy) iface;
        }
        return new AuthServiceProxy(binder);
    }

    @Override
    public final Bundle getGetServiceRequestExtraArgs() {
        return extras;
    }
}
