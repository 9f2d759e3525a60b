/*
 * Shows a one-field text input dialog whose title, hint, button label, input type, validation
 * type, prefill and description all come from the arguments Bundle built in newInstance.
 * onCreateView reads those arguments to set up the field and the description, and for validation
 * type 1 it attaches a watcher that inserts and removes dashes as the user types. The positive
 * button runs isValidInput: valid text is reported to the InputListener with
 * getTargetRequestCode() and the dialog is dismissed, while invalid text leaves the dialog open
 * with an error on the field. The dash fields below carry state from beforeTextChanged to
 * afterTextChanged in that watcher.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.InputValidator;

public class InputDialog extends DialogBaseFragment {

    /**
     * Set while afterTextChanged edits the Editable, so the watcher callbacks fired by those edits
     * return at once instead of formatting again.
     */
    private boolean formatting;
    /**
     * Set in beforeTextChanged when the pending change deletes exactly one dash with no selection,
     * and read in the following afterTextChanged.
     */
    private boolean dashDeletePending;
    /**
     * Index the deleted dash had before the change.
     */
    private int dashPosition;
    /**
     * True when the cursor sat just after the dash, as with backspace, and false for a forward
     * delete with the cursor just before it.
     */
    private boolean deletingBackward;

    public interface InputListener {
        void onInputSubmitted(int requestCode, String value);

        void onInputCancelled(int requestCode);
    }

    /**
     * Uses the first of getTargetFragment() and getActivity() that implements InputListener. With neither, submit and cancel
     * results are dropped.
     */
    private InputListener getInputListener() {
        return getTargetFragment() instanceof InputListener ? (InputListener) getTargetFragment() :
                getActivity() instanceof InputListener ? (InputListener) getActivity() :
                        null;
    }

    public InputDialog() {

    }

    /**
     * Every setting goes into the arguments rather than fields, so it is still there when the
     * fragment is recreated; the rest of the class reads it back from getArguments() each time.
     */
    @SuppressWarnings("SameParameterValue")
    public static InputDialog newInstance(String title, String hint, String btnPositive, int inputType,
                                          int validationType, String defaultValue, String description) {

        InputDialog fragment = new InputDialog();
        Bundle args = new Bundle();
        args.putString("eu.jaltador.android.ARG_TITLE", title);
        args.putString("eu.jaltador.android.ARG_HINT", hint);
        args.putString("eu.jaltador.android.ARG_BUTTON_POS", btnPositive);
        args.putInt("eu.jaltador.android.ARG_INPUT_TYPE", inputType);
        args.putInt("eu.jaltador.android.ARG_BUTTON_INPUT_VALIDATION_TYPE", validationType);
        args.putString("eu.jaltador.android.ARG_PREFILL_VALUE", defaultValue);
        args.putString("eu.jaltador.android.ARG_DESCRIPTION", description);
        fragment.setArguments(args);
        return fragment;
    }

    // validation types: 0 none, 1 serial number, 2 non-empty, 3 e-mail
    private boolean isValidInput(String inputString) {
        // Any validation type other than 1, 2 or 3 leaves outcome true, so such input always
        // passes.
        boolean outcome = true;
        if (getArguments().getInt("eu.jaltador.android.ARG_BUTTON_INPUT_VALIDATION_TYPE") != 0) {
            if (getArguments().getInt("eu.jaltador.android.ARG_BUTTON_INPUT_VALIDATION_TYPE") == 1) {
                if (!AppUtils.isValidHwidFormat(inputString))
                    outcome = false;
            } else if (getArguments().getInt("eu.jaltador.android.ARG_BUTTON_INPUT_VALIDATION_TYPE") == 2) {
                if (TextUtils.isEmpty(inputString))
                    outcome = false;
            } else if (getArguments().getInt("eu.jaltador.android.ARG_BUTTON_INPUT_VALIDATION_TYPE") == 3) {
                // An e-mail must both pass isValidEmail and not be matched by isExcludedEmail.
                if (!InputValidator.isValidEmail(inputString) ||
                        (InputValidator.isExcludedEmail(inputString))) {
                    outcome = false;
                }
            }
        }
        return outcome;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflateDialog(inflater);

        // The field and description live in their own layout, handed to the base dialog by
        // setContent, while buttons are looked up in the frame view from inflateDialog.
        View v = View.inflate(getActivity(), R.layout.input_dialog_layout, null);

        final EditText inputField = (EditText) v.findViewById(R.id.input_generic);
        inputField.setInputType(getArguments().getInt("eu.jaltador.android.ARG_INPUT_TYPE"));
        inputField.setHint(getArguments().getString("eu.jaltador.android.ARG_HINT"));
        String prefillValue = getArguments().getString("eu.jaltador.android.ARG_PREFILL_VALUE");
        // The prefill is applied only on a fresh creation, so it does not overwrite the text when
        // the dialog is recreated from saved state.
        if (savedInstanceState == null && !TextUtils.isEmpty(prefillValue)) {
            inputField.setText(prefillValue);
            try {
                // Puts the cursor after the prefilled text; a failure here is logged and does not
                // stop the view from being built.
                inputField.setSelection(prefillValue.length());
            } catch (Exception e) {
                Logger.error("onCreateView", e);
            }
        }

        if (getArguments().getInt("eu.jaltador.android.ARG_BUTTON_INPUT_VALIDATION_TYPE") == 1) {
            // 29 is five groups of five characters plus four dashes, e.g.
            // ABCDE-FGHIJ-KLMNO-PQRST-UVWXY.
            inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(29)});
            inputField.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (formatting)
                        return;

                    // Make sure we delete the dash, too, in case of deletion.
                    int selStart = Selection.getSelectionStart(s);
                    int selEnd = Selection.getSelectionEnd(s);
                    if (s.length() > 1 && // More than just a dash
                            count == 1 && // It's a delete
                            after == 0 && // All deleted
                            s.charAt(start) == '-' && // It's a dash
                            selStart == selEnd) {
                        // And there was no selection, either
                        dashDeletePending = true;
                        dashPosition = start;
                        // Example: in "ABCDE-" with the cursor at 6, backspace gives start 5 and
                        // selStart 6, so deletingBackward is true; a forward delete with the
                        // cursor at 5 gives false.
                        deletingBackward = (selStart == start + 1);
                    } else {
                        dashDeletePending = false;
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (formatting)
                        return;

                    formatting = true;

                    // A dash at index 0 is not handled. Backward: removes the character before the
                    // dash, so "ABCDE-" becomes "ABCD" rather than "ABCDE", whose length 5 would
                    // get a dash appended again straight away. Forward: removes the character that
                    // moved into the dash's place.
                    if (dashDeletePending && dashPosition > 0) {
                        if (deletingBackward) {
                            if (dashPosition - 1 < editable.length()) {
                                editable.delete(dashPosition - 1, dashPosition);
                            }
                        } else {
                            if (dashPosition < editable.length()) {
                                editable.delete(dashPosition, dashPosition + 1);
                            }
                        }
                    }
                    // Dashes are only appended at the end, when the length hits one of these
                    // values, whatever the cursor position; typing the fifth character of "ABCD"
                    // gives "ABCDE-".
                    if (editable.length() == 5 ||
                            editable.length() == 11 ||
                            editable.length() == 17 ||
                            editable.length() == 23) {

                        editable.append('-');

                    }

                    // Cleared only after all edits, so the nested callbacks they caused were
                    // skipped.
                    formatting = false;
                }
            });
        }

        TextView description = (TextView) v.findViewById(R.id.text_dialog_message);
        String descriptionText = getArguments().getString("eu.jaltador.android.ARG_DESCRIPTION");
        if (!TextUtils.isEmpty(descriptionText)) {
            description.setText(descriptionText);
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }
        setContent(v);

        // Button clicks are handled by bindPositive below; this callback only turns a cancel into
        // onInputCancelled.
        setCallback(new DialogCallback() {
            @Override
            public void onButtonClicked(int id, int type, Bundle params) {
            }

            @Override
            public void onDialogCancelled(int id) {
                // The cancel is reported with the request code from getTargetRequestCode().
                if (getInputListener() != null) {
                    getInputListener().onInputCancelled(getTargetRequestCode());
                }
            }
        });

        bindPositive((Button) view.findViewById(R.id.button_dialog_positive), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation runs on the field text as typed, dashes included for serial numbers.
                String inputValue = inputField.getText().toString();

                // dismiss() is called only on the valid path; invalid input leaves the dialog with an
                // error on the field.
                if (isValidInput(inputValue)) {
                    inputField.setError(null);
                    if (getInputListener() != null) {
                        getInputListener().onInputSubmitted(getTargetRequestCode(), inputValue);
                    }
                    // Called after the listener has the value, so the result is delivered before
                    // the dialog goes away.
                    dismiss();
                } else {
                    // Starts from a generic message and swaps in one matching the validation type
                    // that rejected the input.
                    String inputError = getString(R.string.hint_invalid_entry);

                    if (getArguments().getInt("eu.jaltador.android.ARG_BUTTON_INPUT_VALIDATION_TYPE") == 1)
                        inputError = getString(R.string.hint_invalid_serial_number);
                    else if (getArguments().getInt("eu.jaltador.android.ARG_BUTTON_INPUT_VALIDATION_TYPE") == 2)
                        inputError = getString(R.string.hint_invalid_empty_value);
                    else if (getArguments().getInt("eu.jaltador.android.ARG_BUTTON_INPUT_VALIDATION_TYPE") == 3)
                        inputError = getActivity().getResources().getString(R.string.text_input_invalid_email);
                    inputField.setError(inputError);
                }

            }
        });
        // Returns the frame view from inflateDialog, which holds the buttons, not the content
        // layout passed to setContent.
        return view;
    }
}
