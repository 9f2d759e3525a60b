package com.google.android.gms.common;

/**
 * A plain stand-in for Google Play services' ConnectionResult, used because Play services are not
 * served: the outcome handed to GoogleApiClient.OnConnectionFailedListener (an error code).
 */
public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
