/*
 * PagerAdapter that hosts BaseFragment pages without a FragmentManager, calling their lifecycle
 * methods by hand. Each position holds a FragmentClient with its live fragment and, once the page
 * has been destroyed, its saved Bundle. instantiateItem reuses the live fragment or creates a new
 * one, feeding the saved Bundle to its creation callbacks, and returns the fragment's root view as
 * the page object. Saving and restoring the adapter go through a SparseArray of Bundles keyed by
 * position.
 */
package com.torbedor.iReader.batch.adapter;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;

public abstract class FragmentPagerAdapter extends PagerAdapter {

    /** ViewPager懒加载 Fragment支持 */
    public SparseArray<FragmentClient> mFragmentClient = new SparseArray<>();

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {


        // Saves the fragment's state into its client before teardown, then drops the fragment but
        // keeps the client, so the next instantiateItem can rebuild the page with that Bundle.
        FragmentClient fragmentClient = mFragmentClient.get(position);
        if (fragmentClient != null && fragmentClient.getFragment() != null) {
            BaseFragment fragment = fragmentClient.getFragment();

            // 绑定销毁前，复写一份状态信息
            fragmentClient.setInitialSavedState(fragment);

            // The callbacks run in this exact order: detach, pause, stop, destroyView, then
            // destroy.
            fragment.onDetach();

            fragment.onPause();

            fragment.onStop();

            fragment.onDestroyView();

            fragment.onDestroy();

            fragmentClient.setfragment(null);
        }


        // The page object is the fragment's root view, which isViewFromObject compares by
        // identity.
        View view = (View) object;
        container.clearChildFocus(view);
        container.removeView(view);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A client restored by onViewStateRestored has a saved Bundle but no fragment, so it takes
        // the creation branch below.
        FragmentClient client = mFragmentClient.get(position);
        Bundle savedState = null;
        BaseFragment oldFragment = null;
        if (client != null) {
            oldFragment = client.getFragment();
            savedState = client.getSaveState();
        }

        BaseFragment newFragment = null;
        if (oldFragment == null) {
            newFragment = getItem(position);
            // The new client holds only the fragment, not the Bundle read above; that state is
            // used in this call and then replaced.
            FragmentClient fragmentClient = new FragmentClient(newFragment);
            mFragmentClient.put(position, fragmentClient);

            // The creation callbacks run in this order: attach, create, create view, view created,
            // activity created; each gets the saved Bundle where it takes one.
            newFragment.onAttach(newFragment.getActivity());

            newFragment.onCreate(savedState);

            View fragmentView = newFragment.onCreateView(LayoutInflater.from(newFragment.getActivity()), container, null);

            // The page background is cleared, and the view is detached from any earlier parent
            // before it is added to the container.
            fragmentView.setBackgroundDrawable(null);
            if (fragmentView.getParent() != null) {
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
            }

            // The view is written into the fragment's mView field, and the getView() calls below
            // read it back, so this must run before them.
            Util.setField(newFragment,"mView",fragmentView);
            newFragment.onViewCreated(fragmentView, savedState);

            newFragment.onActivityCreated(savedState);
        } else {
            newFragment = oldFragment;
        }
        // A reused view may still sit in a container; removing it first avoids the exception
        // addView throws for a child that already has a parent.
        if (newFragment.getView().getParent() != null) {
            ((ViewGroup) newFragment.getView().getParent()).removeView(newFragment.getView());
        }
        container.addView(newFragment.getView());
        newFragment.onViewStateRestored(savedState);
        return newFragment.getView();
    }


    public abstract BaseFragment getItem(int position);

    /**
     * Live fragments write fresh state into new Bundles; destroyed ones pass on their stored
     * Bundle, which may be null.
     */
    public void onSaveInstanceState(Bundle out) {
        SparseArray<Bundle> infoList = new SparseArray<>();
        for (int i = 0; i < mFragmentClient.size(); i++) {
            FragmentClient client = mFragmentClient.valueAt(i);
            Bundle saveState = null;
            if (client != null && client.getFragment() != null) {
                saveState = new Bundle();
                client.getFragment().onSaveInstanceState(saveState);
            } else if (client != null) {
                saveState = client.getSaveState();
            }
            infoList.put(mFragmentClient.keyAt(i), saveState);
        }
        // Stored under the infoList key, the same key onViewStateRestored reads.
        out.putSparseParcelableArray("infoList", infoList);
    }


    public void onViewStateRestored(Bundle savedInstanceState) {
        // A null Bundle or a missing infoList entry leaves the current clients as they are.
        if (savedInstanceState == null) {
            return;
        }
        SparseArray<Bundle> infoList = savedInstanceState.getSparseParcelableArray("infoList");
        if (infoList == null) {
            return;
        }
        for (int i = 0; i < infoList.size(); i++) {
            // Each restored position gets a client with state only, replacing any client already
            // stored at that position.
            FragmentClient client = new FragmentClient();
            client.setSaveState(infoList.valueAt(i));
            mFragmentClient.put(infoList.keyAt(i), client);
        }
    }
}
