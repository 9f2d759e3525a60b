package com.facebook;

/**
 * A plain stand-in for the Facebook SDK's FacebookCallback, used because Facebook Login is a
 * sign-in service: receives a login's outcome.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
