/*
 * Shows the device-management screen: a toolbar with back navigation and its title, and a
 * ManageDevicesFragment placed in the container.
 */
package eu.jaltador.heating.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.fragments.ManageDevicesFragment;
import eu.jaltador.heating.util.FontManager;

public class ManageDevicesActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_devices_activity_layout);

        setSupportActionBar(getToolbar());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        FontManager.getInstance(this).setActionbarFont(this);
        TextView titleView = (TextView) getToolbar().findViewById(R.id.title);

        titleView.setText(this.getString(R.string.title_activity_manage_devices));

        showContent();
    }

    private void showContent() {

        // Looking the fragment up by tag means a recreated activity keeps the restored fragment
        // instead of adding a second copy; the transaction is committed only when a new fragment
        // is created.
        ManageDevicesFragment manageDevicesFragment = (ManageDevicesFragment)
                getSupportFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_MANAGE_DEVICES_FRAGMENT");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (manageDevicesFragment == null) {
            manageDevicesFragment = ManageDevicesFragment.newInstance();
            transaction.add(R.id.container_manage_devices, manageDevicesFragment,
                                    "eu.jaltador.heating.TAG_MANAGE_DEVICES_FRAGMENT").commit();
        }
    }
}
