/*
 * Wraps Android runtime permission checks and the dialogs that explain them, all as static state
 * and methods. A request first drops permissions that are already granted. It then stores its
 * callback in pendingCallbacks under a new internal code and opens PermissionActivity, and
 * onRequestPermissionsResult must later be called with that same internal code to fetch, remove
 * and fire the callback. Below API 23, or with nothing left to ask, callbacks fire at once with
 * true. Dialogs share one static AlertDialogController that is created lazily and set back to null
 * when it is dismissed.
 */
package app.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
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
import java.util.List;

/**
 * Android 6.0 权限系统适配工具
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionUtils {

    public static final String LOG_TAG = "PermissionUtils";
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERMISSION_SEND_SMS = Manifest.permission.SEND_SMS;
    public static final String PERMISSION_READ_SMS = Manifest.permission.READ_SMS;
    public static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    public static final String PERMISSION_READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    public static final String PERMISSION_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * The set that defaultCallback checks again on denial: storage write plus phone state.
     */
    public static final String[] WRITE_AND_PHONE_PERMISSIONS = new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE, PERMISSION_READ_PHONE_STATE};
    public static final String DISAGREE_TIME_PREF_KEY = "custom_permission_day_time";
    /**
     * A shared zero-length result returned instead of null, so callers can loop over results
     * without a null check.
     */
    public static final String[] EMPTY_PERMISSIONS = new String[0];
    /**
     * Maps internal request codes to callbacks that wait for PermissionActivity's result.
     * requestPermissions adds entries and onRequestPermissionsResult removes them, and both are
     * synchronized on the class.
     */
    public static final SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();
    /**
     * The single shared dialog, null until first use and again after each dismiss.
     */
    public static AlertDialogController dialogController;
    // 默认回调：未授予时弹出权限说明对话框
    public static PermissionCallback defaultCallback = new PermissionCallback() {
        @Override
        public void onResult(boolean isSuccess) {
            // On denial it shows the explanation dialog only for the WRITE_AND_PHONE_PERMISSIONS
            // entries still ungranted. If none remain, the empty array makes showPermissionDialog
            // return without showing anything.
            if (!isSuccess) {
                requestPermissionsSimple(filterUngrantedPermissions(WRITE_AND_PHONE_PERMISSIONS));
            }
        }
    };
    /**
     * Internal request codes start at 0 and go up by one for each request that reaches
     * PermissionActivity, and the counter is changed only inside synchronized requestPermissions.
     * It is never reset, so after Integer.MAX_VALUE it wraps to negative values.
     */
    public static int requestCodeCounter = 0;

    /**
     * 保存拒绝时间
     */
    public static void saveDisagreeTime() {
        // Saves epoch milliseconds under the same literal key that isDisagreeRecently reads.
        SPHelper.getInstance().setLong("disagree_permission_time", System.currentTimeMillis());
    }

    /**
     * 请求权限，结果通过回调返回
     *
     * @param permissions 需要请求的权限数组
     * @param requestCode 请求码（自定义）
     * @param callback    权限请求回调
     */
    public static synchronized void requestPermissions(String[] permissions, int requestCode, PermissionCallback callback) {
        // A null callback falls back to defaultCallback, so a denial still leads to the
        // explanation dialog.
        if (callback == null) {
            callback = defaultCallback;
        }
        // Below API 23 permissions are granted at install, so the callback reports success
        // synchronously, before this method returns.
        if (!requiresRuntimePermission() || isEmptyPermissions(permissions)) {
            notifyCallback(callback, true);
            return;
        }
        // Only ungranted permissions go to the system. For example, asking for {WRITE, PHONE} with
        // WRITE already granted forwards just {PHONE}.
        String[] deniedPermissions = filterUngrantedPermissions(permissions);
        // When everything is already granted no activity starts. Otherwise the caller's
        // requestCode passes unchanged to PermissionActivity, while a separate internal code keys
        // the stored callback.
        if (isEmptyPermissions(deniedPermissions)) {
            notifyCallback(callback, true);
            return;
        }
        // 生成内部 requestCode
        int internalRequestCode = requestCodeCounter++;

        // 存储回调
        pendingCallbacks.put(internalRequestCode, callback);

        // 跳转到权限请求页面
        PermissionActivity.start(internalRequestCode, requestCode, deniedPermissions);
    }

    /**
     * 在 Activity 中直接请求权限
     *
     * @return true 表示发起了权限请求
     */
    public static boolean requestPermissionsFromActivity(Activity activity, String[] permissions, int requestCode, int tipFrom) {
        // Returns false without asking when there is no activity.
        if (activity == null) {
            return false;
        }
        // A request is made whenever any entry is non-empty. Unlike requestPermissions, granted
        // permissions are not filtered out and no callback is stored, so the result goes to the
        // activity's own result handler.
        boolean needRequest = !isEmptyPermissions(permissions);
        if (needRequest) {
            // checkRationaleShown returns no value, and the request below is made whatever it
            // finds.
            checkRationaleShown(activity, permissions, tipFrom);
            activity.requestPermissions(permissions, requestCode);
        }
        return needRequest;
    }

    /**
     * 检查是否应该显示权限说明
     *
     * @param activity    Activity 实例
     * @param permissions 需要检查的权限
     * @return true 如果应该显示权限说明
     */
    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        // True as soon as any permission needs a rationale; an empty vararg gives false.
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 打开应用设置页面
     *
     * @param context     Android Context
     * @param packageName 应用包名
     */
    public static void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent();
        // SDK 9 and later use the app-details settings action with a package URI. NEW_TASK is set
        // there so that a non-activity context can start it.
        if (Build.VERSION.SDK_INT >= 9) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", packageName, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // Older builds open InstalledAppDetails directly and pass the package in an extra
            // named "pkg" on API 8, or the longer name before that. This branch sets no NEW_TASK
            // flag.
            String appPkgName = Build.VERSION.SDK_INT == 8 ? "pkg" : "com.android.settings.ApplicationPkgName";
            intent.setAction("android.intent.action.VIEW");
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }
        context.startActivity(intent);
    }

    /**
     * 检查所有权限是否已授予
     *
     * @param grantResults 权限请求结果数组
     * @return true 如果所有权限都已授予
     */
    public static boolean allGranted(int[] grantResults) {
        // A null or empty result array counts as denied rather than as vacuously granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置对话框控制器
     */
    public static AlertDialogController setDialogController(AlertDialogController controller) {
        // Returns its argument. The dismiss listeners pass null so that the next dialog builds a
        // fresh controller.
        dialogController = controller;
        return controller;
    }

    /**
     * 显示权限说明对话框（无回调）
     *
     * @param permissions 需要请求的权限列表
     */
    public static void requestPermissionsSimple(String[] permissions) {
        // With no confirm action, confirming opens app settings, and tipFrom -1 selects the
        // default tip text.
        requestPermissionsWithCallbacks(permissions, null, null);
    }

    /**
     * 显示权限说明对话框，并在用户操作后执行回调
     *
     * @param permissions    需要请求的权限列表
     * @param onConfirmClick 确认按钮点击回调
     * @param onCancelClick  取消按钮点击回调
     */
    public static void requestPermissionsWithCallbacks(String[] permissions, Runnable onConfirmClick, Runnable onCancelClick) {
        showPermissionDialog(permissions, onConfirmClick, onCancelClick, -1);
    }

    /**
     * 显示权限说明对话框；确认时执行 onConfirmClick，未提供时打开应用设置页
     *
     * @param permissions    需要申请的权限数组
     * @param onConfirmClick 用户确认后的回调
     * @param onCancelClick  用户取消后的回调
     * @param tipFrom        文案类型
     */
    @VersionCode(14020153)
    public static void showPermissionDialog(String[] permissions, Runnable onConfirmClick, Runnable onCancelClick, int tipFrom) {
        // Nothing is shown for empty input or when no current activity can host the dialog.
        if (permissions == null || permissions.length == 0) {
            return;
        }
        if (APP.getCurrActivity() == null) {
            return;
        }
        if (dialogController == null) {
            dialogController = new AlertDialogController();
        }
        // If a dialog is already showing, the new request is dropped, not queued.
        if (dialogController.isShowing()) {
            return;
        }
        // Set before showing and cleared only by the dismiss listener below.
        GlobalFieldRely.isShowingGlobalDialog = true;
        dialogController.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object msg) {
                // Button id 11 is treated as confirm; every other id runs the cancel action when
                // one is given.
                if (which == 11) {
                    if (onConfirmClick != null) {
                        onConfirmClick.run();
                    } else {
                        // With no confirm action, confirming opens this app's system settings
                        // page.
                        openAppSettings(APP.getCurrActivity(), APP.getPackageName());    // 手动申请的情况
                    }
                } else {
                    if (onCancelClick != null) {
                        onCancelClick.run();
                    }
                }

            }
        });
        dialogController.setDismissListener(new IDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog, Object msg) {
                // Clearing the shared controller lets the next call create a new one and ends the
                // global dialog flag.
                setDialogController(null);
                GlobalFieldRely.isShowingGlobalDialog = false;
            }
        });
        String title = APP.getString(R.string.zz_dialog_permission_title);

        // The body is built in code: a tip line, then a title and description pair for each
        // storage or phone permission in the array.
        LinearLayout ll = new LinearLayout(APP.getAppContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        Util.applyAlertDialogCenterMargin(ll);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView mTxtTip = new TextView(APP.getAppContext());
        // tipFrom 1 selects the other tip text. Any other value, including -1 from
        // requestPermissionsWithCallbacks, selects the default.
        if (tipFrom == 1) {
            mTxtTip.setText(APP.getString(R.string.zz_tip_msg_permission_text1));
        } else {
            mTxtTip.setText(APP.getString(R.string.zz_tip_msg_permission_text));
        }
        mTxtTip.setTextColor(0xA6222222);
        mTxtTip.setTextSize(16);
        // Each addView gets a new copy of lps because lps changes afterwards. Sharing one instance
        // would let later topMargin changes move views that were already added.
        ll.addView(mTxtTip, new LinearLayout.LayoutParams(lps));

        for (String permission : permissions) {
            // Read and write storage each add the same storage pair, so asking for both shows it
            // twice.
            if (PERMISSION_READ_EXTERNAL_STORAGE.equals(permission) || PERMISSION_WRITE_EXTERNAL_STORAGE.equals(permission)) {
                TextView mTxtNamePermission2 = new TextView(APP.getAppContext());
                mTxtNamePermission2.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard));
                mTxtNamePermission2.setTextColor(0xFF101010);
                mTxtNamePermission2.setTextSize(16);
                // Title rows get no top margin and description rows get dp_3, so each description
                // sits slightly below its title.
                lps.topMargin = 0;
                ll.addView(mTxtNamePermission2, new LinearLayout.LayoutParams(lps));

                TextView mTxtPermission2 = new TextView(APP.getAppContext());
                if (tipFrom == 1) {
                    // With tipFrom 1 the storage title is hidden and only its description shows.
                    mTxtNamePermission2.setVisibility(View.GONE);
                } else {
                    mTxtNamePermission2.setVisibility(View.VISIBLE);
                }
                mTxtPermission2.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard1));
                mTxtPermission2.setTextColor(0xA6222222);
                mTxtPermission2.setTextSize(14);
                mTxtPermission2.setLineSpacing(0, (float) 1.3);
                lps.topMargin = APP.getResources().getDimensionPixelOffset(R.dimen.dp_3);
                ll.addView(mTxtPermission2, new LinearLayout.LayoutParams(lps));
            } else if (PERMISSION_READ_PHONE_STATE.equals(permission)) {
                TextView mTxtNamePermission = new TextView(APP.getAppContext());
                mTxtNamePermission.setText(APP.getString(R.string.zz_tip_msg_permission_phone));
                mTxtNamePermission.setTextColor(0xFF101010);
                mTxtNamePermission.setTextSize(16);
                lps.topMargin = 0;
                ll.addView(mTxtNamePermission, new LinearLayout.LayoutParams(lps));

                TextView mTxtPermission1 = new TextView(APP.getAppContext());
                mTxtPermission1.setText(APP.getString(R.string.zz_tip_msg_permission_phone1));
                mTxtPermission1.setTextColor(0xA6222222);
                mTxtPermission1.setTextSize(14);
                mTxtPermission1.setLineSpacing(0, (float) 1.3);
                lps.topMargin = APP.getResources().getDimensionPixelOffset(R.dimen.dp_3);
                ll.addView(mTxtPermission1, new LinearLayout.LayoutParams(lps));
            }
        }
        String cancel = APP.getString(R.string.cancel);
        String ok;
        // The confirm label depends on whether a confirm action exists, which also decides whether
        // confirming runs it or opens settings.
        if (onConfirmClick != null) {
            ok = APP.getString(R.string.dialog_i_know);
        } else {
            ok = APP.getString(R.string.dialog_forward_start);
        }
        dialogController.showDialog(APP.getCurrActivity(), ll, title, cancel, ok, false, false);
    }

    /**
     * 显示权限相关的提示对话框
     *
     * @param title     对话框标题
     * @param message   对话框内容
     * @param btnArray  按钮数组
     * @param listener  按钮点击监听
     */
    public static void showAlertDialog(String title, String message, int btnArray, IDefaultFooterListener listener) {
        // Unlike showPermissionDialog, this neither checks isShowing nor sets the global dialog
        // flag. It also replaces the listeners on any existing controller.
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
        dialogController.showDialog(APP.getCurrActivity(), message, title, btnArray);
    }

    /**
     * 通知权限请求结果
     *
     * @param callback  回调接口
     * @param isSuccess 是否成功获取权限
     */
    public static void notifyCallback(PermissionCallback callback, boolean isSuccess) {
        // A null callback is ignored.
        PermissionCallback finalCallback = callback;
        if (finalCallback != null) {
            finalCallback.onResult(isSuccess);
        }
    }

    public static boolean canDrawOverlays() {
        // True below API 23. On newer devices it needs a current activity and returns false
        // without one.
        if (!requiresRuntimePermission()) {
            return true;
        }
        return APP.getCurrActivity() != null && Settings.canDrawOverlays(APP.getCurrActivity());
    }

    public static boolean canWriteSettings(Context context) {
        // True below API 23; on newer devices a null context gives false.
        if (!requiresRuntimePermission()) {
            return true;
        }
        return context != null && Settings.System.canWrite(context);
    }

    /**
     * 检查相机权限，未授予时发起请求
     *
     * @param onConfirmClick 权限已授予时执行
     * @return 相机权限是否已授予
     */
    public static boolean checkCameraPermission(Runnable onConfirmClick) {
        // Uses an empty tip and the camera explanation string as the rationale text.
        return checkCameraPermissionWithTip("", onConfirmClick);
    }

    /**
     * 检查相机权限，未授予时发起请求
     */
    public static boolean checkCameraPermissionWithTip(String tip, Runnable onConfirmClick) {
        return checkPermissionWithRationale(tip, PERMISSION_CAMERA, APP.getString(R.string.zz_tip_msg_permission_request_camera), onConfirmClick);
    }

    public static boolean isPermissionGranted(String permission) {
        if (!requiresRuntimePermission()) {
            return true;
        }
        // A null or empty name counts as granted. Checks run against the application context.
        return TextUtils.isEmpty(permission) || APP.getAppContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 过滤未授予的权限
     *
     * @param permissions 需要检查的权限数组
     * @return 未授予的权限数组
     */
    public static String[] filterUngrantedPermissions(String[] permissions) {
        // Returns EMPTY_PERMISSIONS below API 23 or for empty input. Order is kept: {A, B, C} with
        // B granted gives {A, C}, and null or empty entries count as granted and are dropped.
        if (!requiresRuntimePermission() || isEmptyPermissions(permissions)) {
            return EMPTY_PERMISSIONS;
        }
        ArrayList<String> ungrantedPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isPermissionGranted(permission)) {
                ungrantedPermissions.add(permission);
            }
        }
        return ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]);
    }

    /**
     * 检查单个权限是否已授予，未授予则发起请求
     *
     * @param permission     要检查的权限
     * @param rationaleText  请求被拒绝后显示的说明文案
     * @param onConfirmClick 权限已授予时执行
     * @return true 如果权限已授予
     */
    @VersionCode(14020153)
    public static boolean checkPermission(String permission, String rationaleText, Runnable onConfirmClick) {
        // Same as checkPermissionWithRationale with an empty tip.
        return checkPermissionWithRationale("", permission, rationaleText, onConfirmClick);
    }

    /**
     * 检查权限，被拒绝时显示说明对话框，确认后打开应用设置页
     */
    public static boolean checkPermissionWithRationale(final String mTip, String permission, final String rationaleText, final Runnable onConfirmClick) {
        // Passes no cancel action. In the rationale dialog, confirming opens app settings and
        // other buttons run an empty action.
        return checkAndRequestPermission(mTip, permission, rationaleText, onConfirmClick, null, new Runnable() {

            @Override
            public void run() {
                openAppSettings(APP.getCurrActivity(), APP.getPackageName());
            }
        }, new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    /**
     * 权限检查公共方法
     *
     * @param tip             提示（未使用）
     * @param permission      权限
     * @param rationaleText   请求被拒绝后显示的说明文案
     * @param onConfirmClick  权限已授予时执行
     * @param onCancelClick   请求被拒绝并显示说明对话框后执行
     * @param onDialogShown   说明对话框中点击确认时执行
     * @param onDontAskAgain  说明对话框中点击其他按钮时执行
     * @return 权限是否已授予
     */
    public static boolean checkAndRequestPermission(String tip, String permission, String rationaleText, Runnable onConfirmClick, Runnable onCancelClick, Runnable onDialogShown, Runnable onDontAskAgain) {
        // When the permission is granted, or on API below 23, onConfirmClick runs synchronously
        // and true is returned. Otherwise a request starts with requestCode 0 and false returns at
        // once; the outcome arrives later through the callback.
        if (!isPermissionGranted(permission)) {
            String[] permissions = new String[]{permission};
            requestPermissions(permissions, 0, new PermissionCallback() {
                @Override
                public void onResult(boolean isSuccess) {
                    // On denial the rationale dialog opens with the settings buttons.
                    // onCancelClick runs right after the dialog is put up, without waiting for the
                    // user's choice.
                    if (isSuccess) {
                        if (onConfirmClick != null) {
                            onConfirmClick.run();
                        }
                    } else {
                        showAlertDialog(APP.getString(R.string.permission_setting), rationaleText,
                                R.array.alert_btn_setting_permission, new IDefaultFooterListener() {

                                    @Override
                                    public void onEvent(int which, Object msg) {
                                        // Button id 1 closes without running either action. Id 11
                                        // runs onDialogShown and any other id runs onDontAskAgain.
                                        if (which == 1) {
                                            return;
                                        }
                                        if (which == 11) {
                                            if (onDialogShown != null) {
                                                onDialogShown.run();
                                            }
                                        } else {
                                            if (onDontAskAgain != null) {
                                                onDontAskAgain.run();
                                            }
                                        }
                                    }
                                });
                        if (onCancelClick != null) {
                            onCancelClick.run();
                        }
                    }
                }
            });
            return false;
        }
        if (onConfirmClick != null) {
            onConfirmClick.run();
        }
        return true;
    }

    public static boolean checkOverlayPermission(final Context context, final Runnable onConfirmClick, final Runnable onCancelClick) {
        // A null context gives false without showing anything. When overlays are already allowed
        // it returns true without running onConfirmClick.
        if (context == null) {
            return false;
        }
        if (!PermissionUtils.canDrawOverlays()) {
            showAlertDialog(
                    APP.getString(R.string.ask_tital),
                    APP.getString(R.string.zz_tip_msg_permission_request_overlay),
                    R.array.alert_btn_setting_permission, new IDefaultFooterListener() {

                        @Override
                        public void onEvent(int which, Object msg) {
                            // Id 1 cancels. Id 11 opens the overlay settings and then runs
                            // onConfirmClick at once, before the user can change anything there,
                            // so callers that need the permission must check canDrawOverlays again
                            // later.
                            if (which == 1) {
                                if (onCancelClick != null) {
                                    onCancelClick.run();
                                }
                                return;
                            }
                            if (Boolean.valueOf(which == 11)) {
                                PermissionUtils.openOverlaySettings();
                                if (onConfirmClick != null) {
                                    onConfirmClick.run();
                                }
                            } else {
                                if (onCancelClick != null) {
                                    onCancelClick.run();
                                }
                            }
                        }
                    }
            );
            return false;
        }
        return true;
    }

    /**
     * 检查是否需要显示权限说明
     */
    public static void checkRationaleShown(Activity activity, String[] permissions, int pamsContent) {
        // tipFrom 0 skips the loop. Otherwise it stops at the first permission that asks for a
        // rationale and returns nothing either way.
        if (pamsContent == 0) {
            return;
        }
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return;
            }
        }
    }

    /**
     * 查找被拒绝且应显示说明的权限
     */
    public static String[] findDeniedPermissions(Activity activity, String[] permissions) {
        // Keeps permissions that are ungranted and for which the system reports a rationale should
        // be shown. Below API 23, for empty input or for a null activity, it returns
        // EMPTY_PERMISSIONS.
        if (!requiresRuntimePermission() || isEmptyPermissions(permissions) || activity == null) {
            return EMPTY_PERMISSIONS;
        }
        List<String> findDeniedPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            // Logs both checks for every permission before filtering.
            LOG.I("findDeniedPermissions", "findDeniedPermissions permission:" + activity.checkSelfPermission(permission) + " shouldShowRequestPermissionRationale:" + activity.shouldShowRequestPermissionRationale(permission));
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && activity.shouldShowRequestPermissionRationale(permission)) {
                findDeniedPermissions.add(permission);
            }
        }
        return findDeniedPermissions.toArray(new String[findDeniedPermissions.size()]);
    }

    /**
     * 将权限名称转换为权限代码
     *
     * @param permission 权限字符串
     * @return 权限代码，未知权限返回 ""
     */
    public static String getPermissionCode(String permission) {
        // Only SMS and camera map to codes; every other name, including null, takes the final
        // branch.
        if (PERMISSION_SEND_SMS.equals(permission)) {
            return "2";
        } else if (PERMISSION_CAMERA.equals(permission)) {
            return "6";
        } else {
            return "";
        }
    }

    /**
     * 判断一天以内是否拒绝过相关权限
     */
    public static boolean isDisagreeRecently() {
        long time = SPHelper.getInstance().getLong("disagree_permission_time", 0);
        // Zero means nothing was saved. Math.abs also counts a saved time up to a day ahead of the
        // clock. 24*3600*1000 = 86,400,000 fits in an int; a time saved 3 hours ago gives
        // 10,800,000, which is smaller, so the result is true.
        return time > 0 && Math.abs((System.currentTimeMillis() - time)) < 24 * 3600 * 1000;
    }

    /**
     * 是否显示对话框
     */
    public static boolean isDialogShowing() {
        // False when no controller exists, as after a dismiss reset it to null.
        return dialogController != null && dialogController.isShowing();
    }

    /**
     * An array counts as empty when it is null, has length 0, or holds only null or empty strings.
     * For example {null, ""} is empty and {"", CAMERA} is not.
     */
    public static boolean isEmptyPermissions(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        for (String permission : permissions) {
            if (permission != null && !"".equals(permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean requiresRuntimePermission() {
        // API 23 is Android 6.0, the first level with runtime permission prompts.
        return Build.VERSION.SDK_INT >= 23;
    }

    public static void openOverlaySettings() {
        // Failures to start the settings screen are logged and swallowed, so callers carry on.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + APP.getPackageName()));
            APP.startActivity(intent);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static void openWriteSettings() {
        // Same pattern for the write-settings screen: failures are logged and not rethrown.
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
     * Expects the internal code issued by requestPermissions, not the caller's code. An unknown or
     * already used code finds no callback, so nothing runs. The entry is removed before notifying,
     * so a callback that starts a new request no longer finds its old entry.
     */
    public static synchronized void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // 判断权限是否全部授予
        boolean isSuccess = allGranted(grantResults);
        PermissionCallback callback = pendingCallbacks.get(requestCode);
        pendingCallbacks.remove(requestCode);
        notifyCallback(callback, isSuccess);
    }

    public static boolean isEnabled() {
        // Returns true unconditionally.
        return true;
    }

    /**
     * 权限请求回调接口
     */
    public interface PermissionCallback {

        /**
         * 权限请求结果回调
         *
         * @param isSuccess true 表示权限已授予，false 表示权限被拒绝
         */
        void onResult(boolean isSuccess);
    }
}
