/*
 * Runs a permission request in its own task and reports the outcome through
 * PermissionUtils.onRequestPermissionsResult. launch packs the permissions, request code and
 * explain-message id into intent extras. onResume reads them once, shows a banner for camera or
 * storage requests and calls PermissionUtils.checkAndRequest. The answer arrives through
 * onRequestPermissionsResult or, on Android 11 and later, through onActivityResult, where
 * all-files access is checked. requestCode and resultReceived together keep onResume from asking
 * twice; requestCode survives recreation through the saved state, and onNewIntent resets both.
 */
package com.torbedor.iReader.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.IIgnoreAutoEvent;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.StatusBarHelper;

/**
 * A trampoline activity that asks PermissionUtils for permissions, hands the result back keyed
 * by request code, and then finishes.
 */
@SuppressLint("NewApi")
public class PermissionActivity extends Activity implements IIgnoreAutoEvent {
    /**
     * Holds noRequestCode (-1) when no request is pending; any other value marks a request in
     * flight, so onResume will not start another one.
     */
    private int requestCode = -1;
    private static final String requestCodeKey = "request_code";
    private static final String requestedPermissionsKey = "requested_permissions";
    private static final String explainMessageKey = "explain_message";
    private static final int noRequestCode = -1;
    private static final String TAG = "PermissionActivity";
    /**
     * Set once an answer has arrived, so an onResume that follows the system dialog returns before
     * finish takes effect.
     */
    private boolean resultReceived = false;
    private LinearLayout permissionTipLayout;
    private TextView titleText;
    private TextView contentText;


    /**
     * Shows the banner only for camera or storage permissions, with camera text winning when both
     * are asked for. Nothing happens before onCreate binds the views, or when the array is null.
     */
    private void showPermissionTip(String[] permissions) {
        if (permissionTipLayout == null || titleText == null || contentText == null)
            return;
        if (permissions != null) {
            boolean hasCameraPermission = false;
            boolean hasStoragePermission = false;
            for (String permission : permissions) {
                if (Manifest.permission.CAMERA.equals(permission)) {
                    hasCameraPermission = true;
                } else if (isStoragePermission(permission)) {
                    hasStoragePermission = true;
                }
            }

            if (hasCameraPermission || hasStoragePermission) {
                int titleHeight = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
                int margin = Util.dipToPixel2(this, 16);
                FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) permissionTipLayout.getLayoutParams();
                if (frameLayoutParams != null) {
                    // Places the banner below the title bar; for example, a 48 px title bar plus
                    // 16 dp at 2x density (32 px) gives a top margin of 80 px.
                    frameLayoutParams.topMargin = titleHeight + margin;
                    permissionTipLayout.setLayoutParams(frameLayoutParams);
                }
                if (hasCameraPermission) {
                    titleText.setText(R.string.barcode_permission_tip_title);
                    contentText.setText(R.string.barcode_permission_tip_content);
                } else {
                    titleText.setText(R.string.media_permission_tip_title);
                    contentText.setText(R.string.media_permission_tip_content);
                }
                permissionTipLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts from the application context, so the caller needs no activity; FLAG_ACTIVITY_NEW_TASK
     * is required when starting an activity from a non-activity context. Because the permissions
     * are varargs, a call without them still sends an empty array.
     */
    public static void launch(int requestCode, int explainMessageId, String... permissions) {
        Context context = IreaderApplication.getInstance().getApplicationContext();
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(requestedPermissionsKey, permissions);
        intent.putExtra(requestCodeKey, requestCode);
        intent.putExtra(explainMessageKey, explainMessageId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Counts only the two external storage permissions; a null entry in the array is treated as
     * not storage.
     */
    private boolean isStoragePermission(String permission) {
        if (permission == null) {
            return false;
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission);
    }

    @Override
    public void finish() {
        super.finish();
        // Uses zero animations so this short-lived screen closes without a visible transition.
        Util.overridePendingTransition(this, 0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the pending request, and only on Android 11 and later. The outcome is taken
        // from Environment.isExternalStorageManager rather than resultCode and is sent on as a
        // single grant or deny entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && requestCode == this.requestCode) {
            resultReceived = true;
            if (Environment.isExternalStorageManager()) {
                PermissionUtils.onRequestPermissionsResult(requestCode, new int[]{PackageManager.PERMISSION_GRANTED});
            } else {
                PermissionUtils.onRequestPermissionsResult(requestCode, new int[]{PackageManager.PERMISSION_DENIED});
            }
            this.requestCode = noRequestCode;
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both the window feature and the orientation are set before super.onCreate, since
        // requestWindowFeature must precede content setup. Portrait is forced on phones on every
        // version except Android 8.0.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!Util.isTabletDevice() && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        // A statusBarMode of 0 or below and one of 2 or above each get their own status-bar setup,
        // while mode 1 keeps the default.
        if (StatusBarHelper.statusBarMode <= 0) {
            StatusBarHelper.setStatusCover(this, true);
        }
        if (StatusBarHelper.statusBarMode >= 2) {
            StatusBarHelper.setStatusBarColor(this, 0, 0);
            StatusBarHelper.setStatusCover(this, ThemeUtil.needAddStatusCover());
        }
        // Restoring the pending code after recreation keeps onResume from issuing a second request
        // while the first one is still open.
        requestCode = savedInstanceState != null ? savedInstanceState.getInt(requestCodeKey, noRequestCode) : noRequestCode;
        setContentView(R.layout.activity_permission);
        permissionTipLayout = findViewById(R.id.ll_permission_tip);
        titleText = findViewById(R.id.tv_permission_tip_title);
        contentText = findViewById(R.id.tv_permission_tip_content);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the next onResume reads the new extras; clearing
        // requestCode and resultReceived lets it start a fresh request and drops any request still
        // pending.
        setIntent(intent);
        requestCode = noRequestCode;
        resultReceived = false;
        if (permissionTipLayout != null) {
            permissionTipLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        new StringBuilder().append("onRequestPermissionsResult permissions").append(permissions)
                .append(" grantResults:").append(grantResults);
        // Marks the result before finish so an onResume arriving in between returns early. The
        // result is forwarded with the requestCode parameter passed into this callback, because
        // the field is cleared just above.
        resultReceived = true;
        if (permissionTipLayout != null) {
            permissionTipLayout.setVisibility(View.GONE);
        }
        this.requestCode = noRequestCode;
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resultReceived) {
            return;
        }
        Intent intent = getIntent();
        // Reads the extras only when nothing is pending. A missing request code falls back to 0
        // and a missing explain message id to 0.
        if (requestCode == noRequestCode && intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String[] permissions = bundle.getStringArray(requestedPermissionsKey);
                int explainMessageId = bundle.getInt(explainMessageKey, 0);
                requestCode = bundle.getInt(requestCodeKey);
                showPermissionTip(permissions);
                PermissionUtils.checkAndRequest(this, permissions, requestCode, explainMessageId);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending code so a recreated instance restores it in onCreate.
        outState.putInt(requestCodeKey, requestCode);
    }
}
