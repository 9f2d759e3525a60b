package com.google.android.gms.common.api;

/**
 * A plain stand-in for Google Play services' Api, used because Play services are not served: names
 * an API a GoogleApiClient is built with, with its options type O.
 */
public final class Api<O extends Api.ApiOptions> {

    /** Options an API is added with. */
    public interface ApiOptions {
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
