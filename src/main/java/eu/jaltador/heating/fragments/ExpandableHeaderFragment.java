/*
 * Drives the header of an ExpandableLayout: its title, its icon, optional secondary text and an
 * arrow that shows whether the body is open. setUpHeader must run first, because it stores the
 * layout and finds the header views that the other methods use. The arrow points up when the body
 * is open and down when it is closed, and each method sets the arrow before opening or closing the
 * layout.
 */
package eu.jaltador.heating.fragments;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.expandablelayout.library.ExpandableLayout;

import eu.jaltador.heating.R;

public class ExpandableHeaderFragment extends BaseFragment
{

	private TextView headerTitle;
	private TextView secondaryText;
	private ImageView headerIcon;
	private ImageView expandIcon;
	private FrameLayout headerLayout;
	private ExpandableLayout expandableLayout;


	public void setUpHeader(ExpandableLayout expandableLayout, String title, Drawable headerIconDrawable)
	{
		logger.debug("setUpHeader()");
		headerLayout = expandableLayout.getHeaderLayout();
		this.expandableLayout = expandableLayout;
		headerTitle = (TextView) headerLayout.findViewById(R.id.header_text);
		secondaryText = (TextView) headerLayout.findViewById(R.id.text_secondary_header);
		headerIcon = (ImageView) headerLayout.findViewById(R.id.ic_header);
		expandIcon = (ImageView) headerLayout.findViewById(R.id.img_expand);
		if (!TextUtils.isEmpty(title))
		{ headerTitle.setText(title);}
		if (headerIconDrawable != null)
		{ headerIcon.setImageDrawable(headerIconDrawable);}
		// The arrow starts out matching the layout's current state.
		if (expandableLayout.isOpened())
		{ expandIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_chevron_up));}
		else
		{ expandIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_chevron_down)); }

	}

	public void collapse()
	{
		if (expandableLayout != null)
		{
			logger.debug("collapse()");
			// The arrow changes only when the layout is open, but hide is called in either case.
			if (expandableLayout.isOpened())
			{ expandIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_chevron_down));}
			expandableLayout.hide();
		}
	}

	public void setSecondaryText(String textToShow)
	{
		if (secondaryText != null)
		{ secondaryText.setText(textToShow); }
	}

	public void setSecondaryVisible(boolean visible)
	{
		if (secondaryText != null)
		{ secondaryText.setVisibility(visible ? View.VISIBLE : View.GONE); }
	}

	/**
	 * Toggles the layout passed in, not the stored one, while updating the stored arrow; returns
	 * true when it opened the layout.
	 */
	public boolean onHeaderClick(ExpandableLayout expandableLayout)
	{
		logger.debug("onClick");
		if (!expandableLayout.isOpened())
		{
			expandIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_chevron_up));
			expandableLayout.show();
			return true;
		}
		else
		{
			expandIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_chevron_down));
			expandableLayout.hide();
			return false;
		}
	}
}
