package eu.jaltador.heating.fragments;

/*
Simple stub fragment
 */
public class TimerFragmentStub extends BaseFragment {
    /**
     * No-op; this stub is never editable.
     */
    public void setEditable(boolean editable) {}
    public boolean isEditable() {return false;}
    public void onModeChanged(int newMode) {}
}
