/*
 * Shows a push notification's message in a dialog and closes once that dialog is answered or
 * cancelled. When it starts as the task root and the intent is not a forward, it passes the
 * notification extras to LauncherActivity and finishes instead. A notification delivered to the
 * running instance through onNewIntent replaces the dialog on screen.
 */
package eu.jaltador.heating.activity;

import android.content.Intent;
import android.os.Bundle;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Message;
import eu.jaltador.heating.fragments.MessageDialogFragment;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;

public class NotificationActivity extends BaseActivity implements MessageDialogFragment.MessageDialogListener {

    /**
     * Every message dialog uses one tag, so when replacing, the current one is dismissed first to
     * keep a single dialog; request code 0 links its callbacks to finish().
     */
    private void showMessageDialog(Message message, boolean dismissCurrentToReplace) {

        log.debug("showDialog called for " + message);

        if (dismissCurrentToReplace && DialogUtils.hasDialogFragment(this, "eu.jaltador.android.TAG_MESSAGE_DIALOG")) {
            DialogUtils.dismissDialog(this, "eu.jaltador.android.TAG_MESSAGE_DIALOG");
        }

        DialogUtils
                .showDialogFragmentWithTarget(this,
                                              MessageDialogFragment
                                                      .newInstance(message.getControllerName(),
                                                                   message.getDisplayText(
                                                                           this),
                                                                   getString(R.string.btn_ok)),
                                              "eu.jaltador.android.TAG_MESSAGE_DIALOG",
                                              null,
                                              0);
    }

    @Override
    public void onMessageButtonPressed(int requestCode, int buttonId) {
        log.debug("onMessageDialogFragmentButtonPressed - requestCode: " + requestCode + ", buttonId: " + buttonId);

        // Any button of the code-0 message dialog closes the screen.
        if (requestCode == 0) {
            finish();
        }
    }

    @Override
    public void onMessageCanceled(int requestCode) {
        log.debug("onMessageDialogFragmentCanceled - requestCode: " + requestCode);

        // Cancelling the dialog closes the screen the same way a button does.
        if (requestCode == 0) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("NotificationActivity onCreate");

        // As task root with no forward mark on the intent, the notification is rerouted through
        // LauncherActivity with its extras copied, and this instance ends.
        if (isTaskRoot() && !AppUtils.isNotificationForward(getIntent())) {
            Intent intent = new Intent(this, LauncherActivity.class);
            AppUtils.copyNotificationExtras(this, getIntent(), intent);
            startActivity(intent);
            finish();
        
        } else if (!getIntent().hasExtra("eu.jaltador.android.EXTRA_NOTIFICATION_DATA")) {
            // Without the message extra there is nothing to show, so the screen closes at once.
            log.warn("No notification message given, aborting!");
            finish();
        
        } else if (savedInstanceState == null) {
            // After recreation the fragment manager restores the dialog that was showing.
            showMessageDialog((Message) getIntent().getSerializableExtra("eu.jaltador.android.EXTRA_NOTIFICATION_DATA"), false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log.debug("onNewIntent: " + intent);

        if (intent != null && intent.hasExtra("eu.jaltador.android.EXTRA_NOTIFICATION_DATA")) {
            // Replaces the dialog already on screen with the newly delivered message.
            showMessageDialog((Message) intent.getSerializableExtra("eu.jaltador.android.EXTRA_NOTIFICATION_DATA"), true);
        }
    }
}
