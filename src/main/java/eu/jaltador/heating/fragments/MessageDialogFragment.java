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

    private MessageDialogListener getListener() {
        // The first check wins. The second one is used only when the first does not implement the
        // interface. Returns null when neither does, and every caller checks for that.
        if (j() instanceof MessageDialogListener) {
            return (MessageDialogListener)j();
        } else if (m() instanceof MessageDialogListener) {
            return (MessageDialogListener)m();
        }

        return null;
    }

    public static MessageDialogFragment newInstance(String title, String message, String pos_btn_text) {
        return newInstance(title, message, pos_btn_text, null, null);
    }

    /**
     * The neutral text comes before the negative text in the parameters. A call like (pos, null,
     * cancel) sets no neutral text and makes cancel the negative button.
     */
    public static MessageDialogFragment newInstance(String title, String message, String pos_btn_text,
                String neu_btn_text, String neg_btn_text) {

        Bundle bundle = new Bundle();
        bundle.putString("eu.jaltador.android.ARG_TITLE", title);
        bundle.putString("eu.jaltador.android.ARG_MESSAGE", message);
        bundle.putString("eu.jaltador.android.ARG_BUTTON_POS", pos_btn_text);
        bundle.putString("eu.jaltador.android.ARG_BUTTON_NEG", neg_btn_text);
        bundle.putString("eu.jaltador.android.ARG_BUTTON_NEU", neu_btn_text);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.g(bundle);

        return dialog;
    }


    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = this.createDialogView(inflater);

        TextView messageTxt = (TextView)view.findViewById(R.id.text_dialog_message);
        this.setupMessageView(messageTxt);

        setDialogCallback(new DialogCallback() {
            @Override
            public void onButtonClicked(int requestCode, int buttonId, Bundle args) {
                // The listener is looked up again on each event instead of being cached in a().
                if (getListener() != null) {
                    getListener().onMessageButtonPressed(requestCode, buttonId);
                }
            }

            @Override
            public void onDialogCanceled(int requestCode) {
                if (getListener() != null) {
                    getListener().onMessageCanceled(requestCode);
                }
            }
        });

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Passes k() as the request code after the base class has handled the cancel.
        if (getListener() != null) {
            getListener().onMessageCanceled(k());
        }
    }
}
