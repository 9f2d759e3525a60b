package eu.jaltador.heating.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.fragments.FullHouseFragment;

import java.util.ArrayList;

/**
 * The pager adapter used to show the controllers.
 */
public class ControllerPagerAdapter extends FragmentStatePagerAdapter {

    ArrayList<Controller> controllers;

    ArrayList<String> controllerIds;

    Context context;

    /**
     * Creates a new instance.
     *
     * @param fm          The fragment manager used to manage the fragments in this activity
     * @param context     The context to use
     * @param controllers The list of available controllers
     */
    public ControllerPagerAdapter(FragmentManager fm, Context context,
                                  ArrayList<Controller> controllers) {
        super(fm);

        this.context = context;
        setControllers(controllers);
    }

    /**
     * Finds the fragment's position by matching its controller CID against controllerIds, ignoring
     * case.
     */
    @Override
    public int getItemPosition(Object object) {
        FullHouseFragment fragment = (FullHouseFragment) object;

        // -2 is returned when no current id matches; with duplicate ids the last match wins.
        int index = -2;

        for (int i = 0; i < controllerIds.size(); i++) {
            if (controllerIds.get(i).equalsIgnoreCase(fragment.getController().getCID())) {
                index = i;
            }
        }

        return index;
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // an IllegalStateException thrown by super is logged instead of crashing
        Logger.getLogger(ControllerPagerAdapter.class).debug("destroyItem");
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException e) {
            Logger.getLogger(ControllerPagerAdapter.class).error("ControllersPagerAdapter", e);
        }
    }

    /**
     * Updates the internal controller list and notifies data changed.
     *
     * @param newControllers The new list of controllers to use
     */
    public void setControllers(ArrayList<Controller> newControllers) {
        // The incoming list is always copied here, so later changes to newControllers do not reach
        // this adapter.
        if (controllers != null) {
            controllers.clear();
            controllers.addAll(newControllers);
        } else {
            controllers = new ArrayList<>();
            controllers.addAll(newControllers);
        }

        // controllerIds is rebuilt from the same list so it stays index-aligned with controllers,
        // which getItemPosition(Object) relies on.
        controllerIds = new ArrayList<>();
        for (Controller controller : newControllers) {
            controllerIds.add(controller.getCID());
        }

        // Called only after both lists are rebuilt, so the lookups above see consistent data.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return controllers.size();
    }

    /**
     * Creates a {FullHouseFragment} based on the associated controller.
     *
     * @param position The controller position
     * @return An instance of {FullHouseFragment}
     */
    public FullHouseFragment createFragment(int position) {
        // Throws for a position outside the controller list.
        return FullHouseFragment.newInstance(controllers.get(position));
    }
}
