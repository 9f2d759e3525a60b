/*
 * A dialog with two radio options, disable and enable, that reports the chosen option's label text
 * to a listener when the positive button is pressed. A cancel is forwarded through
 * onDialogCancelled. The initial choice comes from the initialDisable argument, or from the saved
 * checkbox states after a restore. The listener is looked up on each callback, from the target
 * fragment first and the activity second.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import eu.jaltador.heating.R;
import eu.jaltador.heating.util.FontManager;

public class OnOffDialogFragment extends DialogBaseFragment {

    private RadioButton disableRadio;
    private RadioButton enableRadio;

    /**
     * Holds the label text of the checked radio; this text, not a boolean, is what
     * onOptionSelected receives.
     */
    private String selectedTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateDialog(inflater);

        // inflate content to be used in alert
        View content = inflater.inflate(R.layout.alarm_choice_on_off_dialog_layout, null);

        RadioGroup radioGroup = (RadioGroup) content.findViewById(R.id.radio_group_on_off);
        disableRadio = (RadioButton) content.findViewById(R.id.radio_disable_alarm);
        enableRadio = (RadioButton) content.findViewById(R.id.radio_enable_alarm);

        final FontManager fontManager = FontManager.getInstance(getActivity());
        fontManager.applyFont(disableRadio);
        fontManager.applyFont(enableRadio);

        // Registered before the initial setChecked calls below, so the preselected option already
        // fills selectedTitle even if the user never taps a radio.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_disable_alarm) {
                    selectedTitle = disableRadio.getText().toString();
                }

                if (checkedId == R.id.radio_enable_alarm) {
                    selectedTitle = enableRadio.getText().toString();
                }
            }
        });

        if (savedInstanceState != null) {
            disableRadio.setChecked(savedInstanceState.getBoolean("eu.jaltador.heating.STATE_DISABLE_CHECKBOX"));
            enableRadio.setChecked(savedInstanceState.getBoolean("eu.jaltador.heating.STATE_ENABLE_CHECKBOX"));
        } else {
            if (getArguments().getBoolean("eu.jaltador.heating.ARG_INITIAL_DISABLE")) {
                disableRadio.setChecked(true);
            } else {
                enableRadio.setChecked(true);
            }
        }

        setContent(content);

        // onButtonClicked is left empty because the positive button has its own handler below;
        // only cancellation is forwarded here.
        setCallback(new DialogCallback() {
            @Override
            public void onButtonClicked(int requestCode, int btnId, Bundle args) {
            }

            @Override
            public void onDialogCancelled(int requestCode) {
                if (getListener() != null) {
                    getListener().onDialogCancelled(getTargetRequestCode());
                }
            }
        });

        final Button positiveBtn = (Button) view.findViewById(R.id.button_dialog_positive);
        // Reports the current choice, then dismisses the dialog whether or not a listener was
        // found.
        bindPositive(positiveBtn, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onOptionSelected(getTargetRequestCode(), selectedTitle);
                }
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both radio states are saved, and the restore path sets them back in the same order,
        // which also refills selectedTitle.
        outState.putBoolean("eu.jaltador.heating.STATE_DISABLE_CHECKBOX", disableRadio.isChecked());
        outState.putBoolean("eu.jaltador.heating.STATE_ENABLE_CHECKBOX", enableRadio.isChecked());
    }

    public interface OnOffListener {
        void onOptionSelected(int requestCode, String option);

        void onDialogCancelled(int requestCode);
    }

    /**
     * Looks at getTargetFragment() first and getActivity() second; returns null when neither implements OnOffListener, and
     * callers then skip the callback.
     */
    private OnOffListener getListener() {
        OnOffListener listener = null;
        if (getTargetFragment() instanceof OnOffListener) {
            listener = (OnOffListener) getTargetFragment();
        } else if (getActivity() instanceof OnOffListener) {
            listener = (OnOffListener) getActivity();
        }
        return listener;
    }

    /**
     * initialDisable true preselects the disable option; false preselects enable.
     */
    public static OnOffDialogFragment newInstance(final String title, boolean initialDisable) {
        OnOffDialogFragment fragment = new OnOffDialogFragment();
        Bundle args = new Bundle();
        args.putString("eu.jaltador.android.ARG_TITLE", title);
        args.putBoolean("eu.jaltador.heating.ARG_INITIAL_DISABLE", initialDisable);
        fragment.setArguments(args);
        return fragment;
    }
}
