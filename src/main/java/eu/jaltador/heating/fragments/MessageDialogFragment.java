/*
 * Builds a message dialog from title, message and button texts kept in its arguments, and relays
 * each button press and cancellation to a listener.
 */
package eu.jaltador.heating.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.jaltador.heating.R;

/**
 * Message dialog with up to three buttons. Button presses and cancellation are reported
 * to the target fragment or, failing that, to the hosting activity.
 */
public class MessageDialogFragment extends DialogBaseFragment {

    // Implemented by the target fragment or the hosting activity
    public interface MessageDialogListener {
        void onMessageButtonPressed(int requestCode, int button);
        void onMessageCanceled(int requestCode);
    }

    /**
     * The target fragment takes precedence over the activity. Returns null when neither implements
     * the interface, so callers check before use.
     */
    private MessageDialogListener getListener() {
        if (getTargetFragment() instanceof MessageDialogListener) {
            return (MessageDialogListener)getTargetFragment();
        } else if (getActivity() instanceof MessageDialogListener) {
            return (MessageDialogListener)getActivity();
        }

        return null;
    }

    public static MessageDialogFragment newInstance(String title, String message, String pos_btn_text) {
        // The single-button form passes null for both the neutral and negative texts.
        return newInstance(title, message, pos_btn_text, null, null);
    }

    public static MessageDialogFragment newInstance(String title, String message, String pos_btn_text,
                String neu_btn_text, String neg_btn_text) {

        Bundle bundle = new Bundle();
        bundle.putString("eu.jaltador.android.ARG_TITLE", title);
        bundle.putString("eu.jaltador.android.ARG_MESSAGE", message);
        bundle.putString("eu.jaltador.android.ARG_BUTTON_POS", pos_btn_text);
        // Parameters come in positive, neutral, negative order, whereas the keys are written
        // negative before neutral. ManageDevicesFragment relies on its second text (unpair) being
        // the neutral button.
        bundle.putString("eu.jaltador.android.ARG_BUTTON_NEG", neg_btn_text);
        bundle.putString("eu.jaltador.android.ARG_BUTTON_NEU", neu_btn_text);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(bundle);

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = this.inflateDialog(inflater);

        TextView messageTxt = (TextView)view.findViewById(R.id.text_dialog_message);
        this.bindMessage(messageTxt);

        setCallback(new DialogCallback() {
            @Override
            public void onButtonClicked(int requestCode, int buttonId, Bundle args) {
                // The listener is looked up again on each event instead of being cached in onCreateView().
                if (getListener() != null) {
                    // Request code and button id are passed on unchanged; the receiver decides
                    // what they mean, as onMessageButtonPressed does.
                    getListener().onMessageButtonPressed(requestCode, buttonId);
                }
            }

            @Override
            public void onDialogCancelled(int requestCode) {
                if (getListener() != null) {
                    getListener().onMessageCanceled(requestCode);
                }
            }
        });

        return view;
    }
}
