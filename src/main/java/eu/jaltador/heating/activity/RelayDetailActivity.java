/*
 * Shows the details of one relay. onCreate reads the relay, system parameters and controller from
 * intent extras and titles the toolbar with the relay name. It then hosts a RelayDetailFragment
 * built from those three objects. If the relay or the parameters are missing, the activity
 * finishes at once. The controller is passed on unchecked, so it may be null.
 */
package eu.jaltador.heating.activity;

import android.os.Bundle;
import android.text.TextUtils;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.Relay;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.fragments.RelayDetailFragment;
import eu.jaltador.heating.util.FontManager;

public class RelayDetailActivity extends BaseActivity {

    private Relay relay;
    private SystemParameters systemParameters;
    private Controller controller;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.relay_detail_activity_layout);
        setSupportActionBar(getToolbar());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        relay = (Relay) getIntent().getSerializableExtra("eu.jaltador.heating.EXTRA_RELAY");
        systemParameters = (SystemParameters) getIntent().getSerializableExtra("eu.jaltador.heating.EXTRA_SYSTEM_PARAMETERS");
        controller = (Controller) getIntent().getSerializableExtra("eu.jaltador.heating.EXTRA_CONTROLLER");
        // The return matters because finish() does not stop onCreate, and the code below
        // dereferences relay.
        if (relay == null || systemParameters == null) {
            log.debug("relay or system parameters are null");
            finish();
            return;
        }
        // A null or empty relay name falls back to the generic relay title string.
        setToolbarTitle(
                TextUtils.isEmpty(relay.getRelayName()) ? getResources().getString(R.string.title_relay) : relay.getRelayName(), true);
        FontManager.getInstance(this).setActionbarFont(this);
        RelayDetailFragment fragment =
                (RelayDetailFragment) getSupportFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_DETAIL_FRAGMENT");
        // On recreation the restored fragment is reused, which avoids adding a duplicate on each
        // rotation.
        if (fragment == null) {
            fragment = RelayDetailFragment.newInstance(relay, systemParameters, controller);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.relay_detail_fragment_container, fragment, "eu.jaltador.heating.TAG_RELAY_DETAIL_FRAGMENT").commit();
        }
    }
}
