/*
 * Keeps a map of objects by string tag inside a headless fragment that is retained across
 * configuration changes, so values outlive activity recreation. getInstance looks the fragment up
 * under the tag "RetainFragment" and adds a new one if none is found. Storing null under a tag
 * removes its entry, so get returns null for both a removed and a never-set tag.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;

public class RetainFragment extends BaseFragment {

    // data object we want to retain
    private HashMap<String, Object> values = new HashMap<String, Object>();

    // this method is only called once for this fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
    }

    public Object get(String tag) {
        if (!values.containsKey(tag))
            return null;
        else
            return values.get(tag);
    }

    public void put(String tag, Object value) {
        if (value == null) {
            values.remove(tag);
        } else {
            values.put(tag, value);
        }
    }

    public static RetainFragment getInstance(FragmentManager fm) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag("RetainFragment");

        if (fragment == null) {
            fragment = new RetainFragment();
            // The transaction is committed without a view, so the fragment has no UI and serves
            // only as storage.
            fm.beginTransaction().add(fragment, "RetainFragment").commit();
        }

        return fragment;
    }
}
