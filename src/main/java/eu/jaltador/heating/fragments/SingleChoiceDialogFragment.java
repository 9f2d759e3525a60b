/*
 * Shows a dialog listing string choices below a non-selectable header that holds a description.
 * Title, choices, description and optional per-row text colors travel in the arguments from
 * newInstance and are read in onCreateView. A tap reports the zero-based choice index, and a
 * cancel reports only the request code, to a ChoiceListener. The target fragment is preferred as
 * listener, then the activity. The target request code serves as the dialog id, so one listener
 * can tell several dialogs apart.
 */
package eu.jaltador.heating.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.adapters.GenericListAdapter;
import eu.jaltador.heating.util.FontManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SingleChoiceDialogFragment extends DialogBaseFragment {

    private ListView choiceList;

    /**
     * Looked up on every call rather than cached; when neither target nor activity implements the
     * interface, the result is null and callers skip the callback.
     */
    private ChoiceListener getChoiceListener() {
        if (getTargetFragment() instanceof ChoiceListener)
            return (ChoiceListener) getTargetFragment();
        else if (getActivity() instanceof ChoiceListener)
            return (ChoiceListener) getActivity();
        else
            return null;
    }

    /**
     * Passes null custom colors, so every row gets the default color chosen in onCreateView.
     */
    public static SingleChoiceDialogFragment newInstance(String
                                                                 title, ArrayList<String> choices, String choiceDescription) {
        return newInstance(title, choices, null, choiceDescription);
    }

    /**
     * customColors maps row positions to colors and may be null; it reaches
     * GenericListAdapter.setTextColors unchanged, together with the primary color as default.
     */
    public static SingleChoiceDialogFragment newInstance(String
                                                                 title, ArrayList<String> choices, HashMap<Integer, Integer> customColors, String choiceDescription) {
        SingleChoiceDialogFragment fragment = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.android.ARG_CHOICES", choices);
        args.putString("eu.jaltador.android.ARG_DESCRIPTION", choiceDescription);
        args.putString("eu.jaltador.android.ARG_TITLE", title);
        args.putSerializable("eu.jaltador.android.ARG_CUSTOM_COLORS", customColors);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set dialog properties (title, ..)
        View dialog = inflateDialog(inflater);

        // Inflate dialog content, ..
        View content = inflater.inflate(R.layout.single_choice_dialog_fragment_layout, null);

        // Handle item clicks
        choiceList = (ListView) content.findViewById(R.id.list_single_choice);
        choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is offset by the header view
                if (getChoiceListener() != null) {
                    // The header takes list position 0, so a tap on list position 1 reports choice
                    // 0, the first entry of choices.
                    getChoiceListener().onChoiceSelected(getTargetRequestCode(), position - 1);
                }
                // Dismisses after every tap, even when no listener was found.
                dismiss();
            }
        });

        //Inflate header of DialogFragment
        View header = inflater.inflate(R.layout.single_choice_header, null);

        // Set description
        ((TextView) header.findViewById(R.id.text_description_single_choice)).setText(getArguments().getString("eu.jaltador.android.ARG_DESCRIPTION"));

        // The font is applied to the header only; the content view is not passed to the
        // FontManager here.
        FontManager fm = FontManager.getInstance(getActivity());
        fm.applyFont(header);
        // Also add header (giving the option title and description to group)
        choiceList.addHeaderView(header, null, false);
        // Get choices from arguments
        ArrayList<String> choices = (ArrayList<String>) getArguments().getSerializable("eu.jaltador.android.ARG_CHOICES");

        // Set adapter with default and custom colors
        GenericListAdapter<String> adapter = new GenericListAdapter<String>(getActivity(), R.layout.generic_list_item, choices);
        // Arguments are read as serializables and cast back to the types newInstance stored.
        adapter.setTextColors(getActivity().getResources().getColor(R.color.color_primary), (HashMap<Integer, Integer>) getArguments().getSerializable("eu.jaltador.android.ARG_CUSTOM_COLORS"));
        choiceList.setAdapter(adapter);

        // The choice list is placed into the frame that inflateDialog built, and that outer view
        // is returned.
        setContent(content);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached on cancel, not on the dismiss that follows a selection, so a listener gets
        // either a choice or a cancel from one tap.
        if (getChoiceListener() != null) {
            getChoiceListener().onChoiceCancelled(getTargetRequestCode());
        }
    }

    /**
     * Receives the choice made in the dialog
     */
    public interface ChoiceListener {

        /**
         * which is the zero-based index into the choices list passed to newInstance.
         */
        void onChoiceSelected(int dialogID, int which);

        void onChoiceCancelled(int dialogID);

    }
}
