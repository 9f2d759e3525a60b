package eu.jaltador.heating.fragments;

import android.content.Context;
import android.text.TextUtils;

import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.R;
import eu.jaltador.heating.activity.BaseActivity;
import eu.jaltador.heating.bus.RequestDispatcher;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.PairingEventReceiver;

/**
 * Subscribes to RequestDispatcher and registers a pairing receiver on attach; both are released in
 * onDetach(). The retained-object helpers work only when the host is BaseActivity.
 */
public class BaseFragment extends android.support.v4.app.Fragment implements MessageDialogFragment.MessageDialogListener, PairingEventReceiver.PairingListener
{
	protected Logger logger = Logger.getLogger(this);
	/**
	 * One slot shared by every fragment that uses the default key, so storing from one fragment
	 * replaces another's object.
	 */
	public static final String DEFAULT_KEY = "com.speakeasy.android.DEFAULT_KEY";

	protected RequestDispatcher dataStore;
	private PairingEventReceiver pairingReceiver;

	protected Object getDefaultRetained()
	{ return getRetained(DEFAULT_KEY); }


	@Override public void onMessageButtonPressed(int requestCode, int button)
	{
	}

	@Override public void onAttach(Context context)
	{
		super.onAttach(context);
		logger.debug("onAttach " + getActivity().getClass().getName());
		dataStore = RequestDispatcher.getInstance(this);
		dataStore.subscribe(this);
		pairingReceiver = new PairingEventReceiver();
		pairingReceiver.register(getActivity().getApplicationContext(), this);
	}

	@Override public void onError(ErrorResp errorResp)
	{
		// A null or empty error list is ignored; only the first error's code is inspected.
		if (errorResp.getErrors() == null || errorResp.getErrors().size() == 0)
			return;

		logger.debug("requestFailed with code : " + errorResp.getErrors().get(0).getCode());
		int code = errorResp.getErrors().get(0).getCode();
		// code 2: the controller is not paired
		if (code == 2 && !dataStore.getFlag(errorResp.getCID()))
		{
			MessageDialogFragment msgDialog = MessageDialogFragment.newInstance(getActivity().getString(R.string.title_controller_not_paired), getActivity().getString(R.string.message_controller_not_paired), getActivity().getString(R.string.btn_ok));
			msgDialog.setCancelable(false);
			// Request code 111 is what this fragment is given as the dialog's target, and
			// onMessageButtonPressed here ignores it.
			DialogUtils.showDialogFragmentWithTarget(getActivity(), msgDialog, "eu.jaltador.heating.TAG_CONTROLLER_NOT_PAIRED_DIALOG", this, 111);
			// Setting the per-CID flag after showing the dialog keeps repeated code-2 errors for
			// the same controller from stacking dialogs.
			dataStore.setFlag(errorResp.getCID(), true);
			dataStore.deleteController(errorResp.getCID());
		}
	}



	/**
	 * Drops the default slot when it holds an object whose canonical class name equals clazz's.
	 * Subclasses do not match.
	 */
	protected void clearRetained(Class clazz)
	{ clearRetainedIfMatches(DEFAULT_KEY, clazz); }

	/**
	 * A null object clears the default slot.
	 */
	protected void retainObject(Object object)
	{
		putRetained(DEFAULT_KEY, object);
	}

	protected void clearRetainedIfMatches(String key, Class clazz)
	{
		if (getDefaultRetained() != null && TextUtils.equals(clazz.getCanonicalName(), getDefaultRetained().getClass().getCanonicalName()))
		{ retainObject(null); }
	}

	/**
	 * Only a BaseActivity host can hold objects; with any other host this logs a warning and
	 * drops the object.
	 */
	protected void putRetained(String key, Object object)
	{
		if (getActivity() != null && getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).retainObject(key, object);
		else
		{ logger.warn("setRetainObject - no base class to support this!"); }
	}

	/**
	 * Null means either nothing is stored or the host is not BaseActivity.
	 */
	protected Object getRetained(String key)
	{
		if (getActivity() != null && getActivity() instanceof BaseActivity)
			return ((BaseActivity) getActivity()).getRetainedObject(key);
		else
		{ logger.warn("getRetainObject - no base class to support this!"); }
		return null;
	}

	@Override public void onMessageCanceled(int requestCode)
	{
		//nothing
	}

	@Override public void onDetach()
	{
		super.onDetach();
		logger.debug("onDetach " + getActivity().getClass().getName());
		dataStore.unsubscribe(this);
		dataStore = null;
		if (pairingReceiver != null)
		{
			// Unregisters with the application context, the same one used in onAttach.
			pairingReceiver.unregister(getActivity().getApplicationContext());
			pairingReceiver = null;
		}
	}

}
