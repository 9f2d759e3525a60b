package com.facebook.login;

import com.facebook.AccessToken;

/**
 * A plain stand-in for the Facebook SDK's LoginResult, used because Facebook Login is a sign-in
 * service: the token a successful login gave.
 */
public class LoginResult {

    /**
     * Unlike the SDK's, holds no permission sets.
     */
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
