/*
 * Dialog fragment base that gives each subclass instance its own logger.
 */
package eu.jaltador.heating.fragments;

import eu.jaltador.heating.api.Logger;

public class BaseDialogFragment extends android.support.v4.app.DialogFragment
{
	protected Logger logger = Logger.getLogger(this);
}
