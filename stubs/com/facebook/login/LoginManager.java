package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A plain stand-in for the Facebook SDK's LoginManager, used because Facebook Login is a sign-in
 * service. logInWithReadPermissions starts an Intent with action "com.facebook.LOGIN" (String list
 * extra "permissions") for a result with request code 0xface (64206). Whoever plays the user (a run
 * or a test) answers it; the activity passes the answer to CallbackManager.onActivityResult, and
 * the callback registered with registerCallback gets:
 *   onError   when the result Intent has a String extra "error" (the message); with extra
 *             "error_type" = "authorization" the error is a FacebookAuthorizationException;
 *   onSuccess when the result code is RESULT_OK and String extra "access_token" is set: that token
 *             becomes AccessToken.getCurrentAccessToken() and the LoginResult's token;
 *   onCancel  when the result code is RESULT_CANCELED;
 *   onError   otherwise (RESULT_OK without a token).
 */
public class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 0xface;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Permissions go out unchecked here, whereas the SDK's logInWithReadPermissions throws
     * FacebookException when a publish or manage permission is among them.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.LOGIN");
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, use CallbackManager.Factory.create()");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String error = data != null ? data.getStringExtra("error") : null;
                String token = data != null ? data.getStringExtra("access_token") : null;
                if (error != null) {
                    callback.onError("authorization".equals(data.getStringExtra("error_type"))
                            ? new FacebookAuthorizationException(error) : new FacebookException(error));
                } else if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(token)) {
                    AccessToken accessToken = new AccessToken(token);
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Login result carried no access token"));
                }
                return true;
            }
        });
    }
}
