package auth.client;

import android.os.IBinder;
import android.os.IInterface;

/**
 * The descriptor passed here must equal the one AuthServiceClient queries in createServiceInterface.
 */
public final class AuthServiceProxy extends BaseServiceProxy implements IInterface {
    public AuthServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
