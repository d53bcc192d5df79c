/*
 * Keeps a screen-tinting overlay alive in a started service, built from the read config's
 * eye-protection color, intensity and dim values. startWithUpdate adds a boolean "update" extra,
 * which onStart routes to showFilter or hideFilter. A plain start instead creates the overlay or
 * pushes the current settings into it. keyguardManager is set in onCreate, and show and hide both
 * check it so the overlay stays off the lock screen.
 */
package com.torbedor.iReader.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

import app.core.OverlayView;

public class ScreenFilterService extends Service {

    private boolean created = false;
    private KeyguardManager keyguardManager;
    private OverlayView overlayView;

    /**
     * Stopping the service leads to onDestroy, which removes a shown overlay; any failure from
     * stopService is only logged.
     */
    public static void stop(Context context) {
        try {
            Intent i = new Intent(context, ScreenFilterService.class);
            context.stopService(i);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    private void hideFilter() {
        if (overlayView != null && overlayView.isShowing()) {
            // Hiding happens only when the app is in the background or the lock screen is up; for
            // example, an update=false request while the app is in front and unlocked leaves the
            // overlay showing.
            if (!isForeground() || keyguardManager.inKeyguardRestrictedInputMode()) {
                overlayView.hide();
            }
        }
    }

    private void showFilter() {
        // Returns before creating or revealing anything while the keyguard restricts input, so the
        // filter is not drawn over the lock screen.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return;
        }

        if (overlayView == null) {
            // The first show builds and displays the overlay from the current config values; a
            // later call only reveals the existing view, and only while mProtectEyes is still on.
            overlayView = new OverlayView(getApplicationContext(),
                    ConfigMgr.getInstance().getReadConfig().mProtectEyesColor,
                    ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity,
                    ConfigMgr.getInstance().getReadConfig().mProtectEyesDim
            );
            overlayView.show();
        } else if (overlayView != null && !overlayView.isShowing()
                && ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            overlayView.reveal();
        }
    }

    public static void startWithUpdate(Context context, boolean update) {
        // This helper starts nothing when eye protection is off in the read config.
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            // without overlay permission the filter can't be shown, so only hide it
            if (update && !PermissionUtils.canDrawOverlays()) {
                update = false;
            }
            Intent i = new Intent(context, ScreenFilterService.class);
            i.putExtra("update", update);
            try {
                context.startService(i);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public static void start(Context context) {
        try {
            // No "update" extra is added, so onStart takes the create-or-refresh path instead of
            // show/hide.
            Intent i = new Intent(context, ScreenFilterService.class);
            context.startService(i);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public void onCreate() {
        // Without a current activity the service stops itself before keyguardManager is assigned.
        if (APP.getCurrActivity() == null) {
            stopSelf();
            return;
        }

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        created = true;
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (overlayView != null && overlayView.isShown()) {
            overlayView.remove();
            overlayView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        try {
            // The presence of the extra, not its value, selects the show/hide path, and the method
            // then returns without touching the overlay settings.
            if (intent != null && intent.hasExtra("update")) {
                if (intent.getBooleanExtra("update", false)) {
                    showFilter();
                } else {
                    hideFilter();
                }
                return;
            }

            if (overlayView == null) {
                overlayView = new OverlayView(
                        getApplicationContext(),
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesColor,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesDim
                );
                overlayView.show();
            } else {
                // An existing overlay gets the latest color, intensity and dim, so starting the
                // service again applies config changes.
                overlayView.updateSettings(
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesColor,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesDim
                );
            }
        } catch (Exception e) {
            LOG.e(e);
        } catch (Error e) {
            LOG.e(e);
        }
    }

    public boolean isForeground() {
        return APP.sIsFontground;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

}
