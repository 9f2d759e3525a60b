/*
 * Hosts one RegistrationInitFragment and handles the logout event that returns the user to the
 * login screen. onCreate only calls showContent, which sets the layout and adds the fragment when
 * the fragment manager has none under its tag. onUserDeletedFromDb is an Otto subscriber: on the
 * logout-deletion event it clears the stored session token and e-mail, opens LoginActivity and
 * finishes.
 */
package eu.jaltador.heating.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.squareup.otto.Subscribe;

import eu.jaltador.heating.R;
import eu.jaltador.heating.fragments.RegistrationInitFragment;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.model.KeyValue;

public class RegisterControllerInitActivity extends BaseActivity {

    private void showContent() {
        setContentView(R.layout.registration_init_activity_layout);
        FragmentManager fragmentManager = getSupportFragmentManager();
        RegistrationInitFragment fragment
                = (RegistrationInitFragment) fragmentManager.findFragmentByTag("eu.jaltador.heating.TAG_REGISTRATION_FRAGMENT");
        // After recreation the fragment manager restores the tagged fragment, so adding only when
        // it is missing keeps a single copy in the container.
        if (fragment == null) {
            try {
                // The fragment tag string also serves as the intent extra key for a boolean flag;
                // when the extra is absent the flag is false.
                fragment = RegistrationInitFragment.newInstance(getIntent().getBooleanExtra("eu.jaltador.heating.TAG_REGISTRATION_FRAGMENT", false));
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.layout_registration_init_fragment_container, fragment, "eu.jaltador.heating.TAG_REGISTRATION_FRAGMENT");
                fragmentTransaction.disallowAddToBackStack();
                fragmentTransaction.commit();
            } catch (Exception exc) {
                // A failure is only logged and the container stays empty.
                log.warn("showContent", exc);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showContent();
    }

    @Subscribe
    public void onUserDeletedFromDb(KeyValue userDeleted) {
        log.debug("onUserDeletedFromDb");
        if (userDeleted != null && userDeleted.getValue().equals("eu.jaltador.heating.TAG_DELETE_USER_FROM_DB_ON_LOGOUT")) {
            // Empty strings, not removal, mark the session and e-mail as cleared.
            SharedPrefsHelper.setSessionToken(this, "");
            SharedPrefsHelper.setUserEmail(this, "");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }
}
