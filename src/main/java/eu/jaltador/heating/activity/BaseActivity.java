/*
 * Lifecycle hooks and login callbacks share state here: the dispatcher field, the Google client
 * and options, the Facebook callback manager and the current snackbar. Google sign-in starts in
 * beginSignIn, which builds or reuses the options and client and then starts the sign-in activity.
 * The result comes back through onActivityResult to handleSignInResult, which reads the tag stored
 * by beginSignIn. Facebook login registers a callback on a CallbackManager, and onActivityResult
 * feeds it results once facebookEnabled is set. Every successful path ends the same way: a
 * progress dialog under one fragment tag, then a login or registration call on the dispatcher. The
 * connectivity receiver and onResume both drive the no-connection snackbar.
 */
package eu.jaltador.heating.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import eu.jaltador.heating.R;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.bus.RequestDispatcher;
import eu.jaltador.heating.fragments.ProgressDialogFragment;
import eu.jaltador.heating.fragments.RetainFragment;
import eu.jaltador.heating.receiver.NetworkConnectionChangeReceiver;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;

import java.util.Arrays;

/**
 * Base activity of every screen but the launcher. It runs Google and Facebook login or
 * registration, shows a no-connection snackbar, and stays subscribed to RequestDispatcher from
 * onCreate until onDestroy.
 */
public class BaseActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, NetworkConnectionChangeReceiver.ConnectivityListener   {

    protected Logger log = Logger.getLogger( this );

    /**
     * Set in onCreate and nulled in onDestroy, so it is null outside that span. handleSignInResult
     * uses this field, while loginWithFacebook uses its own parameter instead.
     */
    protected RequestDispatcher dispatcher;
    /**
     * Filled on first use by getToolbar.
     */
    private Toolbar toolbar;
    /**
     * Holds only the latest bar built by showNoConnectionSnackbar, and it is never cleared.
     * dismissSnackbar and onConnected act on this bar alone.
     */
    private Snackbar snackbar;
    /**
     * Becomes true in loginWithFacebook, and nothing in this class resets it.
     */
    private boolean facebookEnabled;
    private CallbackManager callbackManager;
    /**
     * Built by beginSignIn or injected through setSignInOptions. releaseGoogleClient clears it.
     */
    private GoogleSignInOptions signInOptions;
    /**
     * Built by beginSignIn or injected through setApiClient. onStart connects it and onStop and
     * onDestroy disconnect it when it is set.
     */
    private GoogleApiClient apiClient;
    private NetworkConnectionChangeReceiver networkReceiver;
    /**
     * Operation tag of the pending Google sign-in. It is written by beginSignIn, read by
     * handleSignInResult, and null until beginSignIn first runs.
     */
    private String signInTag;


    /**
     * Only logs. Nothing is retried or reset here.
     */
    @Override
    public void onConnectionSuspended( int i ){
        log.debug( "onConnectionSuspended" );
    }

    /**
     * GoogleApiClient callback with a Bundle. It is separate from the no-argument connectivity
     * onConnected further down, and it only logs.
     */
    @Override
    public void onConnected( Bundle bundle ){
        log.debug( "onConnected:" + bundle );
    }

    /**
     * beginSignIn passes this activity to enableAutoManage as the failure listener, so client
     * connection failures arrive here and are only logged.
     */
    @Override
    public void onConnectionFailed( ConnectionResult connectionResult ){
        log.debug( "onConnectionFailed:" + connectionResult );
    }

    /**
     * Replaces the reference without disconnecting the old client. From then on, onStart and
     * onStop act on the new one.
     */
    public void setApiClient( GoogleApiClient apiClient ){
        this.apiClient = apiClient;
    }

    public void setSignInOptions( GoogleSignInOptions signInOptions ){
        this.signInOptions = signInOptions;
    }

    /**
     * Runs for every result this activity receives. The Facebook manager is fed first when
     * enabled, then a Google result is read when the request code matches.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ){
        super.onActivityResult( requestCode, resultCode, data );

        // callbackManager is created only in loginWithFacebook, so results are forwarded to it
        // only after that method has set facebookEnabled.
        if ( facebookEnabled ){
            callbackManager.onActivityResult( requestCode, resultCode, data );
        }

        // Must match the request code that startSignInIntent passes to startActivityForResult.
        if ( requestCode == 11 ){
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent( data );
            handleSignInResult( result );
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        log.error( "onCreate called" );
        // On API 11 and above the action bar font is set here. Below 11 it is set in onPostCreate
        // instead, so exactly one of the two runs.
        if ( Build.VERSION.SDK_INT >= 11 ){
            FontManager.getInstance(this).setActionbarFont(this);
        }

        // Fetched before anything can call handleSignInResult, which relies on this field.
        dispatcher = RequestDispatcher.getInstance(this);
        // Subscription and receiver registration live for the whole activity lifetime. Both are
        // undone in onDestroy, and the two steps must stay paired.
        dispatcher.subscribe(this);

        // The receiver calls onConnected or onDisconnected on this activity when
        // CONNECTIVITY_ACTION broadcasts arrive.
        networkReceiver = new NetworkConnectionChangeReceiver();
        networkReceiver.attachListener(this);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    /**
     * Adds no items and defers entirely to the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ){
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        log.error( "onDestroy called" );

        if (networkReceiver != null){
            unregisterReceiver(networkReceiver);
            // Nulled after unregistering so a later pass never unregisters it twice.
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered.
            networkReceiver = null;
        }

        // Disconnects here as well as in onStop. The isConnected check leaves a client that onStop
        // already disconnected alone.
        if ( apiClient != null && apiClient.isConnected() ){
            apiClient.disconnect();
        }

        dispatcher.unsubscribe(this);
        // dispatcher is unusable after onDestroy. Nothing in this class may touch it once it is
        // nulled here.
        dispatcher = null;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ){
        boolean result = true;
        // Home finishes the activity. Items 42 and 43 are consumed without action and never reach
        // the superclass. Every other item goes to super.
        switch ( menuItem.getItemId() ){
            case android.R.id.home:
                finish();
                return true;
            case 42:
            case 43:
                break;

            default:
                result = super.onOptionsItemSelected( menuItem );
        }
        return result;

    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ){
        super.onPostCreate( savedInstanceState );
        if ( Build.VERSION.SDK_INT < 11 ){
            FontManager.getInstance(this).setActionbarFont(this);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Syncs the snackbar with the current connection state on every resume, without waiting
        // for the next connectivity broadcast.
        if ( AppUtils.isNetworkConnected( this ) ){
            dismissSnackbar();
        } else {
            showNoConnectionSnackbar();
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // apiClient stays null until beginSignIn builds it or setApiClient sets it, so the start
        // and stop hooks both tolerate null.
        if ( apiClient != null ){
            apiClient.connect();
        }
    }

    /**
     * Disconnects before super.onStop, the reverse of onStart, which connects after super.onStart.
     */
    @Override
    protected void onStop(){
        if ( apiClient != null && apiClient.isConnected() ){
            apiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * On the first successful lookup the toolbar is cached and installed as the support action
     * bar.
     */
    public Toolbar getToolbar(){
        // If the layout has no R.id.toolbar, this returns null and the lookup repeats on every
        // call.
        if ( toolbar == null ){
            toolbar = ( Toolbar ) findViewById( R.id.toolbar );
            setSupportActionBar( toolbar );
        }
        return toolbar;
    }

    /**
     * Acts only when result.isSuccess() is true. signInTag must have been set by beginSignIn before a
     * result arrives. Any tag other than the two handled here leads to no request. Both branches
     * show their dialog under the same fragment tag, so one tag finds either dialog.
     */
    private void handleSignInResult( GoogleSignInResult result ){
        log.debug( "handleSignInResult: " + result.isSuccess() );
        if ( result.isSuccess() ){
            // acct is read only on success. Its ID token goes to the dispatcher below, and the
            // options built in beginSignIn request it with requestIdToken.
            GoogleSignInAccount acct = result.getSignInAccount();
            String idToken = acct.getIdToken();
            log.debug( "IdToken :" + acct.getEmail() + ", " + acct.getIdToken() );
            log.debug( "openId :" + acct.getId() );

            // Sign-in uses dialog request codes 50 and 51, registration uses 52 and 53. The
            // Facebook path uses the same codes, so both providers share one set of result
            // handlers.
            if ( signInTag.equals( "eu.airptarol.heating.TAG_SIGN_IN_GOOGLE" ) ){

                ProgressDialogFragment progress = ProgressDialogFragment.newInstanceWithRequestCode(
                        getString( R.string.title_signing_in ),
                        getString( R.string.text_please_wait ),
                        false,
                        true,
                        50
                );
                DialogUtils.showDialogFragmentWithTarget( this,
                        progress,
                        "eu.jaltador.heating.TAG_SIGN_IN_PROGRESS_DIALOG",
                        null,
                        51
                );

                // The Google login tag differs from the Facebook one, TAG_FB_LOGIN, so the two
                // providers' responses can be told apart.
                dispatcher.socialNetworkLogin( this, idToken, "eu.jaltador.heating.TAG_GOOGLE_LOGIN" );
            } else if ( signInTag.equals( "eu.jaltador.heating.TAG_REGISTER_GOOGLE" ) ){
                ProgressDialogFragment progress = ProgressDialogFragment.newInstanceWithRequestCode(
                        getString( R.string.title_registration ),
                        getString( R.string.text_please_wait ),
                        false,
                        true,
                        52
                );
                DialogUtils.showDialogFragmentWithTarget( this,
                        progress,
                        "eu.jaltador.heating.TAG_SIGN_IN_PROGRESS_DIALOG",
                        null,
                        53
                );
                // Registration passes true and null as its third and fourth arguments, the same
                // values that both Facebook registration paths pass.
                dispatcher.socialNetworkRegister( this, idToken, true, null, "eu.jaltador.heating.TAG_GOOGLE_REGISTER" );
            }
        }
    }

    private void startSignInIntent(){
        // Request code 11 is the one onActivityResult checks before handling a Google result.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent( apiClient );
        startActivityForResult( signInIntent, 11 );
    }

    /**
     * Log in with Facebook.
     */
    public void loginWithFacebook( final RequestDispatcher dispatcher, final String operationTag ){
        // The SDK is initialised on every call, before the callback manager and login manager are
        // used.
        FacebookSdk.sdkInitialize( getApplicationContext() );

        // From here on, onActivityResult forwards every result to callbackManager, including
        // results unrelated to Facebook.
        facebookEnabled = true;

        // Each call creates a new manager and replaces the field, so onActivityResult feeds only
        // the latest one.
        callbackManager = CallbackManager.Factory.create();

        // The login activity starts before registerCallback runs. Its result arrives later through
        // onActivityResult, by which time the callback is registered.
        LoginManager.getInstance().logInWithReadPermissions( this, Arrays.asList( "email", "user_photos", "public_profile" ) );
        LoginManager.getInstance().registerCallback( callbackManager, new FacebookCallback<LoginResult>(){
            // A cancel shows no dialog and sends no request.
            @Override
            public void onCancel(){
                log.debug( "onCancel" );
            }

            @Override
            public void onSuccess( LoginResult loginResult ){
                log.debug( "onSuccess" );
                // operationTag picks login or registration. Any other tag makes a successful login
                // send nothing. The token sent is loginResult.getAccessToken().getToken().
                if ( operationTag.equals( "eu.jaltador.heating.TAG_SIGN_IN_FACEBOOK" ) ){
                    ProgressDialogFragment progress = ProgressDialogFragment.newInstanceWithRequestCode(
                            getString( R.string.title_signing_in ),
                            getString( R.string.text_please_wait ),
                            false,
                            true,
                            50
                    );
                    DialogUtils.showDialogFragmentWithTarget( BaseActivity.this,
                            progress,
                            "eu.jaltador.heating.TAG_SIGN_IN_PROGRESS_DIALOG",
                            null,
                            51
                    );
                    // Uses the dispatcher parameter captured by this callback, not the dispatcher
                    // field.
                    dispatcher.socialNetworkLogin( BaseActivity.this,
                            loginResult.getAccessToken().getToken(),
                            "eu.jaltador.heating.TAG_FB_LOGIN" );
                } else if ( operationTag.equals( "eu.jaltador.heating.TAG_REGISTER_FB" ) ){
                    ProgressDialogFragment progress = ProgressDialogFragment.newInstanceWithRequestCode(
                            getString( R.string.title_registration ),
                            getString( R.string.text_please_wait ),
                            false,
                            true,
                            52
                    );
                    DialogUtils.showDialogFragmentWithTarget( BaseActivity.this,
                            progress,
                            "eu.jaltador.heating.TAG_SIGN_IN_PROGRESS_DIALOG",
                            null,
                            53
                    );
                    dispatcher.socialNetworkRegister( BaseActivity.this,
                            loginResult.getAccessToken().getToken(),
                            true,
                            null,
                            "eu.jaltador.heating.TAG_FB_REGISTER" );
                }

            }

            @Override
            public void onError( FacebookException exception ){

                log.debug( "onError" );
                // On this error type a token may still be present; register with it.
                if ( exception instanceof FacebookAuthorizationException ){
                    // Only errors of type FacebookAuthorizationException that still have a current AccessToken lead to a
                    // request. That request is always a registration, even if a sign-in was
                    // requested.
                    if ( AccessToken.getCurrentAccessToken() != null ){
                        ProgressDialogFragment progress = ProgressDialogFragment.newInstanceWithRequestCode(
                                getString( R.string.title_registration ),
                                getString( R.string.text_please_wait ),
                                false,
                                true,
                                52
                        );
                        DialogUtils.showDialogFragmentWithTarget( BaseActivity.this,
                                progress,
                                "eu.jaltador.heating.TAG_SIGN_IN_PROGRESS_DIALOG",
                                null,
                                53
                        );
                        dispatcher.socialNetworkRegister( BaseActivity.this,
                                AccessToken.getCurrentAccessToken().getToken(),
                                true,
                                null,
                                "eu.jaltador.heating.TAG_FB_REGISTER" );
                    }
                }
            }
        } );
    }

    /**
     * Create a new sign-in intent for the sign in manager and start it using {@code startActivityForResult} method call.
     */
    public void beginSignIn( final String operationTag ){

        // Stored before the intent starts so handleSignInResult can route the result.
        signInTag = operationTag;

        // Options and client are built once and then reused. releaseGoogleClient clears both, so
        // the next call rebuilds them.
        if ( signInOptions == null ){
            // Default sign-in with email, plus an ID token requested for the given server client
            // ID. handleSignInResult forwards that token.
            signInOptions = new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN )
                    .requestEmail( )
                    .requestIdToken( "641224902038-ianl2r7qsfg200nn5otag0p2gu8odtpl.apps.googleusercontent.com" )
                    .build();
        }

        if ( apiClient == null ){

            // enableAutoManage(this, this) ties the client to this activity's lifecycle and sends
            // failures to onConnectionFailed. releaseGoogleClient undoes this with stopAutoManage
            // before dropping the client.
            apiClient = new GoogleApiClient.Builder( this )
                    .enableAutoManage( this,this )
                    .addApi( Auth.GOOGLE_SIGN_IN_API, signInOptions )
                    .build();
        }

        startSignInIntent();

    }

    public void releaseGoogleClient(){
        // Acts only when apiClient.isConnected() is true. Otherwise apiClient and signInOptions are kept as
        // they are.
        if ( apiClient != null && apiClient.isConnected() ){
            // Sign-out runs first, while the client is still connected and held in the field. Only
            // then is auto-management stopped and both fields cleared.
            Auth.GoogleSignInApi.signOut( getApiClient() );
            getApiClient().stopAutoManage( this );
            setApiClient( null );
            setSignInOptions( null );
        }
    }

    public void retainObject( final String key, Object object ){
        // If the retain fragment cannot be obtained, the exception is logged and the object is not
        // stored. getRetainedObject has no such catch.
        try {
            RetainFragment fragment = RetainFragment.getInstance(getSupportFragmentManager());
            fragment.put( key, object );
        } catch (IllegalStateException ex){
            log.error( "setRetainObject", ex );
        }
    }

    public void setToolbarTitle( final String title, boolean withBackButton ){
        // Assumes the toolbar contains a TextView with R.id.title.
        Toolbar toolbar = getToolbar();
        if ( toolbar != null ){
            TextView titleTextView = ( TextView ) toolbar.findViewById( R.id.title );
            titleTextView.setText( title );
            // The toolbar is installed again even though getToolbar may already have done so, and
            // this happens before the up-button flag is applied.
            setSupportActionBar( toolbar );
            if ( getSupportActionBar() != null ){
                getSupportActionBar().setDisplayHomeAsUpEnabled( withBackButton );
            }
        }
    }

    /**
     * Reads back what retainObject stored under the same key. An IllegalStateException from
     * getInstance reaches the caller.
     */
    public Object getRetainedObject( final String key ){
        RetainFragment fragment = RetainFragment.getInstance(getSupportFragmentManager());
        return fragment.get(key);
    }

    /**
     * Sets only the title text. Unlike setToolbarTitle, it leaves the action bar and up button as
     * they are.
     */
    public void setTitleText( String title ){
        Toolbar toolbar = getToolbar();
        if ( toolbar != null ){
            TextView toolbarTitle = ( TextView ) toolbar.findViewById( R.id.title );
            toolbarTitle.setText( title );
        }
    }

    public void showNoConnectionSnackbar(){
        // Shown only when the layout has R.id.coordinatorView; otherwise nothing is shown and the
        // snackbar field keeps its previous value. Each call builds a new bar, and only the latest
        // one is held for dismissSnackbar.
        View coordinator = getWindow().getDecorView().getRootView().findViewById( R.id.coordinatorView );
        if ( coordinator != null ){

            Snackbar bar = Snackbar.make( getWindow().getDecorView().getRootView().findViewById( R.id.coordinatorView ), getString( R.string.err_no_connection ), Snackbar.LENGTH_INDEFINITE );
            View snackbarView = bar.getView();
            // The layout params are read and then set back unchanged.
            CoordinatorLayout.LayoutParams params = ( CoordinatorLayout.LayoutParams ) snackbarView.getLayoutParams();

            ( ( TextView ) snackbarView.findViewById( R.id.snackbar_text ) ).setTextColor( getResources().getColor( R.color.text_color_generic_4));
            snackbarView.setLayoutParams( params );
            this.snackbar = bar;

            // The indefinite length keeps the bar up until dismissSnackbar or onConnected
            // dismisses it.
            bar.show();
        }
    }

    /**
     * The field is not cleared, so repeated calls dismiss the same bar again.
     */
    public void dismissSnackbar(){

        if ( snackbar != null ){
            snackbar.dismiss();
        }
    }

    /**
     * Connectivity listener callback, called by the receiver attached in onCreate, not by the
     * Google client.
     */
    @Override
    public void onConnected(){
        // Same effect as dismissSnackbar.
        if ( snackbar != null ){
            snackbar.dismiss();
        }
    }

    /**
     * Called by the receiver when the connection is lost. Each call builds and shows a new bar.
     */
    @Override
    public void onDisconnected(){
        showNoConnectionSnackbar();
    }

    /**
     * Null before beginSignIn or setApiClient, and after releaseGoogleClient.
     */
    public GoogleApiClient getApiClient(){
        return apiClient;
    }

}
