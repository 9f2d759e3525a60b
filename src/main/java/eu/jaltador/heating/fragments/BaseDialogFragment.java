package eu.jaltador.heating.fragments;

import app.log.util.Logger;

/**
 * Shared base for dialog fragments; its only addition is a per-instance logger.
 */
public class BaseDialogFragment extends android.support.v4.app.DialogFragment
{
	protected Logger logger = Logger.getLogger(this);
}
