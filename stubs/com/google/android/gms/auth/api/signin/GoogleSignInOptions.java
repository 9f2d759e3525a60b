package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

/**
 * A plain stand-in for Google Sign-In's GoogleSignInOptions, used because sign-in is a sign-in
 * service: what a sign-in asks for (the e-mail address, an id token for a server client id).
 */
public class GoogleSignInOptions implements Api.ApiOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

    /**
     * Nothing reads these options: results carry any e-mail and id token given, whereas Google
     * Sign-In returns them only if requested.
     */
    private final boolean emailRequested;
    private final String serverClientId;

    private GoogleSignInOptions(boolean emailRequested, String serverClientId) {
        this.emailRequested = emailRequested;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {

        private boolean emailRequested;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            this.emailRequested = options.emailRequested;
            this.serverClientId = options.serverClientId;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(emailRequested, serverClientId);
        }
    }
}
