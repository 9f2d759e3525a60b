/*
 * Builds a dialog from a shared layout with a title, a swappable content area and up to three
 * buttons, all driven by fragment arguments. inflateDialog inflates the layout, binds the title
 * and sets up the buttons; a subclass then calls setContent to put its own view into the content
 * area, which works only after inflateDialog has stored the layout. setupButtons shows a button
 * only when its argument holds non-empty text. A click either runs a supplied listener or reports
 * to the DialogCallback with the target request code and an action number. Cancelling the dialog
 * also reports to the callback.
 */
package eu.jaltador.heating.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.util.FontManager;

public class DialogBaseFragment extends BaseDialogFragment
{
	/**
	 * Argument keys for the three button labels, the message and the title; the getters and
	 * setupButtons read them from getArguments().
	 */
	private static final String
		ARG_BUTTON_POS = "eu.jaltador.android.ARG_BUTTON_POS",
		ARG_BUTTON_NEG = "eu.jaltador.android.ARG_BUTTON_NEG",
		ARG_BUTTON_NEU = "eu.jaltador.android.ARG_BUTTON_NEU",
		ARG_MESSAGE = "eu.jaltador.android.ARG_MESSAGE",
		ARG_TITLE = "eu.jaltador.android.ARG_TITLE";

	/**
	 * Root of the inflated dialog layout; it stays null until inflateDialog runs, and setContent
	 * does nothing while it is null.
	 */
	private View contentView;
	/**
	 * Receives button clicks and cancellation; while it is null both are handled only locally.
	 */
	private DialogCallback callback;
	/**
	 * Set by setupButtons from whether each button's argument holds text, so subclasses can read
	 * them after inflation.
	 */
	protected boolean positiveEnabled;
	protected boolean negativeEnabled;
	protected boolean neutralEnabled;

	private boolean hasArgument(String key)
	{
		// True only for a non-empty key whose argument exists and holds non-empty text, so a key
		// mapped to null hides its button.
		return !TextUtils.isEmpty(key) && getArguments() != null && getArguments().containsKey(key) && !TextUtils.isEmpty(getArguments().getString(key));
	}

	private void setupButtons(View view)
	{
		Button
			positiveButton = (Button) view.findViewById(R.id.button_dialog_positive),
			negativeButton = (Button) view.findViewById(R.id.button_dialog_negative),
			neutralButton = (Button) view.findViewById(R.id.button_dialog_neutral);

		// Fonts are applied to all three buttons before any of them is bound or hidden.
		FontManager.getInstance(getActivity()).applyFont(positiveButton);
		FontManager.getInstance(getActivity()).applyFont(negativeButton);
		FontManager.getInstance(getActivity()).applyFont(neutralButton);

		View
			d1 = view.findViewById(R.id.divider_dialog_1),
			d2 = view.findViewById(R.id.divider_dialog_2);

		positiveEnabled = hasArgument(ARG_BUTTON_POS);
		if (positiveEnabled)
		{ bindPositive(positiveButton); }
		else
		{ hideButton(positiveButton); }

		negativeEnabled = hasArgument(ARG_BUTTON_NEG);
		if (negativeEnabled)
		{ bindNegative(negativeButton); }
		else
		{ hideButton(negativeButton); }

		neutralEnabled = hasArgument(ARG_BUTTON_NEU);
		if (neutralEnabled)
		{ bindNeutral(neutralButton); }
		else
		{ hideButton(neutralButton); }


		// Dividers separate visible buttons: one divider for two buttons, both for three. For
		// example, positive plus neutral makes isTwoButton true, so d1 shows and d2 stays gone.
		boolean isThreeButton = positiveEnabled && negativeEnabled && neutralEnabled;
		boolean isTwoButton = (positiveEnabled && negativeEnabled) || (positiveEnabled && neutralEnabled) || (negativeEnabled && neutralEnabled);

		d1.setVisibility(isThreeButton || isTwoButton ? View.VISIBLE : View.GONE);
		d2.setVisibility(isThreeButton ? View.VISIBLE : View.GONE);
	}


	protected String getMessage()
	{
		// No fallback: arguments must be set, and a missing message yields null text.
		return getArguments().getString(ARG_MESSAGE);
	}

	protected String getTitle()
	{
		// Falls back to the app name only when the key is absent; a key that is present but holds
		// null gives null.
		return getArguments().containsKey(ARG_TITLE) ? getArguments().getString(ARG_TITLE) : getString(R.string.app_name);
	}

	protected DialogCallback getCallback()
	{ return callback; }

	/**
	 * Construct the view layout for this dialog.
	 */
	public View inflateDialog(LayoutInflater inflater)
	{
		// Inflated with no parent, so the root's layout parameters from XML are not applied here.
		contentView = inflater.inflate(R.layout.dialog_base_layout, null);
		bindTitle((TextView) contentView.findViewById(R.id.text_dialog_title));
		// Buttons are set up after the title, and both read arguments that must already be set.
		setupButtons(contentView);
		return contentView;
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Hides the platform title because the layout has its own title view; the Holo dialog
		// theme is used from API level 14, and the older dialog theme below it.
		setStyle(STYLE_NO_TITLE, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? android.R.style.Theme_Holo_Dialog : android.R.style.Theme_Dialog));
	}

	protected void setContent(View view)
	{
		// If this is called before inflateDialog, or with a null view, the content is silently not
		// set.
		if (contentView == null || view == null)
		{ return; }

		FontManager.getInstance(getActivity()).applyFont(view);

		ViewGroup container = (ViewGroup) contentView.findViewById(R.id.layout_dialog_content);
		// Existing children are removed first, so the area holds only the latest view.
		container.removeAllViews();
		container.addView(view);
	}

	protected void bindPositive(Button button)
	{ bindPositive(button, true, null); }

	protected void bindPositive(Button button, final boolean cancelOnClick, final View.OnClickListener optional)
	{
		// Action 0 marks the positive button in callbacks; negative is 1 and neutral is 2.
		configureButton(button, ARG_BUTTON_POS, 0, cancelOnClick, optional);
	}

	protected void bindNegative(Button button)
	{ bindNegative(button, true, null); }

	protected void bindNegative(Button button, final boolean cancelOnClick, final View.OnClickListener optional)
	{
		configureButton(button, ARG_BUTTON_NEG, 1, cancelOnClick, optional);
	}


	protected void configureButton(Button button, String arg, final int action, final boolean cancelOnClick, final View.OnClickListener optional)
	{
		if (button == null)
		{ return; }

		// The label falls back to the OK text only when the key is absent.
		button.setText(getArguments().containsKey(arg) ? getArguments().getString(arg) : getString(R.string.btn_ok));

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// A supplied listener replaces the callback rather than adding to it. Either way
				// the dialog is dismissed afterwards when cancelOnClick is true, which the
				// one-argument bind methods pass.
				if (optional != null)
				{ optional.onClick(v); }
				else if (getCallback() != null)
				{ getCallback().onButtonClicked(getTargetRequestCode(), action, null); }
				if (cancelOnClick)
				{ dismiss(); }
			}
		});

		// Makes the button visible even if hideButton hid it before.
		button.setVisibility(View.VISIBLE);
	}

	protected void bindMessage(TextView message)
	{
		// Sets the message argument and the condensed light font on the given view.
		message.setText(getMessage());
		FontManager.getInstance(getActivity()).applyCondensedLight(message);
	}

	protected void setCallback(DialogCallback callback)
	{ this.callback = callback; }

	protected void bindTitle(TextView textView)
	{
		textView.setText(getTitle());
		FontManager.getInstance(getActivity()).applyCondensedLight(textView);
	}

	protected void bindNeutral(Button button)
	{ bindNeutral(button, true, null); }

	protected void bindNeutral(Button button, final boolean cancelOnClick, final View.OnClickListener optional)
	{
		configureButton(button, ARG_BUTTON_NEU, 2, cancelOnClick, optional);
	}

	protected void hideButton(Button button)
	{
		// Does nothing for a null button; GONE, unlike INVISIBLE, leaves no space for it.
		if (button != null)
		{ button.setVisibility(View.GONE); }
	}

	@Override public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Runs on cancellation, such as the back key or an outside touch, but not on dismiss(); it
		// passes the target request code.
		if (getCallback() != null)
		{ getCallback().onDialogCancelled(getTargetRequestCode()); }
	}

	/**
	 * Handles this dialog's results: which is 0, 1 or 2 for positive, negative or neutral, and the
	 * shown code always passes null data.
	 */
	public static interface DialogCallback
	{
		void onButtonClicked(int requestCode, int which, Bundle data);

		void onDialogCancelled(int requestCode);
	}
}
