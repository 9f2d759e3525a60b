/*
 * Shows the notification list screen, with an up arrow and a fixed title in the toolbar, and sends
 * two menu actions to the list fragment. The fragment is looked up by one fixed tag, both when it
 * is created and when a menu item is picked. It is built from the serialized notification list in
 * the launching intent only when no fragment with that tag exists yet. The menu ids 0 and 1 added
 * in onCreateOptionsMenu must match the cases handled in onOptionsItemSelected.
 */
package eu.jaltador.heating.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.fragments.AlarmsListFragment;
import eu.jaltador.heating.util.FontManager;

import java.util.ArrayList;

/**
 * All actions on notification items are made in notification fragment.
 * This only creates or controls an instance of notification fragment.
 */
public class AlarmListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_list_activity_layout);
        setSupportActionBar(getToolbar());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        FontManager.getInstance(this).setActionbarFont(this);

        final TextView title = ((TextView)getToolbar().findViewById(R.id.title));
        title.setText(getString(R.string.title_activity_notifications));
        showContent();
    }

    private void showContent() {
        // A fragment the fragment manager has already restored, for example after rotation, comes
        // back under the same tag, so a second copy is not added.
        AlarmsListFragment fr = (AlarmsListFragment) getSupportFragmentManager()
                .findFragmentByTag("eu.jaltador.heating.TAG_ALARM_LIST_FRAGMENT");

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (fr == null) {

            // getSerializableExtra returns null if the intent has no list extra, and that null is
            // then passed to newInstance.
            ft.add(
                    R.id.container_alarm_list,
                    AlarmsListFragment
                            .newInstance(
                                    (ArrayList) getIntent()
                                            .getSerializableExtra(
                                                    "eu.jaltador.heating.EXTRA_NOTIFICATIONS_LIST")),
                    "eu.jaltador.heating.TAG_ALARM_LIST_FRAGMENT").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is "mark all read" and id 1 is "email notifications". These ids are the switch
        // cases below.
        menu.add(0, 0, 0, R.string.alarm_list_activity_menu_item_mark_all_read);
        menu.add(0, 1, 1,
                getString(R.string.alarm_list_activity_menu_item_email_notifications));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The lookup returns null while no list fragment is attached, and then both actions do
        // nothing.
        AlarmsListFragment list = (AlarmsListFragment) getSupportFragmentManager()
                .findFragmentByTag("eu.jaltador.heating.TAG_ALARM_LIST_FRAGMENT");
        switch (item.getItemId()) {
        case 0:
            if (list != null) {
                list.markAllRead();
            }

            break;
        case 1:
            if (list != null) {
                list.showEmailDialog();
            }
            break;

        default:
            break;
        }
        // Every item, including the home/up arrow, still goes to the superclass, so up navigation
        // is left to the base handling.
        return super.onOptionsItemSelected(item);
    }
}
