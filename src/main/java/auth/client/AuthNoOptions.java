/*
 * Implements ApiOptions with no fields, so it carries no configuration values.
 */
package auth.client;

import com.google.android.gms.common.api.Api.ApiOptions;

public final class AuthNoOptions implements ApiOptions {
    public AuthNoOptions() {
    }
}
