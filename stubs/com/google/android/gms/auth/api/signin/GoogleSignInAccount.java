package com.google.android.gms.auth.api.signin;

/**
 * A plain stand-in for Google Sign-In's GoogleSignInAccount, used because sign-in is a sign-in
 * service: the account a sign-in returned (see Auth for where its values come from).
 */
public class GoogleSignInAccount {

    private final String id;
    private final String idToken;
    private final String email;

    public GoogleSignInAccount(String id, String idToken, String email) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }
}
