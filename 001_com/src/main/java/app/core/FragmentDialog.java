/*
 * Base for dialogs that are queued in DialogManager and belong to a fragment. The fragment is held
 * through a WeakReference, so the queue alone does not keep it alive. Subclasses report isShowing.
 * addToDialogManager enqueues this instance, and removeFromDialogManager, also reached through
 * dismiss, dequeues it; canShow decides when the dialog may appear.
 */
package app.core;

import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.globalDialog.ICustomDialog;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.lang.ref.WeakReference;

public abstract class FragmentDialog<T extends BaseFragment> implements ICustomDialog {

    private WeakReference<BaseFragment> fragmentRef;

    public FragmentDialog(T dialogFragment) {
        fragmentRef = new WeakReference<BaseFragment>(dialogFragment);
    }

    @Override
    public abstract boolean isShowing();

    @Override
    public boolean canShow() {

        T fragment = getFragment();
        // True only when the fragment is still reachable and attached to an activity, MainTabs is
        // active, the top cover fragment is a MainTabFragment, and GuideHelper.showCount is zero.
        if (fragment == null || fragment.getActivity() == null) {
            return false;
        }

        if (!MainTabs.isActive()) {
            return false;
        }

        if (!(fragment.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment)) {
            return false;
        }

        if (com.torbedor.iReader.guide.GuideHelper.showCount != 0) {
            return false;
        }

        return true;
    }


    public T getFragment() {
        if (fragmentRef == null) {
            return null;
        }
        // Unchecked cast: the reference holds what the constructor received, so the result is a T,
        // or null once the fragment has been collected.
        return (T) fragmentRef.get();
    }

    @Override
    public int getPriority() {
        return 100;
    }

    public void addToDialogManager() {
        DialogManager.getInstance().add(this);
    }

    public void removeFromDialogManager() {
        DialogManager.getInstance().remove(this);
    }

    /** Closes the dialog; here it only leaves the DialogManager queue. */
    public void dismiss() {
        removeFromDialogManager();
    }

}
