/*
 * Hosts the registration form in the login layout, adding a RegisterFragment only when none exists
 * yet under its tag. An email passed in the launch extras is handed to the fragment; otherwise an
 * empty string is passed.
 */
package eu.jaltador.heating.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import eu.jaltador.heating.R;
import eu.jaltador.heating.fragments.RegisterFragment;

public class RegisterActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showContent();

    }

    private void showContent() {
        setContentView(R.layout.login_activity_layout);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Found by tag after recreation, in which case the restored fragment is kept and nothing
        // is added.
        RegisterFragment registerFragment = (RegisterFragment) fragmentManager.findFragmentByTag("eu.jaltador.heating.TAG_REGISTER_FRAGMENT");

        if (registerFragment == null) {
            try {
                // Uses EXTRA_EMAIL only when the extras exist and contain that key, else "".
                registerFragment = RegisterFragment.newInstance(getIntent().getExtras() != null &&
                                                                         getIntent().getExtras()
                                                                                 .containsKey("eu.jaltador.heating.EXTRA_EMAIL") ?
                                                                 getIntent().getExtras()
                                                                         .getString("eu.jaltador.heating.EXTRA_EMAIL") :
                                                                 "");
                FragmentTransaction transaction =
                        fragmentManager.beginTransaction();
                transaction.add(R.id.layout_login_fragment_container,
                                       registerFragment,
                                       "eu.jaltador.heating.TAG_REGISTER_FRAGMENT");

                // Kept off the back stack, so Back leaves the activity rather than removing the
                // form; commitAllowingStateLoss lets the commit go ahead even after state was
                // saved, and any exception here is only logged.
                transaction.disallowAddToBackStack();
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                log.error("showContent", e);
            }

        }
    }


}
