/*
 * Opens the zone editor for a zone and its controller passed as serialized intent extras. The
 * title is the zone's name, or a default name built from its number. The zone, controller and
 * global-eco keys must all be present. If any is missing, the activity ends with RESULT_CANCELED
 * before any view work that needs the zone. The editor fragment is created from the zone and
 * controller only when no fragment with its tag exists.
 */
package eu.jaltador.heating.activity;

import android.os.Bundle;
import android.text.TextUtils;

import eu.jaltador.heating.R;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.fragments.EditZoneFragment;
import eu.jaltador.heating.util.FontManager;

public class EditZoneActivity extends BaseActivity {
    /**
     * Both zone and controller are read from the intent in onCreate and passed to the fragment
     * when it is created.
     */
    private Zone zone;
    private Controller controller;
    private EditZoneFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_zone_activity_layout);
        setSupportActionBar(getToolbar());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("eu.jaltador.heating.EXTRA_ZONE")
                && getIntent().getExtras().containsKey(
                        "eu.jaltador.heating.EXTRA_CONTROLLER")
                && getIntent().getExtras().containsKey(
                        "eu.jaltador.heating.EXTRA_IS_GLOBAL_ECO")) {

            zone = (Zone) getIntent().getSerializableExtra(
                    "eu.jaltador.heating.EXTRA_ZONE");
            controller = (Controller) getIntent().getSerializableExtra(
                    "eu.jaltador.heating.EXTRA_CONTROLLER");
        } else {
            // The return is needed because the code below calls zone methods, and zone is still
            // null on this path.
            Logger.debug("zone or controller not given");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // If the name is empty and the zone number is 3, the title is zone_default_name formatted
        // with 3.
        setToolbarTitle(!TextUtils.isEmpty(zone.getName()) ? zone.getName() : String.format(
                getString(R.string.zone_default_name), zone.getZoneNumber()), true);
        FontManager.getInstance(this).setActionbarFont(this);

        fragment = (EditZoneFragment) getSupportFragmentManager().findFragmentByTag(
                "eu.jaltador.heating.TAG_EDIT_ZONE_FRAGMENT");
        // When the fragment is restored by tag, the field points to that instance and no new
        // transaction is committed.
        if (fragment == null) {

            fragment = EditZoneFragment.newInstance(zone, controller);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.edit_zone_fragment_container, fragment,
                            "eu.jaltador.heating.TAG_EDIT_ZONE_FRAGMENT")
                    .commit();
        }

    }

}
