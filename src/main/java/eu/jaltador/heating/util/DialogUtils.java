/*
 * Finds, adds and removes dialog fragments by tag across an activity's fragment managers. Showing
 * goes through showDialogFragmentWithTarget, which uses the target fragment's manager when it has
 * one. The progress variant builds a ProgressDialogFragment and then flushes the transaction.
 * hasDialogFragment and the dismiss methods look up through findFragment, which searches a manager
 * and then, on the main thread, the child managers of its fragments depth first. dismiss acts only
 * on DialogFragment instances.
 */
package eu.jaltador.heating.util;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import eu.jaltador.heating.fragments.ProgressDialogFragment;

/**
 * Shows and dismisses dialog fragments by tag. The context is the hosting FragmentActivity.
 * Transactions allow state loss, because results from the bus can arrive after
 * onSaveInstanceState.
 */
public class DialogUtils {

    private static FragmentManager getFragmentManager(Context context) {
        // The cast throws ClassCastException for any context that is not a FragmentActivity, such
        // as an application context.
        return ((FragmentActivity) context).getSupportFragmentManager();
    }

    /** The target's fragment manager when there is a target, else the activity's. */
    private static FragmentManager getFragmentManager(Context context, Fragment target) {
        // A target that is not attached has no fragment manager, so the activity's manager is used
        // instead.
        return target != null && target.getFragmentManager() != null
                ? target.getFragmentManager() : getFragmentManager(context);
    }

    /**
     * Shows the dialog under the tag. The target and the request code are always set (a null
     * target included), since dialogs report through getTargetRequestCode(). With a target the
     * dialog goes into the target's fragment manager.
     */
    public static void showDialogFragmentWithTarget(Context context, DialogFragment dialog, String tag,
                                                    Fragment target, int requestCode) {
        dialog.setTargetFragment(target, requestCode);
        // The dialog is added by tag with no container view, so it is reachable only through that
        // tag.
        getFragmentManager(context, target).beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }

    /**
     * Shows a progress dialog with the message; a cancelable one has a cancel button that reports
     * the request code.
     */
    public static void showProgressDialogFragment(Context context, String message, boolean cancelable,
                                                  String tag, Fragment target, int requestCode) {
        // Only the cancelable variant passes the request code into the dialog itself. The
        // non-cancelable one receives it only through setTargetFragment.
        ProgressDialogFragment dialog = cancelable
                ? ProgressDialogFragment.newInstanceWithRequestCode(null, message, false, true, requestCode)
                : ProgressDialogFragment.newInstance(null, message, false, false);
        showDialogFragmentWithTarget(context, dialog, tag, target, requestCode);
        // Added at once, so that a dismissDialog by tag right after the show finds it.
        getFragmentManager(context, target).executePendingTransactions();
    }

    public static boolean hasDialogFragment(Context context, String tag) {
        // Starts from the activity's manager; child managers are reached only when called on the
        // main thread.
        return findFragment(getFragmentManager(context), tag) != null;
    }

    public static void dismissDialog(Context context, String tag) {
        dismiss(findFragment(getFragmentManager(context), tag));
    }

    /**
     * Looks for the dialog in the fragment's manager first, then in the whole activity.
     */
    public static void dismissDialogFragment(Context context, Fragment fragment, String tag) {
        Fragment dialog = null;
        // A detached fragment has no manager, so the search goes straight to the activity.
        if (fragment != null && fragment.getFragmentManager() != null) {
            dialog = fragment.getFragmentManager().findFragmentByTag(tag);
        }
        if (dialog == null) {
            // Also reached when the fragment's own manager lacks the tag, since the dialog may sit
            // in the activity's manager or in a nested one.
            dialog = findFragment(getFragmentManager(context), tag);
        }
        dismiss(dialog);
    }

    private static void dismiss(Fragment fragment) {
        // instanceof is false for null, so a tag that was not found is ignored. A fragment with
        // the tag that is not a dialog is left in place.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * Finds the tag in the manager or, since dialogs of nested fragments live in their parent's
     * child manager, in the child managers below it. Those are looked into on the main thread only:
     * getChildFragmentManager may create one, which must not happen on another thread (the pairing
     * step asks from its Timer threads).
     */
    private static Fragment findFragment(FragmentManager fm, String tag) {
        if (fm == null) {
            return null;
        }
        Fragment found = fm.findFragmentByTag(tag);
        if (found != null) {
            return found;
        }
        // The search is depth first, so the first match in fragment order wins when the same tag
        // exists in several managers.
        for (Fragment fragment : fm.getFragments()) {
            // Unattached fragments are skipped. Off the main thread no child manager is searched,
            // so a background caller finds only tags held directly in fm.
            if (fragment != null && fragment.getHost() != null && Looper.myLooper() == Looper.getMainLooper()) {
                found = findFragment(fragment.getChildFragmentManager(), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
