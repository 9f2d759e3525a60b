package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * A plain stand-in for Google Play services' InstanceID, used because play-services-gcm is not
 * served. The instance id is a random UUID kept in the app's SharedPreferences (file
 * "gms_instance_id", key "id"); a token is that id, ':' and a URL-safe Base64 SHA-256 of the id,
 * the authorized entity (sender id) and the scope, so it differs per install, sender and scope and
 * stays the same until the id is renewed (InstanceIDListenerService does that on a refresh).
 */
public class InstanceID {

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("gms_instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getId() {
        synchronized (InstanceID.class) {
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).commit();
            }
            return id;
        }
    }

    /**
     * Computed locally with no server call, whereas Play services' getToken makes a blocking
     * network request and throws IOException when it fails.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String id = getId();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((id + "\n" + authorizedEntity + "\n" + scope).getBytes(Charset.forName("UTF-8")));
            return id + ":" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    void renew() {
        synchronized (InstanceID.class) {
            prefs.edit().putString("id", UUID.randomUUID().toString()).commit();
        }
    }
}
