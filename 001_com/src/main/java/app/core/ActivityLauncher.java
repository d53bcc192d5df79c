/*
 * Starts a screen described by the public fields type, target, extras and pluginName: either an
 * Activity class launched directly, or a BaseFragment class. The fragment is shown in the current
 * ActivityBase's cover fragment stack when possible, and inside ActivityContainer otherwise.
 * Callers fill the fields and then call start, startForResult or launch. Each launch first tries
 * the not-fullscreen route, where BUNDLE_KEY_NOT_FULLSCREEN in extras sends everything through
 * ActivityNotFullScreen. Every path that starts an Activity sets BUNDLE_KEY_SKIP_START_ACTIVITY in
 * extras before copying them into the Intent, then applies a transition animation.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.plugin.PluginPlatform;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.activity.ActivityNotFullScreen;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.read.edu.R;

public class ActivityLauncher {

    /**
     * Values for type; any other value makes start and launch return false, and createIntent and
     * createFragment return null.
     */
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_FRAGMENT = 2;

    public int type;
    public String pluginName;
    public Bundle extras;
    public Class target;

    /**
     * Returns true only when extras sets BUNDLE_KEY_NOT_FULLSCREEN and an activity is present. A
     * requestCode of -1 means a plain startActivity; any other value means startActivityForResult.
     * It writes into the caller's extras Bundle.
     */
    private boolean startNotFullScreen(Activity activity, int requestCode) {
        if (extras != null && extras.getBoolean("BUNDLE_KEY_NOT_FULLSCREEN", false)) {
            if (activity == null) {
                return false;
            }
            // Put before intent.putExtras so the flag is part of the Bundle copied onto the
            // Intent.
            extras.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
            Intent intent = new Intent(activity, ActivityNotFullScreen.class);
            intent.putExtras(extras);
            if (-1 == requestCode) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
            Util.feeEnterAnim(activity);
            return true;
        }
        return false;
    }

    /**
     * Launches without a result and returns false for a null activity. The fragment path stacks
     * the fragment in place only when the activity is an ActivityBase that APP reports as the
     * current activity; otherwise it opens ActivityContainer with the extras.
     */
    public boolean start(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (startNotFullScreen(activity, -1)) {
            return true;
        }
        if (type == ActivityLauncher.TYPE_ACTIVITY) {
            extras.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
            activity.startActivity(createIntent(activity));
            // ClubPlayerActivity slides in from the bottom; every other target uses the
            // TransitionMode extra, which defaults to 1.
            if (target == ClubPlayerActivity.class) {
                Util.overridePendingTransition(activity, R.anim.push_bottom_in, 0);
            } else {
                Util.overridePendingTransition(activity, extras.getInt("TransitionMode", 1), true);
            }
            return true;
        } else if (type == ActivityLauncher.TYPE_FRAGMENT) {
            if (activity instanceof ActivityBase && activity == APP.getCurrActivity()) {
                ((ActivityBase) activity).getCoverFragmentManager().startDyncFragmentForResult(createFragment(), 0);
            } else {
                extras.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
                Intent intent = new Intent(activity, ActivityContainer.class);
                intent.putExtras(extras);
                activity.startActivity(intent);
                Util.overridePendingTransition(activity, extras.getInt("TransitionMode", 1), true);
            }

            return true;
        }
        return false;
    }

    public boolean startForResult(Activity activity, int requestCode) {
        return launch(true, activity, requestCode);
    }

    /**
     * A null activity falls back to APP.getCurrActivity(); false is returned only if that is null
     * too or type is unknown. fragmentNeedRequestCode is handed to startDyncFragmentForResult when
     * the fragment is stacked in place, and startForResult always passes true.
     */
    public boolean launch(boolean fragmentNeedRequestCode, Activity activity, int requestCode) {
        if (activity == null) {
            activity = APP.getCurrActivity();
            if (activity == null) {
                return false;
            }
        }
        if (startNotFullScreen(activity, requestCode)) {
            return true;
        }

        if (type == ActivityLauncher.TYPE_ACTIVITY) {
            extras.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
            activity.startActivityForResult(createIntent(activity), requestCode);
            if (target == ClubPlayerActivity.class) {
                Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.anim_none);
            } else {
                Util.overridePendingTransition(activity, extras.getInt("TransitionMode", 1), true);
            }
            return true;
        } else if (type == ActivityLauncher.TYPE_FRAGMENT) {
            // The newActivity extra forces the ActivityContainer route even when the fragment
            // could be stacked in place.
            boolean isNewActivity = extras != null && extras.getBoolean("newActivity", false);
            if (!isNewActivity && activity instanceof ActivityBase && activity == APP.getCurrActivity()) {
                // 放入SurfaceView时，需要新建Activity
                boolean isReadingPage = ((ActivityBase) activity).isReadingPage();
                boolean isCover = ((ActivityBase) activity).getCoverFragmentManager().hasSurfaceView();
                // On the reading page, or when the cover stack already holds a SurfaceView,
                // control falls through to ActivityContainer below.
                if (!isReadingPage && !isCover) {
                    ((ActivityBase) activity).getCoverFragmentManager().startDyncFragmentForResult(fragmentNeedRequestCode, createFragment(), requestCode);
                    return true;
                }
            }
            Intent intent = new Intent(activity, ActivityContainer.class);
            extras.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
            intent.putExtras(extras);
            activity.startActivityForResult(intent, requestCode);
            Util.overridePendingTransition(activity, extras.getInt("TransitionMode", 1), true);
            return true;
        }
        return false;
    }

    /**
     * Returns null unless type is TYPE_ACTIVITY. For the plugin name pluginweb_k12search, compared
     * case-insensitively, a PluginPlatform is stored under platForm in extras before they are
     * copied onto the Intent.
     */
    public Intent createIntent(Activity activity) {
        if (type != ActivityLauncher.TYPE_ACTIVITY) {
            return null;
        }
        if ("pluginweb_k12search".equalsIgnoreCase(pluginName)) {
            if (extras != null) {
                extras.putSerializable("platForm", new PluginPlatform("pluginweb_k12search"));
            }
        }
        Intent intent = new Intent(activity, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * Returns null unless type is TYPE_FRAGMENT; extras, including the same platForm entry as
     * createIntent, become the fragment's arguments.
     */
    public BaseFragment createFragment() {
        if (type != ActivityLauncher.TYPE_FRAGMENT) {
            return null;
        }
        if ("pluginweb_k12search".equalsIgnoreCase(pluginName)) {
            if (extras != null) {
                extras.putSerializable("platForm", new PluginPlatform("pluginweb_k12search"));
            }
        }
        try {
            // target must be a BaseFragment with a public no-arg constructor. On failure a
            // custom crash is reported and null is returned.
            BaseFragment f = (BaseFragment) target.newInstance();
            f.setArguments(extras);
            return f;
        } catch (Throwable e) {
            CrashHandler.throwCustomCrash(e);
        }
        return null;
    }
}
