package com.google.android.gms.auth.api.signin;

/**
 * A plain stand-in for Google Sign-In's GoogleSignInResult, used because sign-in is a sign-in
 * service: a sign-in succeeded when it carries an account.
 */
public class GoogleSignInResult {

    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
