package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The stack of fragments inside one activity. The fragments are run by hand, not by a
 * FragmentManager: the bottom one is the page of the activity (or of a container), each one
 * started later covers the whole window. Only the top fragment is resumed.
 */
public class CoverFragmentManager {

    /** Implemented by the activities that host such a stack. */
    public interface CoverFragmentManagerDelegate {
        CoverFragmentManager getCoverFragmentManager();
    }

    private static final int MAX_LAYER_COUNT = 10;
    private static final int GESTURE_EDGE_DP = 20;

    private final Activity activity;
    private final ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();
    private final HashSet<BaseFragment> covers = new HashSet<BaseFragment>();
    private final HashMap<BaseFragment, BaseFragment> resultTargets = new HashMap<BaseFragment, BaseFragment>();
    private final SparseArray<BaseFragment> activityResultTargets = new SparseArray<BaseFragment>();
    private boolean started;
    private boolean resumed;
    private boolean gestureEnabled = true;
    private boolean swipeTracking;
    private float swipeDownX;
    private int gestureEdge;
    private View nightView;

    public CoverFragmentManager(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    /** The activity is created: the edge width of the swipe-back gesture is taken from its metrics. */
    public void onPostCreate() {
        gestureEdge = Util.dipToPixel2(activity, GESTURE_EDGE_DP);
    }

    /** The night shadow over the window; it stays above every fragment started later. */
    public void setNightView(View view) {
        nightView = view;
    }

    /** Shows the fragment over everything in the window. */
    public void startFragment(BaseFragment fragment) {
        if (fragment == null || fragments.contains(fragment)) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        covers.add(fragment);
        push(fragment, content);
    }

    public void startFragment(BaseFragment fragment, Bundle arguments) {
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        startFragment(fragment);
    }

    /** Makes the fragment the page of the activity. */
    public void startFragment(BaseFragment fragment, Activity host) {
        push(fragment, null);
    }

    /** Shows the fragment as the page inside the container. */
    public void startFragment(BaseFragment fragment, ViewGroup container) {
        push(fragment, container);
    }

    /** Covers the window with the fragment; its result goes to the fragment now on top. */
    public void startFragmentForResult(BaseFragment fragment, int requestCode) {
        BaseFragment target = getTopFragment();
        fragment.setRequestCode(requestCode);
        if (target != null) {
            resultTargets.put(fragment, target);
        }
        startFragment(fragment);
    }

    public void startDyncFragmentForResult(BaseFragment fragment, int requestCode) {
        startFragmentForResult(fragment, requestCode);
    }

    public void startDyncFragmentForResult(boolean needRequestCode, BaseFragment fragment, int requestCode) {
        if (needRequestCode) {
            startFragmentForResult(fragment, requestCode);
        } else {
            startFragment(fragment);
        }
    }

    private void push(BaseFragment fragment, ViewGroup parent) {
        push(fragment, parent, true);
    }

    /** Runs the fragment up to its view and adds it on top; it takes over resumed from the old top. */
    private void push(final BaseFragment fragment, ViewGroup parent, boolean takeOverTop) {
        if (fragment == null || fragments.contains(fragment)) {
            return;
        }
        BaseFragment below = getTopFragment();
        fragment.setCoverFragmentManager(this);
        fragment.setIsFinishing(false);
        fragment.onAttach(activity);
        fragment.onCreate(null);
        View view = fragment.onCreateView(LayoutInflater.from(activity), parent, null);
        if (view == null) {
            view = new View(activity);
        }
        // A fragment may draw into the container itself (MainTabFragment returns it); it then stays where it is.
        boolean isContainer = view == parent;
        if (!isContainer && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        Util.setField(fragment, "mView", view);
        fragment.onViewCreated(view, null);
        fragment.onActivityCreated(null);
        if (parent == null) {
            activity.setContentView(view);
        } else if (!isContainer) {
            parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        fragments.add(fragment);
        if (started) {
            fragment.onStart();
        }
        if (resumed && takeOverTop) {
            if (below != null) {
                below.onPause();
            }
            fragment.onResume();
        }
        if (nightView != null) {
            nightView.bringToFront();
        }
        runAnimation(fragment, true, null);
    }

    private void runAnimation(final BaseFragment fragment, boolean enter, final Runnable end) {
        int anim = fragment.onCreateAnimation(enter);
        View view = fragment.getView();
        if (anim == 0 || view == null) {
            if (end != null) {
                end.run();
            }
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(activity, anim);
        fragment.setIsAnimating(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                fragment.setIsAnimating(false);
                if (end != null) {
                    end.run();
                }
            }
        });
        view.startAnimation(animation);
    }

    public void finishFragmentWithAnimation(final BaseFragment fragment) {
        if (fragment == null || !fragments.contains(fragment) || fragment.isAnimating()) {
            return;
        }
        runAnimation(fragment, false, new Runnable() {
            @Override
            public void run() {
                finishFragment(fragment);
            }
        });
    }

    /** Tears the fragment down, hands its result back and resumes the one below. */
    public void finishFragment(BaseFragment fragment) {
        finishFragment(fragment, true);
    }

    /** Tears the fragment down; the one below is resumed only when resumeBelow is set. */
    public void finishFragment(BaseFragment fragment, boolean resumeBelow) {
        int index = fragments.indexOf(fragment);
        if (index < 0) {
            return;
        }
        boolean wasTop = index == fragments.size() - 1;
        boolean wasPage = !covers.contains(fragment);
        fragment.setIsFinishing(true);
        if (resumed && wasTop) {
            fragment.onPause();
        }
        if (started) {
            fragment.onStop();
        }
        fragment.onDestroyView();
        View view = fragment.getView();
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        fragment.onDestroy();
        fragment.onDetach();
        fragments.remove(index);
        covers.remove(fragment);
        BaseFragment target = resultTargets.remove(fragment);
        if (target != null && fragments.contains(target)) {
            target.onFragmentResult(fragment.getRequestCode(), fragment.getResultCode(), fragment.getResultData());
        }
        BaseFragment top = getTopFragment();
        if (resumeBelow && resumed && wasTop && top != null) {
            top.onResume();
        }
        // the page of the activity is gone: the activity closes, as a swipe on the page does;
        // a page finished to make room for another (resumeBelow false) leaves it open
        if (resumeBelow && wasPage && fragments.isEmpty()) {
            if (fragment.getResultCode() != Activity.RESULT_CANCELED) {
                activity.setResult(fragment.getResultCode(), fragment.getResultData());
            }
            activity.finish();
        }
    }

    /** Puts newFragment in the place of oldFragment: same container, same layer, same result target. */
    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {
        if (newFragment == null) {
            return;
        }
        int index = fragments.indexOf(oldFragment);
        if (index < 0) {
            // a page inside another fragment (a tab's page) is swapped in place by that fragment
            if (oldFragment != null && oldFragment.getParentFragment() instanceof BaseFragment) {
                ((BaseFragment) oldFragment.getParentFragment()).replaceFragment(oldFragment, newFragment);
            } else {
                startFragment(newFragment);
            }
            return;
        }
        boolean cover = covers.contains(oldFragment);
        View oldView = oldFragment.getView();
        ViewGroup parent = oldView == null ? null : (ViewGroup) oldView.getParent();
        if (parent == null && cover) {
            parent = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }
        BaseFragment target = resultTargets.remove(oldFragment);
        newFragment.setRequestCode(oldFragment.getRequestCode());
        finishFragment(oldFragment, false);
        if (cover) {
            covers.add(newFragment);
        }
        boolean top = index == fragments.size();
        push(newFragment, parent, false);
        if (target != null) {
            resultTargets.put(newFragment, target);
        }
        fragments.remove(newFragment);
        fragments.add(Math.min(index, fragments.size()), newFragment);
        if (top && resumed) {
            newFragment.onResume();
        }
    }

    /** Finishes every fragment above the bottom one. */
    public void clearTop() {
        while (fragments.size() > 1) {
            finishFragment(fragments.get(fragments.size() - 1));
        }
    }

    public BaseFragment getTopFragment() {
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /** Counted from the bottom, 0 being the page of the activity. */
    public BaseFragment getFragmentByIndex(int index) {
        return index >= 0 && index < fragments.size() ? fragments.get(index) : null;
    }

    /** Counted from the top, 0 being the top fragment. */
    public BaseFragment getFragmentByLastIndex(int index) {
        return getFragmentByIndex(fragments.size() - 1 - index);
    }

    public int getFragmentCount() {
        return fragments.size();
    }

    public int indexOfFragment(BaseFragment fragment) {
        return fragments.indexOf(fragment);
    }

    /** A fragment of the stack shows a SurfaceView (e.g. a reading page). */
    public boolean hasSurfaceView() {
        for (BaseFragment fragment : fragments) {
            if (fragment.hasSurfaceView()) {
                return true;
            }
        }
        return false;
    }

    /** A fragment covers the page of the activity. */
    public boolean isCoverViewShow() {
        return !covers.isEmpty();
    }

    public boolean isEnableAddLayer() {
        return fragments.size() < MAX_LAYER_COUNT && !activity.isFinishing();
    }

    /** Swipe-back from the left edge: closes the covering fragment, or else the activity. */
    public void setGuestEnable(boolean enable) {
        gestureEnabled = enable;
    }

    public void setGuestureEnable(boolean enable) {
        setGuestEnable(enable);
    }

    /** Dark (true) or light status bar icons for the fragment on top. */
    public void setStatusBarMode(boolean darkIcons) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(darkIcons ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** Back goes to the top fragment first; a covering fragment that does not take it is closed. */
    public boolean onBackPress() {
        BaseFragment top = getTopFragment();
        if (top == null) {
            return false;
        }
        if (top.isAnimating() || top.onBackPress()) {
            return true;
        }
        if (covers.contains(top)) {
            finishFragmentWithAnimation(top);
            return true;
        }
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        BaseFragment top = getTopFragment();
        return top != null && top.dispatchKeyEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment top = getTopFragment();
        return top != null && top.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BaseFragment top = getTopFragment();
        return top != null && top.onKeyUp(keyCode, event);
    }

    /** Touches go to the top fragment; a swipe from the left edge closes a covering fragment. */
    public boolean dispatchTouchEvent(MotionEvent event) {
        BaseFragment top = getTopFragment();
        if (top == null) {
            return false;
        }
        if (top.isAnimating()) {
            return true;
        }
        if (gestureEnabled && top.enableGesture() && top.enableScrollRight()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    swipeTracking = event.getX() < gestureEdge;
                    swipeDownX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    if (swipeTracking && event.getX() - swipeDownX > activity.getWindow().getDecorView().getWidth() / 3) {
                        swipeTracking = false;
                        if (covers.contains(top)) {
                            finishFragmentWithAnimation(top);
                        } else {
                            activity.finish();
                        }
                        return true;
                    }
                    swipeTracking = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    swipeTracking = false;
                    break;
                default:
                    break;
            }
        }
        return top.dispatchTouchEvent(event);
    }

    public void startActivityForResult(BaseFragment fragment, Intent intent, int requestCode) {
        activityResultTargets.put(requestCode, fragment);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The result goes to the fragment that asked for it, else to the top fragment. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseFragment target = activityResultTargets.get(requestCode);
        activityResultTargets.remove(requestCode);
        if (target == null || !fragments.contains(target)) {
            target = getTopFragment();
        }
        if (target != null) {
            try {
                target.onActivityResult(requestCode, resultCode, data);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        for (BaseFragment fragment : new ArrayList<BaseFragment>(fragments)) {
            fragment.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    public void onStart() {
        started = true;
        for (BaseFragment fragment : new ArrayList<BaseFragment>(fragments)) {
            fragment.onStart();
        }
    }

    public void onResume() {
        resumed = true;
        BaseFragment top = getTopFragment();
        if (top != null) {
            top.onResume();
        }
    }

    public void onPause() {
        resumed = false;
        BaseFragment top = getTopFragment();
        if (top != null) {
            top.onPause();
        }
    }

    public void onStop() {
        started = false;
        for (BaseFragment fragment : new ArrayList<BaseFragment>(fragments)) {
            fragment.onStop();
        }
    }

    /** The activity is going away: every fragment is torn down, the top one first. */
    public void onDestroy() {
        resumed = false;
        started = false;
        while (!fragments.isEmpty()) {
            finishFragment(fragments.get(fragments.size() - 1));
        }
        resultTargets.clear();
        activityResultTargets.clear();
    }
}
