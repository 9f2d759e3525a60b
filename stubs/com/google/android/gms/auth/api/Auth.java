package com.google.android.gms.auth.api;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A plain stand-in for Google Sign-In's Auth entry point, used because sign-in is a sign-in
 * service. getSignInIntent gives an Intent with action "com.google.android.gms.auth.GOOGLE_SIGN_IN"
 * that the app starts for a result; whoever plays the user (a run or a test) answers it with a
 * result Intent whose String extras are the chosen account:
 *   "email"        the account's e-mail address
 *   "id_token"     the id token for the server
 *   "id"           the account id (optional; derived from the e-mail when absent)
 * getSignInResultFromIntent reads them: a result is a success when the Intent is not null and
 * carries an e-mail or an id token; a cancelled sign-in (no Intent) is a failure.
 */
public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return new GoogleSignInResult(null);
            }
            String email = data.getStringExtra("email");
            String idToken = data.getStringExtra("id_token");
            if (TextUtils.isEmpty(email) && TextUtils.isEmpty(idToken)) {
                return new GoogleSignInResult(null);
            }
            String id = data.getStringExtra("id");
            // Google Sign-In gives the account's own Google id, but here a missing id comes from
            // the lower-cased e-mail: a name-based UUID's high 64 bits with the sign bit cleared.
            // So the same e-mail always gets the same id.
            if (TextUtils.isEmpty(id) && !TextUtils.isEmpty(email)) {
                UUID uuid = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(Charset.forName("UTF-8")));
                id = Long.toString(uuid.getMostSignificantBits() & Long.MAX_VALUE);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(id, idToken, email));
        }

        @Override
        public void signOut(GoogleApiClient client) {
            // The stand-in keeps no signed-in account between sign-ins: each sign-in is answered
            // afresh through its result Intent, so there is nothing to forget here.
        }
    };

    private Auth() {
    }
}
