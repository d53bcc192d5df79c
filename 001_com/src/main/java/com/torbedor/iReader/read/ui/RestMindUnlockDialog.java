/*
 * Dialog that asks for a 4-digit unlock password. Confirm is enabled only while the input reports
 * it is full. On confirm, the password goes to the PasswordVerifier when one is set; its callbacks
 * close the dialog, report success or failure to the UnlockResultListener, can show a toast, and
 * drive a progress indicator on the host. With no verifier, any full 4-character input counts as a
 * success. Close, forget-password and not-set each close the dialog and report failure, and the
 * last two also open a family-center page. Callbacks that arrive after the dialog or host is gone
 * are ignored.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.BaseDialog;
import com.torbedor.read.edu.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 护眼弹窗：解锁密码弹窗（支持忘记密码，未设置密码入口）
 *
 * <p>功能特性：
 * <ul>
 *   <li>密码输入框（由 {@link RestMindPasswordInputView} 提供）</li>
 *   <li>「我没设置过」按钮（{@link TextView}）</li>
 *   <li>「忘记密码」按钮（{@link TextView}）</li>
 *   <li>确认按钮（未输入完整 4 位密码时禁用，置灰；输完后可点击）</li>
 * </ul>
 */
public class RestMindUnlockDialog extends BaseDialog implements View.OnClickListener {

    /**
     * 密码校验结果回调接口
     */
    public interface UnlockResultCallback {
        /**
         * 校验通过
         */
        void onSuccess();

        /**
         * 校验失败
         *
         * @param toast 失败后弹出的 toast 文本
         */
        void onFailure(String toast);
    }

    /**
     * 进度展示/隐藏回调接口
     */
    public interface ProgressCallback {
        /**
         * 校验发起时回调，展示 loading
         */
        void onShowProgress();

        /**
         * 校验完成时回调，隐藏 loading
         */
        void onHideProgress();
    }

    /**
     * 密码校验器接口。
     */
    public interface PasswordVerifier {
        /**
         * @param password 用户输入的 4 位密码
         * @param callback 校验结果回调
         * @param progress 进度回调，校验发起时调用 onShowProgress，完成时调用 onHideProgress
         */
        void verify(String password, UnlockResultCallback callback, ProgressCallback progress);
    }

    /**
     * 密码操作结果监听器，由调用方注册，在用户通过本地弹窗操作后通知结果。
     */
    public interface UnlockResultListener {
        /**
         * 解锁成功回调
         */
        void onUnlockSuccess();

        /**
         * 解锁失败或取消回调
         */
        void onUnlockFailed();
    }

    // ------------------------------------------------------------------ //
    //  成员变量
    // ------------------------------------------------------------------ //

    private Context hostContext;
    /** 是否在密码操作结束（校验成功/失败）后展示 Toast */
    private boolean showResultToast;
    /** 家长手机号 */
    private String parentPhoneNumber;
    /**
     * Read when confirm is tapped, so it must be set before then. While it is null, submitPassword
     * treats any full 4-character entry as correct.
     */
    private PasswordVerifier passwordVerifier;
    /**
     * Every exit path (close, forget, not-set, verifier result, local match) reports here. If it
     * is null, results are simply dropped.
     */
    private UnlockResultListener unlockListener;


    private NightShadowRelativeLayout contentRoot;

    private View closeView;                 // 关闭按钮

    private RestMindPasswordInputView passwordInput;  // 密码输入

    private TextView confirmBtn;            // 确认按钮（置灰 ↔ 可点击）

    private TextView notSetBtn;             // 我没设置过
    private TextView forgetBtn;             // 忘记密码
    private View divider;                   // 分隔线

    // ------------------------------------------------------------------ //
    //  构造
    // ------------------------------------------------------------------ //

    public RestMindUnlockDialog(Context context) {
        super(context, R.style.dialog_default);
        // Kept for isActivityGone and the family-center pages. If the context is not an Activity,
        // both page openers return without doing anything.
        this.hostContext = context;
        // Views are bound in the constructor, so the button getters and the show/hide helpers work
        // before the dialog is shown.
        initView();
    }

    // ------------------------------------------------------------------ //
    //  初始化
    // ------------------------------------------------------------------ //

    /**
     * 初始化 View。
     *
     * <p>动态拼装步骤：</p>
     * <ol>
     *   <li>加载 XML 根布局</li>
     *   <li>设置圆角</li>
     *   <li>绑定关闭按钮</li>
     *   <li>初始化密码输入框</li>
     *   <li>绑定确认按钮</li>
     *   <li>绑定「我没设置过」「忘记密码」按钮</li>
     * </ol>
     */
    private void initView() {
        View rootView = View.inflate(getContext(), R.layout.dialog_restmind_unlock, null);
        setContentView(rootView);
        // A tap outside the dialog does not close it, so closing that way cannot bypass
        // notifyUnlockFailed.
        setCanceledOnTouchOutside(false);

        // 圆角容器（8dp）
        contentRoot = rootView.findViewById(R.id.content_root);
        if (contentRoot != null) {
            // Both corner radii are 8 dp, converted to pixels.
            contentRoot.setRadius(Util.dipToPixel2(getContext(), 8), Util.dipToPixel2(getContext(), 8));
        }

        // 关闭按钮
        closeView = rootView.findViewById(R.id.remind_unlock_close);
        if (closeView != null) {
            closeView.setOnClickListener(this);
        }

        // 密码输入框
        bindPasswordInput(rootView);

        // 确认按钮
        bindButtons(rootView);

        // 延迟 300ms 弹出键盘
        final View decorView = rootView;
        decorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed focus request is skipped if the dialog was closed within the 300 ms
                // and the input is no longer attached.
                if (passwordInput != null && passwordInput.isAttachedToWindow()) {
                    passwordInput.requestInitialFocus();
                }
            }
        }, 300L);
    }

    /** 绑定确认按钮 + 「我没设置过」 + 「忘记密码」 + 分隔线 */
    private void bindButtons(View rootView) {
        confirmBtn = rootView.findViewById(R.id.remind_unlock_password_confirm_btn);
        if (confirmBtn != null) {
            confirmBtn.setOnClickListener(this);
            // Confirm starts disabled at 35% opacity until the input first reports it is full.
            updateConfirmButton(false);
        }
        notSetBtn = rootView.findViewById(R.id.remind_unlock_password_not_set_btn);
        if (notSetBtn != null) {
            notSetBtn.setOnClickListener(this);
        }
        forgetBtn = rootView.findViewById(R.id.remind_unlock_password_forget_btn);
        if (forgetBtn != null) {
            forgetBtn.setOnClickListener(this);
        }
        // The divider gets no listener. Only showDivider, hideDivider and updateOptions change it.
        divider = rootView.findViewById(R.id.remind_unlock_password_divider);
    }

    /** 绑定密码输入框 */
    private void bindPasswordInput(View rootView) {
        passwordInput = rootView.findViewById(R.id.remind_unlock_password_input_view);
        if (passwordInput != null) {
            passwordInput.setSetupMode(false);

            // 密码变化：更新确认按钮
            passwordInput.setOnPasswordChangedListener(new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean isFull) {
                    updateConfirmButton(isFull);
                    return Unit.INSTANCE;
                }
            });

            // 输完 4 位不自动提交，等待用户点击「我确认」
            passwordInput.setOnPasswordCompleteListener(new Function1<String, Unit>() {
                @Override
                public Unit invoke(String password) {
                    // Completing the input does nothing here, so the password is submitted only by
                    // the confirm button.
                    return Unit.INSTANCE;
                }
            });
        }
    }

    // ------------------------------------------------------------------ //
    //  工具方法
    // ------------------------------------------------------------------ //

    /** 判断宿主 Activity 或弹窗是否已不存活，避免异步回调引发崩溃 */
    private boolean isActivityGone() {
        // Returns true when the dialog is no longer showing, when the host Activity is finishing
        // or destroyed, or when the host context is null. A late verifier result after the user
        // has closed the dialog is therefore ignored and does not notify a second time.
        if (!isShowing()) {
            return true;
        }
        if (hostContext instanceof Activity) {
            Activity activity = (Activity) hostContext;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return hostContext == null;
    }

    /** 打开家长中心（未设置密码时跳转引导） */
    private void openFamilyCenter() {
        if (!(hostContext instanceof Activity)) {
            return;
        }
        // Both extra arguments are passed as empty strings.
        K12Rely.startFamilyCenter((Activity) hostContext, "", "");
    }

    /** 打开忘记密码页面 */
    private void openForgetPasswordPage() {
        if (!(hostContext instanceof Activity)) {
            return;
        }
        // Passes parentPhoneNumber as it is, which is null if setParentPhoneNumber was never
        // called.
        K12Rely.startFamilyCenterForForgetPassword((Activity) hostContext, parentPhoneNumber);
    }

    /** 更新确认按钮状态：置灰 ↔ 可点击 */
    private void updateConfirmButton(boolean enabled) {
        if (confirmBtn != null) {
            confirmBtn.setEnabled(enabled);
            // Example: enabled gives opacity 1.0; disabled gives 0.35.
            confirmBtn.setAlpha(enabled ? 1.0f : 0.35f);
        }
    }

    // ------------------------------------------------------------------ //
    //  状态管理
    // ------------------------------------------------------------------ //

    /**
     * 无校验器时直接视为解锁成功。
     */
    private void onLocalPasswordMatch(String unlocked) {
        // The dialog is dismissed before the listener is told, so the listener sees it already
        // closed.
        dismiss();
        notifyUnlockSuccess();
    }

    /**
     * 通知解锁成功
     */
    public void notifyUnlockSuccess() {
        if (unlockListener != null) {
            unlockListener.onUnlockSuccess();
        }
    }

    /**
     * 通知解锁失败
     */
    public void notifyUnlockFailed() {
        if (unlockListener != null) {
            unlockListener.onUnlockFailed();
        }
    }

    /**
     * 清空输入框。
     */
    public void clearPassword() {
        if (passwordInput != null) {
            passwordInput.clearPassword();
        }
    }

    // ------------------------------------------------------------------ //
    //  button
    // ------------------------------------------------------------------ //

    private void submitPassword() {
        // Returns silently if the input is missing, not full, or not exactly 4 characters. The
        // keyboard is hidden only once the input is known to be full.
        if (null == passwordInput) return;
        if (!passwordInput.isFull()) {
            return;
        }
        passwordInput.hideKeyboard();
        String password = passwordInput.getPassword();
        if (password == null || password.length() != 4) return;


        // 有校验器则走校验器，否则直接视为通过
        if (null != this.passwordVerifier) {
            this.passwordVerifier.verify(password, new UnlockResultCallback() {
                @Override
                public void onSuccess() {
                    // The check runs before dismiss(), because isActivityGone treats a dialog that
                    // is not showing as gone.
                    if (isActivityGone()) {
                        return;
                    }
                    dismiss();
                    notifyUnlockSuccess();
                    if (showResultToast) {
                        // A success toast always uses the fixed app string, while a failure toast
                        // shows whatever text the verifier passed in.
                        APP.showToast(APP.getString(R.string.grade_select_success));
                    }
                }

                @Override
                public void onFailure(String toast) {
                    if (isActivityGone()) {
                        return;
                    }
                    dismiss();
                    notifyUnlockFailed();
                    if (showResultToast) {
                        APP.showToast(toast);
                    }
                }
            }, new ProgressCallback() {
                @Override
                public void onShowProgress() {
                    if (isActivityGone()) {
                        return;
                    }
                    // ActivityBase hosts show their own dark progress dialog; any other host uses
                    // the app-wide one.
                    if (hostContext instanceof ActivityBase) {
                        ((ActivityBase) hostContext).showDarkProgressDialog();
                    } else {
                        APP.showProgressDialog(APP.getString(R.string.dealing_tip), null);
                    }
                }

                @Override
                public void onHideProgress() {
                    // Unlike onShowProgress, this checks only whether the host was destroyed, not
                    // whether the dialog is showing. A progress indicator opened earlier is still
                    // hidden after the dialog has closed.
                    if (hostContext instanceof Activity && ((Activity) hostContext).isDestroyed()) {
                        return;
                    }
                    if (hostContext instanceof ActivityBase) {
                        ((ActivityBase) hostContext).hideDarkProgressDialog();
                    } else {
                        APP.hideProgressDialog();
                    }
                }
            });
        } else {
            // Reached only when no verifier is set; the 4 digits are accepted without any check.
            onLocalPasswordMatch(password);
        }
    }

    // ------------------------------------------------------------------ //
    //  按钮点击事件
    // ------------------------------------------------------------------ //

    /** 「忘记密码」按钮：跳转忘记密码页 */
    private void onForgetPassword() {
        // Forgetting the password counts as a failed unlock: the dialog closes, the keyboard
        // hides, the page opens, and then failure is reported.
        dismiss();
        if (passwordInput != null) {
            passwordInput.hideKeyboard();
        }
        openForgetPasswordPage();
        notifyUnlockFailed();
    }

    /** 「我没设置过」按钮：跳转家长中心 */
    private void onNotSetPassword() {
        // Same order as the forget-password path, but it opens the family center instead, and it
        // also reports failure.
        dismiss();
        if (passwordInput != null) {
            passwordInput.hideKeyboard();
        }
        openFamilyCenter();
        notifyUnlockFailed();
    }

    // ------------------------------------------------------------------ //
    //  动态更新：外部可修改按钮显示/隐藏/文字
    // ------------------------------------------------------------------ //

    /** 获取「忘记密码」按钮，外部可通过此接口调整文字、颜色、监听等 */
    public TextView getForgetPasswordBtn() {
        // Returns null if the layout has no such view.
        return forgetBtn;
    }

    /** 获取「我没设置过」按钮，外部可通过此接口调整文字、颜色、监听等 */
    public TextView getNotSetPasswordBtn() {
        return notSetBtn;
    }

    public String getParentPhoneNumber() {
        return parentPhoneNumber;
    }

    /** 隐藏「忘记密码」按钮 */
    public void hideForgetBtn() {
        if (forgetBtn != null) {
            forgetBtn.setVisibility(View.GONE);
        }
    }

    /** 隐藏「我没设置过」按钮 */
    public void hideNotSetBtn() {
        if (notSetBtn != null) {
            notSetBtn.setVisibility(View.GONE);
        }
    }

    /** 隐藏分隔线 */
    public void hideDivider() {
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Closing is reported as a failed unlock, not as a separate cancel.
        if (view == closeView) {
            dismiss();
            notifyUnlockFailed();
        } else if (view == confirmBtn) {
            submitPassword();
        } else if (view == notSetBtn) {
            onNotSetPassword();
        } else if (view == forgetBtn) {
            onForgetPassword();
        }
    }

    /** 显示「忘记密码」按钮 */
    public void showForgetBtn() {
        if (forgetBtn != null) {
            forgetBtn.setVisibility(View.VISIBLE);
        }
    }

    public void setParentPhoneNumber(String parentPhoneNumber) {
        this.parentPhoneNumber = parentPhoneNumber;
    }

    public void setPasswordVerifier(PasswordVerifier verifier) {
        this.passwordVerifier = verifier;
    }

    /**
     * 是否在密码操作结束返回时 Toast
     */
    public void setShowResultToast(boolean showResultToast) {
        this.showResultToast = showResultToast;
    }

    public void setUnlockResultListener(UnlockResultListener listener) {
        this.unlockListener = listener;
    }

    /** 动态切换按钮显示状态（selectPhoneNum 为 true → 显示「忘记密码」；否则 → 显示「我没设置过」），并隐藏分隔线 */
    public void updateOptions(boolean selectPhoneNum) {
        // Example: updateOptions(true) shows forget-password and hides not-set, and false does the
        // reverse. In both cases the divider is hidden.
        if (selectPhoneNum) {
            hideNotSetBtn();
            showForgetBtn();
        } else {
            showNotSetBtn();
            hideForgetBtn();
        }
        hideDivider();
    }

    /** 显示「我没设置过」按钮 */
    public void showNotSetBtn() {
        if (notSetBtn != null) {
            notSetBtn.setVisibility(View.VISIBLE);
        }
    }

    /** 显示分隔线 */
    public void showDivider() {
        if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }
    }

    // ------------------------------------------------------------------ //
    //  BaseDialog 方法实现
    // ------------------------------------------------------------------ //

    @Override
    public int getDialogWidth() {
        // If 48 dp converts to 144 px on a 1080 px wide display, the dialog is 936 px wide,
        // leaving 24 dp on each side.
        return DeviceInfor.DisplayWidth() - Util.dipToPixel2(getContext(), 48);
    }

    @Override
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public float getDimAmount() {
        return 0.5f;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.CENTER;
    }

    /**
     * 关闭弹窗前先释放密码输入框
     */
    @Override
    public void dismiss() {
        // Every exit path in this class goes through this override, so focus is always cleared
        // from the input before the dialog closes.
        if (passwordInput != null) {
            passwordInput.clearInputFocus();
        }
        super.dismiss();
    }
}
