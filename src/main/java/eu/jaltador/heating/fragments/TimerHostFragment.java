/*
 * Gives TimerFragment hosts inert defaults: never editable, edit requests ignored, and
 * child-expansion notices dropped until a subclass overrides them.
 */
package eu.jaltador.heating.fragments;

/*
Base of a fragment that hosts a TimerFragment
 */
public class TimerHostFragment extends BaseFragment {
    /**
     * No-op; the base is never editable.
     */
    public void setEditable(boolean editable) {}
    public boolean isEditable() {return false;}
    public void onChildExpanded(int sectionId) {}
}
