package com.facebook;

/**
 * A plain stand-in for the Facebook SDK's FacebookException, used because Facebook Login is a
 * sign-in service: a failed login.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
