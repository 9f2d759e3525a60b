/*
 * Base for registration steps whose host activity acts as a RegistrationWifiWizard; it reaches the
 * wizard and its controller and sets the step progress bar.
 */
package eu.jaltador.heating.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.RegistrationWifiWizard;

public abstract class RegistrationBaseFragment extends BaseFragment
{
	protected RegistrationWifiWizard getWizard()
	{
		// Null with any other host, and getController then returns null as well.
		return getActivity() instanceof RegistrationWifiWizard ? (RegistrationWifiWizard) getActivity() : null;
	}

	public void setProgress(View parent, int step)
	{
		ProgressBar progressBar = (ProgressBar)parent.findViewById(R.id.registration_progress);
		Drawable drawable = getActivity().getResources().getDrawable(R.drawable.bg_progress);
		progressBar.setProgressDrawable(drawable);
		progressBar.setProgress(step);
	}

	protected Controller getController()
	{
		return getWizard() != null ? getWizard().getController() : null;
	}

}
