/*
 * Checks and requests Android runtime permissions and shows the dialogs that explain them or lead
 * to the system settings. A request stores its callback in pendingCallbacks under a fresh code
 * from requestCodeCounter and then launches PermissionActivity with that code;
 * onRequestPermissionsResult, given the same code, removes and runs the callback. The explanation
 * dialogs share one static AlertDialogController, which each dialog's dismiss listener resets to
 * null. Storage uses the all-files manager state on API 30 and up, and WRITE_EXTERNAL_STORAGE
 * below that. Below API 23 every check reports granted, and requests complete at once with true.
 */
package com.torbedor.iReader.Permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookshelfDialogs;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.PermissionActivity;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

/**
 * All state here is static: the pending-callback map, the request-code counter and the dialog
 * controller are shared by every caller in the process.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionUtils {

    public static final String CUSTOM_PERMISSION_DAY_TIME = "custom_permission_day_time";
    public static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    public static final String READ_SMS = "android.permission.READ_SMS";
    public static final String SEND_SMS = "android.permission.SEND_SMS";
    public static final String CAMERA = "android.permission.CAMERA";
    // Android 11+ :允许管理外部存储的所有文件
    public static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";
    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    //运行时通知权限
    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    
    /**
     * Created lazily by showPermissionDialog or showDialog and set back to null by each dialog's
     * dismiss listener, so the next call builds a new one.
     */
    private static AlertDialogController dialogController;
    // 写权限，已包含读权限
    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    /**
     * Checked again by defaultCallback after a denial, whatever permissions were asked for in the
     * first place.
     */
    public static final String[] PHONE_STATE_PERMISSIONS = {READ_PHONE_STATE};
    
    /**
     * Returned in place of null, so callers can read the length without a null check.
     */
    private static final String[] EMPTY_PERMISSIONS = new String[]{};
    /**
     * Maps each request code to the callback waiting for it; an entry is added before
     * PermissionActivity is launched and removed when its result is handled.
     */
    private static final SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();
    /**
     * Post-incremented on use, so codes run 0, 1, 2 and so on; requestPermissionsWithCallback and
     * requestAllFilesStoragePermission both draw from it.
     */
    private static int requestCodeCounter = 0;
    /**
     * Used when a caller passes no callback. On denial it works out which phone-state permissions
     * are still missing and hands them to requestWithoutCallback, which shows the explanation
     * dialog whose confirm button opens this app's details settings.
     */
    private static PermissionCallback defaultCallback = new PermissionCallback() {
        @Override
        public void onRequested(boolean granted) {
            if(!granted) {
                String[] permissions = filterUngrantedPermissions(PHONE_STATE_PERMISSIONS);
                requestWithoutCallback(permissions);
            }
        }
    };
    private static final String TAG = "PermissionUtils";

    protected PermissionUtils() {
    }

    /**
     * 打开悬浮窗设置界面
     */
    public static void openOverlaySettings() {
        // Any exception while building or starting the intent is logged and dropped, so the caller
        // carries on.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // The package URI limits the settings screen to this app.
            intent.setData(Uri.parse("package:" + APP.getPackageName()));
            APP.startActivity(intent);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 打开系统设置写入权限页面
     */
    public static void openWriteSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + APP.getPackageName()));
            APP.startActivity(intent);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * @param requestCode     关联请求和回调的签名
     * @param grantResults    权限请求结果
     */
    public synchronized static void onRequestPermissionsResult(
            int requestCode, int[] grantResults) {
        // Worked out before the lookup; an empty results array counts as denied, so an interrupted
        // request reports false.
        boolean allGranted = allGranted(grantResults);
        // 获取缓存中的callback
        PermissionCallback callback = pendingCallbacks.get(requestCode);
        // Removing the entry keeps the map from growing; an unknown or already handled code gives
        // null, which invokeCallback ignores.
        pendingCallbacks.remove(requestCode);
        invokeCallback(callback, allGranted);
        
    }

    public static void saveDisagreeTime() {
        // Stores the current wall-clock milliseconds under the key that isDisagreeRecently reads.
        SPHelper.getInstance().setLong("disagree_permission_time", System.currentTimeMillis());
    }

    /**
     * 请求尚未授予的权限，结果通过 callback 回调；callback 为空时使用默认回调
     */
    public static synchronized void requestPermissionsWithCallback(String[] permissions, int tipDialog,
                                                                   PermissionCallback callback) {
        if (callback == null) {
            callback = defaultCallback;
        }
        // Below API 23, or when every name is null or empty, nothing is requested and the final
        // line reports granted.
        if (isAboveMarshmallow() && !isEmptyPermissions(permissions)) {
            // If every permission is already held, the callback runs right away with true and no
            // activity is launched.
            String[] ungranted = filterUngrantedPermissions(permissions);
            if (isEmptyPermissions(ungranted)) {
                invokeCallback(callback, true);
                return;
            }
            // The callback must be registered before the launch so the result handler can find it;
            // only the missing permissions are passed on, together with tipDialog.
            int currentCode = requestCodeCounter++;
            pendingCallbacks.put(currentCode, callback);
            PermissionActivity.launch(currentCode, tipDialog, ungranted);
            return;
        }
        invokeCallback(callback, true);
    }

    /**
     * Returns without showing anything when the array is empty, when there is no current activity,
     * or when the shared dialog is already on screen, so a second call made while one is visible
     * is dropped. Confirm (which == 11) runs listener, or opens this app's details settings when
     * listener is null; any other button runs cancel. A type of 1 selects the other intro text.
     */
    @VersionCode(14020153)
    public static void showPermissionDialog(String[] permissions,
                                            final Runnable listener,
                                            final Runnable cancel, int type) {
        if (permissions == null || permissions.length == 0 || APP.getCurrActivity() == null)
            return;
        if (dialogController == null)
            dialogController = new AlertDialogController();
        if (dialogController.isShowing())
            return;
        // Stays true until the dismiss listener clears it.
        GlobalFieldRely.isShowingGlobalDialog = true;
        dialogController.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object msg) {
                // 11: 确认按钮
                Boolean isOk = which == 11;
                if (isOk) {
                    if (listener != null) {
                        listener.run();
                    } else {
                        // 如果不设置callback,需要访问详情页
                        openAppDetailsSettings(APP.getCurrActivity(), APP.getPackageName());
                    }
                } else {
                    if (cancel != null)
                        cancel.run();
                }

            }
        });
        dialogController.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, Object msg) {
                // Dropping the controller makes the next dialog call create a new one.
                setDialogController(null);
                GlobalFieldRely.isShowingGlobalDialog = false;
            }
        });

        String title = APP.getString(R.string.zz_dialog_permission_title);
        LinearLayout body = new LinearLayout(APP.getAppContext());
        body.setOrientation(LinearLayout.VERTICAL);
        Util.applyAlertDialogCenterMargin(body);
        // bodyParams serves as a template: each addView receives a copy, so changing topMargin
        // afterwards only affects views added later.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(APP.getAppContext());
        if (type == 1) {
            textView.setText(APP.getString(R.string.zz_tip_msg_permission_text1));
        } else {
            textView.setText(APP.getString(R.string.zz_tip_msg_permission_text));
        }
        textView.setTextColor(0xA6222222);
        textView.setTextSize(16);
        body.addView(textView, new LinearLayout.LayoutParams(bodyParams));

        // Only READ_PHONE_STATE gets its own titled section; other permissions add nothing beyond
        // the intro text, and a repeated READ_PHONE_STATE entry adds the section again.
        for (String per : permissions) {
            if (READ_PHONE_STATE.equals(per)) {
                TextView phoneTitle = new TextView(APP.getAppContext());
                phoneTitle.setText(APP.getString(R.string.zz_tip_msg_permission_phone));
                phoneTitle.setTextColor(0xFF101010);
                phoneTitle.setTextSize(16);
                // The title sits flush (margin 0), and the explanation under it is offset by dp_3.
                bodyParams.topMargin = 0;
                body.addView(phoneTitle, new LinearLayout.LayoutParams(bodyParams));

                TextView content = new TextView(APP.getAppContext());
                content.setText(APP.getString(R.string.zz_tip_msg_permission_phone1));
                content.setTextColor(0xA6222222);
                content.setTextSize(14);
                content.setLineSpacing(0, 1.3f);
                bodyParams.topMargin = APP.getResources().getDimensionPixelOffset(R.dimen.dp_3);
                body.addView(content, new LinearLayout.LayoutParams(bodyParams));
            }
        }

        String leftBtn = APP.getString(R.string.cancel);
        // The right button's label depends on whether a listener was given, matching the
        // null-listener path that opens settings.
        String rightBtn = APP.getString(listener != null ? R.string.dialog_i_know : R.string.dialog_forward_start);
        dialogController.showDialog(APP.getCurrActivity(), body, title, leftBtn, rightBtn, false, false);

    }

    /**
     * Unlike showPermissionDialog, this does not check isShowing and leaves the global-dialog flag
     * alone, so it reconfigures and reshows the shared controller even when it is visible. Callers
     * here pass a button-array resource as dialogType.
     */
    public static void showDialog(String title, String msg, int dialogType, IDefaultFooterListener listener) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        if (dialogController == null) {
            dialogController = new AlertDialogController();
        }
        dialogController.setListenerResult(listener);
        dialogController.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, Object msg) {
                setDialogController(null);
            }
        });
        dialogController.showDialog(APP.getCurrActivity(), msg, title, dialogType);
    }

    /**
     * Null-safe, so a missing callback is skipped.
     */
    private static void invokeCallback(PermissionCallback callback, boolean granted) {
        if (callback != null)
            callback.onRequested(granted);
    }

    /**
     * Only shows the explanation dialog and requests nothing; type -1 selects the default intro
     * text.
     */
    public static void requestWithCallbacks(String[] permissions, Runnable callback, Runnable cancel) {
        showPermissionDialog(permissions, callback, cancel, -1);
    }

    /**
     * 是否有悬浮窗权限
     * M 以下版本，默认具有该权限
     */
    public static boolean canDrawOverlays() {
        if (!isAboveMarshmallow()) {
            return true;
        }

        // With no current activity this reports false, even on API 23 and up where the permission
        // may be held.
        return APP.getCurrActivity() != null && Settings.canDrawOverlays(APP.getCurrActivity());
    }

    /**
     *
     * 是否有写入系统 权限
     */
    public static boolean canWriteSettings(Context ctx) {
        if (!isAboveMarshmallow()) {
            return true;
        }
        // A null context counts as not allowed.
        return ctx != null && Settings.System.canWrite(ctx);
    }

    /**
     * Returns true only when storage access is already held. Otherwise it shows a message dialog
     * and returns false; confirming (which == 11) starts requestStoragePermission, whose result
     * reaches callback later.
     */
    public static boolean checkStoragePermissionWithDialog(final Activity activity, PermissionCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        if (hasStoragePermission(activity)) {
            return true;
        }
        String title = APP.getString(R.string.zz_dialog_permission_title);
        String content = APP.getString(R.string.permission_sd_card_content);
        BookshelfDialogs.showMessageDialog(activity, title, content, APP.getString(R.string.cancel), "确认", new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object msg) {
                if (which == 11) {
                    requestStoragePermission(activity, callback);
                }

            }
        });
        return false;
    }

    public static boolean requestCamera(Runnable callback) {
        return requestCameraWithTip("", callback);
    }

    /**
     * The from argument is passed along, but requestPermissionWithSettings does not read it.
     */
    public static boolean requestCameraWithTip(String from, Runnable callback) {
        return requestPermissionWithTip(from, CAMERA, APP.getString(R.string.zz_tip_msg_permission_request_camera),
                callback);
    }

    @Deprecated
    public static boolean isDialogShowing() {
        return dialogController != null && dialogController.isShowing();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK on the API 9+ path lets a non-activity context start the screen. The
     * older branch opens the legacy settings component, whose extra key is "pkg" on API 8 and the
     * long name before that.
     */
    public static void openAppDetailsSettings(Context context, String pkgName) {
        Intent intent = new Intent();
        String pkgTag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", pkgName, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            pkgTag = Build.VERSION.SDK_INT == 8 ? "pkg" : "com.android.settings.ApplicationPkgName";
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(pkgTag, pkgName);
        }
        context.startActivity(intent);
    }

    /**
     * Does nothing below API 30. The result arrives as an activity result with requestCode, not as
     * a permission result.
     */
    public static void requestAllFilesAccess(Activity activity,int requestCode) {
        if (activity == null || Build.VERSION.SDK_INT < 30) {
            return;
        }
        // 优先尝试直接跳转
        try {
            Uri uri = Uri.parse("package:com.torbedor.read.edu");
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // setData replaces the URI given to the constructor with the same value.
            intent.setData(Uri.parse(String.format("package:%s", "com.torbedor.read.edu")));
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable e) {
            LOG.e(e);
            // fallback: 跳转到应用详情页
            openAppDetailsSettings(activity, activity.getPackageName());
        }
    }

    /**
     * Null or an empty array yields false.
     */
    public static boolean allGranted(int[] grantResults) {
        if(grantResults == null || grantResults.length == 0)
            return false;
        // Example: {GRANTED, DENIED} returns false at the second entry, while {GRANTED} returns
        // true.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static boolean isPermissionGranted(String permission) {
        if (!isAboveMarshmallow()) {
            return true;
        }
        // A null or empty name counts as granted.
        return TextUtils.isEmpty(permission)
                || APP.getAppContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps the input order and drops names that are held, null or empty. Example: {CAMERA, ""}
     * with camera denied yields {CAMERA}.
     */
    public static String[] filterUngrantedPermissions(String[] permissions) {
        if (!isAboveMarshmallow() || isEmptyPermissions(permissions)) {
            return EMPTY_PERMISSIONS;
        }
        ArrayList<String> targets = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isPermissionGranted(permission)) {
                targets.add(permission);
            }
        }
        return targets.toArray(new String[targets.size()]);
    }

    /**
     * With null listener and cancel, confirming the dialog opens this app's details settings, and
     * cancelling does nothing.
     */
    public static void requestWithoutCallback(String[] permissions) {
        requestWithCallbacks(permissions, null, null);
    }

    @VersionCode(14020153)
    public static boolean requestPermission(String permission, String msg,
                                            Runnable callback) {
        return requestPermissionWithTip("", permission, msg, callback);
    }

    /**
     * On denial, the settings dialog's confirm button opens the app details screen, and its other
     * button runs an empty action.
     */
    public static boolean requestPermissionWithTip(final String from, final String permission, final String msg,
                                                   final Runnable onGranted) {
        return requestPermissionWithSettings(from, permission, msg, onGranted, null, new Runnable() {
            @Override
            public void run() {
                openAppDetailsSettings(APP.getCurrActivity(), APP.getPackageName());
            }
        }, new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    /**
     * If the permission is held, onGranted runs synchronously and true is returned. Otherwise
     * false is returned at once and the outcome comes later: granted runs onGranted, and denied
     * shows a settings dialog with msg and then runs afterRequest straight after showing it.
     */
    public static boolean requestPermissionWithSettings(String from, final String permission, final String msg,
                                                        final Runnable onGranted, final Runnable afterRequest,
                                                        final Runnable onSettingCheck, final Runnable onSettingCancel) {
        if (!isPermissionGranted(permission)) {
            requestPermissionsWithCallback(new String[]{permission}, 0, new PermissionCallback() {
                @Override
                public void onRequested(boolean granted) {
                    if (granted) {
                        if (onGranted != null)
                            onGranted.run();
                    } else {
                        String msgSetting = APP.getString(R.string.permission_setting);
                        int idsSetting = R.array.alert_btn_setting_permission;
                        showDialog(msgSetting, msg, idsSetting, new IDefaultFooterListener() {

                            @Override
                            public void onEvent(int which, Object msg) {
                                // Button 1 returns early, so neither onSettingCheck nor
                                // onSettingCancel runs for it.
                                if (which == 1)
                                    return;

                                Boolean isOk = which == 11;
                                if (isOk) {
                                    if (onSettingCheck != null)
                                        onSettingCheck.run();
                                } else {
                                    if (onSettingCancel != null)
                                        onSettingCancel.run();
                                }
                            }
                        });
                        if(afterRequest != null)
                            afterRequest.run();
                    }
                }
            });
            return false;
        }
        if (onGranted != null)
            onGranted.run();
        return true;
    }

    /**
     * Returns true when overlays can already be drawn. Otherwise it shows a dialog and returns
     * false; confirming opens the overlay settings first and then runs onOpenSettings.
     */
    public static boolean checkOverlayPermission(Context context, final Runnable onOpenSettings, final Runnable onCancel) {
        if (context == null) {
            return false;
        }
        if (!canDrawOverlays()) {
            String title = APP.getString(R.string.ask_tital);
            String tip = APP.getString(R.string.zz_tip_msg_permission_request_overlay);
            int ids = R.array.alert_btn_setting_permission;
            showDialog(title, tip, ids, new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object msg) {
                    Boolean isOk = which == 11;
                    if (isOk) {
                        openOverlaySettings();
                        if (onOpenSettings != null) {
                            onOpenSettings.run();
                        }
                    } else {
                        if (onCancel != null)
                            onCancel.run();
                    }
                }
            });
            return false;
        }
        return true;
    }

    public static boolean hasStoragePermission(Activity activity) {
        if (activity == null) {
            return false;
        }
        // On API 30 and up only the all-files manager state counts, whatever the legacy write
        // grant is. Below API 23 the filter returns an empty array, so this is true.
        if(Build.VERSION.SDK_INT >= 30){
            return Environment.isExternalStorageManager();
        }else{
            String[] grantedDenied = filterUngrantedPermissions(new String[]{WRITE_EXTERNAL_STORAGE});
            return grantedDenied == null || grantedDenied.length <= 0;
        }
    }

    /**
     * True, with callback run synchronously, only when access is already held; otherwise false,
     * and any outcome reaches callback later through the pending request.
     */
    public static boolean requestStoragePermission(Activity activity, PermissionCallback callback) {
        if(Build.VERSION.SDK_INT >= 30){
            if(requestAllFilesStoragePermission(activity,callback)){
                if(callback != null){
                    callback.onRequested(true);
                }
                return true;
            }
            return false;
        }else{
            if(requestLegacyStoragePermission(activity, callback)){
                if(callback != null){
                    callback.onRequested(true);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Registers callback under a new code and launches PermissionActivity with tipDialog 0.
     * Because MANAGE_EXTERNAL_STORAGE is in the list, checkAndRequest would send this set to the
     * all-files settings screen instead of the runtime dialog.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static boolean requestAllFilesStoragePermission(final Activity activity, PermissionCallback callback) {
        if(!Environment.isExternalStorageManager()){
            String[] permission = new String[]{
                    WRITE_EXTERNAL_STORAGE,
                    READ_EXTERNAL_STORAGE,
                    MANAGE_EXTERNAL_STORAGE};
            int currentCode = requestCodeCounter++;
            pendingCallbacks.put(currentCode, callback);
            PermissionActivity.launch(currentCode, 0,  permission);
            return false;
        }
        return true;
    }

    public static boolean requestLegacyStoragePermission(final Activity activity, PermissionCallback callback) {
        String[] permission = new String[]{
                WRITE_EXTERNAL_STORAGE,
        };
        String[] grantedDenied = filterUngrantedPermissions(permission);
        if (grantedDenied != null && grantedDenied.length > 0) {
            // The wrapper forwards only a grant: a denial never reaches the caller's callback.
            requestPermissionsWithCallback(grantedDenied, 0, new PermissionCallback() {
                @Override
                public void onRequested(boolean granted) {
                    if (granted) {
                        if (callback != null) {
                            callback.onRequested(true);
                        }

                    }
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Receives true only when every requested permission was granted, or when nothing needed
     * requesting.
     */
    public interface PermissionCallback {
        void onRequested(boolean permissionGranted);
    }

    @Deprecated
    public static boolean isAlwaysGranted() {
        return true;
    }

    /**
     * @param activity    宿主
     * @param permissions 待请求的权限列表
     * @param requestCode 当前请求的签名
     * @param tipDialog   弹窗提示类型-1：不设置提示类型 0：不展示弹窗  1：权限说明弹窗 2：权限设置弹窗
     */
    public static boolean checkAndRequest(
            Activity activity,
            String[] permissions,
            int requestCode,
            int tipDialog) {
        if (activity == null) {
            return false;
        }
        boolean needRequest = !PermissionUtils.isEmptyPermissions(permissions);
        if (needRequest) {
            showRationaleIfNeeded(activity, permissions, tipDialog);
            // On API 30 and up, a set containing MANAGE_EXTERNAL_STORAGE opens the all-files
            // settings for the whole set instead of calling requestPermissions.
            if(Build.VERSION.SDK_INT >= 30 && containsManageStorage(permissions)){
                requestAllFilesAccess(activity,requestCode);
            }else{
                activity.requestPermissions(permissions, requestCode);
            }
        }
        return needRequest;
    }

    private static boolean containsManageStorage(String[] permissions) {
        if (permissions != null && permissions.length > 0) {
            for (String str : permissions) {
                if (MANAGE_EXTERNAL_STORAGE.equals(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void showRationaleIfNeeded(
            Activity activity,
            String[] permissions,
            int tipDialog) {
        if(tipDialog == 0)
            return;
        boolean shouldShowRationale = shouldShowRationale(activity, permissions);
        if (!shouldShowRationale)
            return;
    }

    /**
     * True as soon as any one permission needs a rationale; activity must not be null.
     */
    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value just stored; showPermissionDialog and showDialog pass null here when their
     * dialog is dismissed.
     */
    public static AlertDialogController setDialogController(AlertDialogController controller) {
        dialogController = controller;
        return dialogController;
    }

    /**
     * Keeps permissions that are denied and for which the system still offers a rationale. Ones
     * never asked for, or denied with "don't ask again", report no rationale and are left out.
     */
    public static String[] findDeniedPermissions(Activity activity, String[] permissions) {
        if (!isAboveMarshmallow() || isEmptyPermissions(permissions) || activity == null) {
            return EMPTY_PERMISSIONS;
        }
        ArrayList<String> targets = new ArrayList<String>();
        for (String permission : permissions) {
            LOG.I("findDeniedPermissions",
                    "findDeniedPermissions permission:" + activity.checkSelfPermission(permission) + " shouldShowRequestPermissionRationale:"
                            + activity.shouldShowRequestPermissionRationale(permission));
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && activity.shouldShowRequestPermissionRationale(permission)) {
                targets.add(permission);
            }
        }
        return targets.toArray(new String[targets.size()]);
    }

    private static String getPermissionCode(String permission) {

        if (SEND_SMS.equals(permission)) {
            return "2";
        }

        if (CAMERA.equals(permission)) {
            return "6";
        }
        return "";
    }


    public static boolean isDisagreeRecently() {
        long lastTime = SPHelper.getInstance().getLong("disagree_permission_time", 0L);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. A time saved an hour ago gives true, and the
        // default 0 gives false; abs keeps a clock moved backwards inside the window.
        return lastTime > 0L && Math.abs(System.currentTimeMillis() - lastTime) < 24 * 60 * 60 * 1000L;
    }

    /**
     * True for null, for zero length, or when every entry is null or empty. Example: {null, ""}
     * gives true, while {"", CAMERA} gives false.
     */
    public static boolean isEmptyPermissions(String[] permissions) {
        if (permissions != null && permissions.length != 0) {
            for (String per : permissions) {
                if (per != null && !"".equals(per)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The permissions asked for at start: storage and phone state. */
    public static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE};

    /**
     * This and the next four methods delegate unchanged to the methods above, under other names.
     */
    public static String[] getDeniedPermissions(String[] permissions) {
        return filterUngrantedPermissions(permissions);
    }

    public static boolean hasPermission(String permission) {
        return isPermissionGranted(permission);
    }

    public static boolean checkPermission(String permission) {
        return isPermissionGranted(permission);
    }

    public static boolean checkPermission(Activity activity, PermissionCallback callback) {
        return checkStoragePermissionWithDialog(activity, callback);
    }

    public static boolean checkStoragePermission(Activity activity, PermissionCallback callback) {
        return checkStoragePermissionWithDialog(activity, callback);
    }

    /** The start-up request is made at most once a day: true while the last one is recent. */
    public static boolean isRequestLimited() {
        return isDisagreeRecently();
    }

    /** Notes the time of the start-up request that follows. */
    public static void prepareRequest() {
        saveDisagreeTime();
    }

    public static void requestPermissions(String[] permissions, int tipDialog, PermissionCallback callback) {
        requestPermissionsWithCallback(permissions, tipDialog, callback);
    }

    /**
     * With tipDialog 0 and a null callback, defaultCallback handles the result.
     */
    public static void requestPermissions(String[] permissions) {
        requestPermissionsWithCallback(permissions, 0, null);
    }

    /** Explains the permissions in a dialog that leads to the app's settings. */
    public static void request(String[] permissions) {
        requestWithoutCallback(permissions);
    }

    /**
     * Includes API 23 itself, where runtime permissions start.
     */
    public static boolean isAboveMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
