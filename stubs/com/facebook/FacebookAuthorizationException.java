package com.facebook;

/**
 * A plain stand-in for the Facebook SDK's FacebookAuthorizationException, used because Facebook
 * Login is a sign-in service: a login refused while authorizing.
 */
public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
