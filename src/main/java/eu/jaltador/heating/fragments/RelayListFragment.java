/*
 * Shows a collapsible header section whose content is a list of relays, taken from the creation
 * arguments on first creation or from the saved state on recreation. updateRelays can later
 * replace the list and the system parameters. displayContent fills the RecyclerView and sizes it,
 * so it may only run after onCreateView has set relayList. Tapping a row starts
 * RelayDetailActivity through the parent fragment. Expanding the header tells the parent
 * FullHouseFragment, as child 3, so it can collapse the other sections. The expanded flag and the
 * data are written in onSaveInstanceState under the keys onCreateView reads back.
 */
package eu.jaltador.heating.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.andexert.expandablelayout.library.ExpandableLayout;

import eu.jaltador.heating.R;
import eu.jaltador.heating.activity.RelayDetailActivity;
import eu.jaltador.heating.adapters.RelayAdapter;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.Relay;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.ui.DividerItemDecoration;
import eu.jaltador.heating.util.FontManager;

import java.util.ArrayList;

public class RelayListFragment extends ExpandableHeaderFragment implements RelayAdapter.RelayClickListener {

    /**
     * Stays null when neither the arguments nor the saved state hold a list; onRelayClicked
     * indexes it with the row position the adapter reports.
     */
    private ArrayList<Relay> relays;
    private SystemParameters systemParameters;
    private Controller controller;
    private ExpandableLayout expandableLayout;
    /**
     * Set by header clicks, cleared by collapse, and saved so that a recreated fragment reopens in
     * the same state.
     */
    private boolean expanded;
    private RecyclerView relayList;

    /**
     * These argument keys must match the ones onCreateView reads when savedInstanceState is null,
     * or the fields come back null.
     */
    public static RelayListFragment newInstance(ArrayList<Relay> relays, SystemParameters systemParameters, Controller controller) {
        RelayListFragment fragment = new RelayListFragment();
        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_LIST_OF_RELAYS", relays);
        args.putSerializable("eu.jaltador.heating.ARG_SYSTEM_PARAMETERS", systemParameters);
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fill the relay list and size it to its items
     */
    private void displayContent() {
        // On a null or empty list the adapter is removed, so no row of an earlier list stays on
        // screen to be tapped; the height is left as it was.
        logger.debug("displayContent");
        if (relays != null && relays.size() != 0) {
            RelayAdapter adapter = new RelayAdapter(getActivity(), relays, this);
            relayList.setAdapter(adapter);

            // The height is written into the list's existing layout params object, so every row
            // fits inside the expandable content at once.
            ViewGroup.LayoutParams params = relayList.getLayoutParams();
            // For 3 relays the total is the top margin plus 3 item heights plus 2 separators,
            // since separators sit only between rows.
            int height = getActivity().getResources().getDimensionPixelSize(R.dimen.general_content_margin_1a)
                    + adapter.getItemCount() * getActivity().getResources().getDimensionPixelSize(R.dimen.min_height_generic_list_item);
            // With a single relay, (1 - 1) adds no separator height.
            height += (adapter.getItemCount() - 1) * getActivity().getResources().getDimensionPixelSize(R.dimen.size_separator);
            params.height = height;
        } else {
            logger.debug("displayContent list of relays is null");
            relayList.setAdapter(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.relay_list_fragment_layout, null);

        // Init expandable layout
        expandableLayout = (ExpandableLayout) view.findViewById(R.id.expandable_relays);
        FrameLayout headerLayout = expandableLayout.getHeaderLayout();
        FrameLayout contentLayout = expandableLayout.getContentLayout();

        // Apply typeface to views
        FontManager fm = FontManager.getInstance(getActivity());
        fm.applyFont(view);
        fm.applyFont(headerLayout);
        fm.applyFont(contentLayout);

        // Setup header
        setUpHeader(expandableLayout, getActivity().getString(R.string.title_relays),
                getActivity().getResources().getDrawable(R.drawable.ic_relay));

        if (savedInstanceState == null) {
            // Set relays
            relays = (ArrayList<Relay>) getArguments().getSerializable("eu.jaltador.heating.ARG_LIST_OF_RELAYS");
            systemParameters = (SystemParameters) getArguments().getSerializable("eu.jaltador.heating.ARG_SYSTEM_PARAMETERS");
            controller = (Controller) getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER");
        } else {
            // Fragment is restored from some saved state
            relays = (ArrayList<Relay>) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_LIST_OF_RELAYS");
            systemParameters = (SystemParameters) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_SYSTEM_PARAMETERS");
            controller = (Controller) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLER");
        }

        // Setup list
        relayList = (RecyclerView) contentLayout.findViewById(R.id.list_relays);
        relayList.setHasFixedSize(false);
        relayList.addItemDecoration(
                new DividerItemDecoration(getActivity()));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        relayList.setLayoutManager(layoutManager);

        // Is it expanded?
        expanded = false;
        if (savedInstanceState != null) {
            expanded = savedInstanceState.getBoolean("eu.jaltador.heating.STATE_ITEM_EXPANDED");
        }
        // Applies the restored state directly; a fresh fragment always starts collapsed.
        if (expanded) {
            expandableLayout.show();
        } else {
            expandableLayout.hide();
        }

        // Register header listener
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // onHeaderClick toggles the layout and returns its new state, which is stored so
                // that onSaveInstanceState writes the current value.
                expanded = onHeaderClick(expandableLayout);
                // The parent is only told about an expansion, 100 ms later, through a cast that
                // requires the parent to be a FullHouseFragment; 3 is this section's index in that
                // parent.
                if (expanded) {
                    // Notify parent if this child is expanded (to collapse another expandable)
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((FullHouseFragment) getParentFragment()).onChildExpanded(3);
                        }
                    }, 100);
                }
            }
        });

        // Runs last, because displayContent needs relayList and the restored relays to be set.
        displayContent();

        return view;
    }

    /**
     * Collapse this fragment header
     */
    @Override
    public void collapse() {
        super.collapse();
        // Keeps the flag in step when the parent collapses this section from outside, so a later
        // save does not record it as open.
        expanded = false;
    }

    /**
     * Handle results from child activities
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one used in onRelayClicked, whose result is delivered to the
        // parent FullHouseFragment.
        if (requestCode == 1) {
            // Back from relay detail
            logger.debug("onActivityResult");
        }
    }

    /**
     * Update relays
     */
    public void updateRelays(ArrayList<Relay> newRelays, SystemParameters newSystemParameters) {
        //Init array to save
        if (this.relays == null)
            this.relays = new ArrayList<>();
        // The controller is left unchanged; only the list and the parameters are replaced.
        this.relays = newRelays;
        this.systemParameters = newSystemParameters;
        // Redraws at once, so it requires the view to exist already; calling it before
        // onCreateView would hit a null relayList.
        displayContent();
    }

    /**
     * Relay selected
     *
     * @param position of selected relay
     */
    @Override
    public void onRelayClicked(int position) {
        logger.debug("Relay list onClick: ");
        // Show relay detail
        Intent i = new Intent(getActivity(), RelayDetailActivity.class);
        // The position indexes the same relays list the current adapter was built from in
        // displayContent.
        i.putExtra("eu.jaltador.heating.EXTRA_RELAY", relays.get(position));
        i.putExtra("eu.jaltador.heating.EXTRA_SYSTEM_PARAMETERS", systemParameters);
        i.putExtra("eu.jaltador.heating.EXTRA_CONTROLLER", controller);
        // Started through the parent, so the result reaches FullHouseFragment's onActivityResult.
        getParentFragment().startActivityForResult(i, 1);
    }

    /**
     * Save instance of fragment (expanded or not)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These state keys mirror the ones read in onCreateView when it restores; expanded is read
        // back with getBoolean.
        super.onSaveInstanceState(outState);
        // Save state of header
        outState.putSerializable("eu.jaltador.heating.STATE_ITEM_EXPANDED", expanded);
        // Save system parameters
        outState.putSerializable("eu.jaltador.heating.STATE_SYSTEM_PARAMETERS", systemParameters);
        // Save relays
        outState.putSerializable("eu.jaltador.heating.STATE_LIST_OF_RELAYS", relays);
        // Save controller
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLER", controller);
    }

}
