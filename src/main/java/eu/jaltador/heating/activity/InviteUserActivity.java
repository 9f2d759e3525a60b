/*
 * Shows the invite-user screen: it sets up the toolbar with an up arrow and a fixed title, then
 * adds one invite fragment under a fixed tag. The fragment is added only if the fragment manager
 * does not already hold one with that tag.
 */
package eu.jaltador.heating.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.fragments.InviteUserFragment;
import eu.jaltador.heating.util.FontManager;

public class InviteUserActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_users_activity_layout);
        setSupportActionBar(getToolbar());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        FontManager.getInstance(this).setActionbarFont(this);
        final TextView title = ((TextView)getToolbar().findViewById(R.id.title));
        title.setText(R.string.text_title_invite_user);
        showContent();

    }

    private void showContent() {
        InviteUserFragment fr = (InviteUserFragment) getSupportFragmentManager().findFragmentByTag(
                "eu.jaltador.heating.TAG_INVITE_USER_FRAGMENT");

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // A fragment restored after recreation is found by the tag, so this avoids stacking a
        // duplicate on the container.
        if (fr == null) {

            ft.add(R.id.container_invite_users, InviteUserFragment
                    .newInstance(),
                    "eu.jaltador.heating.TAG_INVITE_USER_FRAGMENT").commit();
        }
    }

}
