package auth.client;

import options.ApiOptions;

/**
 * Options type for an API that takes no configuration; it carries no state.
 */
public final class AuthNoOptions implements ApiOptions {
    public AuthNoOptions() {
    }
}
