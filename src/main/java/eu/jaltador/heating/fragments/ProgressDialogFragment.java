package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.jaltador.heating.R;

/**
 * Progress dialog
 */
public class ProgressDialogFragment extends DialogBaseFragment {

    /**
     * Only newInstanceWithRequestCode writes ARG_SHOW_CANCEL_BUTTON and ARG_REQUEST_CODE. Dialogs
     * built by newInstance never get a cancel button.
     */
    private static final String ARG_TITLE = "eu.jaltador.android.ARG_TITLE";
    private static final String ARG_PROGRESS_MESSAGE = "eu.jaltador.android.fragment.ARG_PROGRESS_MESSAGE";
    private static final String ARG_CANCELLABLE = "eu.jaltador.android.fragment.ARG_CANCELLABLE";
    private static final String ARG_SHOW_CANCEL_BUTTON = "eu.jaltador.android.fragment.ARG_SHOW_CANCEL_BUTTON";
    private static final String ARG_REQUEST_CODE = "eu.jaltador.android.fragment.ARG_REQUEST_CODE";
    private static final String ARG_KEEP_SCREEN_ON = "eu.jaltador.android.fragment.ARG_KEEP_SCREEN_ON";

    /**
     * Creates a new instance of the progress dialog
     * @param  title title of the dialog
     * @param  progressMessage message of the dialog
     * @return           instance of the progress dialog
     */
    public static ProgressDialogFragment newInstance(String title, String progressMessage) {
        // The short form is cancellable and does not keep the screen on.
        return newInstance(title, progressMessage, true, false);
    }

    /**
     * Creates a new instance of the progress dialog
     * @param  title title of the dialog
     * @param  progressMessage message of the dialog
     * @param cancellable is dialog cancellable or not
     * @param keepScreenOn should the screen be ON while this fragment is visible
     * @return           instance of the progress dialog
     */
    public static ProgressDialogFragment newInstance(String title, String progressMessage, boolean cancellable, boolean keepScreenOn) {
        ProgressDialogFragment pdf = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_PROGRESS_MESSAGE, progressMessage);
        args.putBoolean(ARG_CANCELLABLE, cancellable);
        args.putBoolean(ARG_KEEP_SCREEN_ON, keepScreenOn);
        pdf.setArguments(args);
        return pdf;
    }

    /**
     * Creates a new instance of the progress dialog fragment with a cancel button
     * @param title title of the dialog
     * @param progressMessage message of the dialog
     * @param keepScreenOn should the screen be ON while this fragment is visible
     * @param cancellable is dialog cancellable and is the cancel button shown
     * @param requestCode request code passed to the callback when cancelled
     * @return instance of the progress dialog
     */
    public static ProgressDialogFragment newInstanceWithRequestCode(String title, String progressMessage, boolean keepScreenOn, boolean cancellable, int requestCode) {
        ProgressDialogFragment pdf = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_PROGRESS_MESSAGE, progressMessage);
        args.putBoolean(ARG_CANCELLABLE, cancellable);
        args.putBoolean(ARG_KEEP_SCREEN_ON, keepScreenOn);
        args.putBoolean(ARG_SHOW_CANCEL_BUTTON, cancellable);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        pdf.setArguments(args);
        return pdf;
    }

    /**
     * Get the dialog callback
     * @return dialog callback instance
     */
    @Override
    protected DialogBaseFragment.DialogCallback getCallback() {
        // The callback is looked up in a fixed order: the target fragment first, then the hosting
        // activity, then the base class fallback.
        if (getTargetFragment() instanceof DialogBaseFragment.DialogCallback) {
            return (DialogBaseFragment.DialogCallback) getTargetFragment();
        } else if (getActivity() instanceof DialogBaseFragment.DialogCallback) {
            return (DialogBaseFragment.DialogCallback) getActivity();
        } else {
            return super.getCallback();
        }
    }

    /**
     * Instantiate the dialog, create the dialog layout
     * @param  inflater           layout inflater
     * @param  container          container
     * @param  savedInstanceState saved instance state
     * @return                    view of the progress dialog
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateDialog(inflater);

        // The progress body is inflated on its own and passed to setContent, which places it
        // inside the frame that inflateDialog returned.
        View dialogProgressLayout = inflater.inflate(R.layout.dialog_progress_layout, null);
        dialogProgressLayout.setKeepScreenOn(getArguments().getBoolean(ARG_KEEP_SCREEN_ON));

        TextView messageView = (TextView) dialogProgressLayout.findViewById(R.id.text_dialog_progress_message);
        Button cancelButton = (Button) dialogProgressLayout.findViewById(R.id.button_dialog_cancel);

        String message = getArguments().getString(ARG_PROGRESS_MESSAGE);
        View buttonSeparator = dialogProgressLayout.findViewById(R.id.button_separator);

        // A null or empty message hides the text view with GONE, so it takes no space in the
        // layout.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        setContent(dialogProgressLayout);

        // The key's value decides whether the cancel button is shown. Only
        // newInstanceWithRequestCode writes it, as its cancellable flag.
        if (getArguments().getBoolean(ARG_SHOW_CANCEL_BUTTON)) {
            setCancelable(true);
            cancelButton.setVisibility(View.VISIBLE);
            buttonSeparator.setVisibility(View.VISIBLE);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback is notified before dismiss(). The request code is the one
                    // passed to newInstanceWithRequestCode.
                    if (getCallback() != null)
                        getCallback().onDialogCancelled(getArguments().getInt(ARG_REQUEST_CODE));
                    dismiss();
                }
            });
        }

        // This runs after the cancel-button block, so ARG_CANCELLABLE overrides the
        // setCancelable(true) above. If the key is missing, the default is true.
        boolean cancellable = getArguments().getBoolean(ARG_CANCELLABLE, true);
        setCancelable(cancellable);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getDialog() is null when the fragment is embedded as a plain view rather than shown as a
        // dialog. Outside taps never dismiss it, even when it is cancellable.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(false);
        }
    }
}
