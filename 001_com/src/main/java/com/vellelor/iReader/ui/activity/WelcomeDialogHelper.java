/*
 * Gathers the welcome-screen consent logic: a network-use reminder dialog and its remembered
 * choice, a user-agreement and privacy dialog with two tappable policy links, and a 24-hour record
 * of when the privacy terms were declined. Saved choices live in SPHelper under net_warn_key and
 * disagree_privacydialog_time. netWarnShown and privacyDialogStatus are static in-memory flags
 * that last only for the current process. Both dialog builders show their dialog at once, block
 * the back key and return the controller so the caller can dismiss it.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import app.core.PageRouter;

public class WelcomeDialogHelper {
    public static final int STATE_NONE = 0;

    public static final int STATE_AGREED = 1;

    /**
     * Not persisted; isNetWarnOrShown treats it like the saved choice.
     */
    public static boolean netWarnShown = false;

    /**
     * Holds STATE_NONE or STATE_AGREED and starts at STATE_NONE.
     */
    public static int privacyDialogStatus = STATE_NONE;

    /**
     * 判断是否已记录网络提醒选择
     */
    public static boolean isNetWarnEnabled() {
        // Returns false until recordNetWarnAllowed stores true; nothing in this class resets it.
        return SPHelper.getInstance().getBoolean("net_warn_key", false);
    }

    /**
     * 判断是否已记录网络提醒选择，或已在内存中标记
     */
    public static boolean isNetWarnOrShown() {
        // The non-short-circuit | always reads the stored flag, and the result is the same as with
        // ||.
        return (isNetWarnEnabled() | netWarnShown);
    }

    /**
     * 记录当前时间为用户拒绝隐私政策的时间
     */
    public static void recordPrivacyDisagree() {
        // Stores wall-clock milliseconds, which isPrivacyDialogRecent later compares against.
        SPHelper.getInstance().setLong("disagree_privacydialog_time", System.currentTimeMillis());
    }

    /**
     * 判断用户是否在一天内拒绝过隐私政策
     */
    public static boolean isPrivacyDialogRecent() {
        boolean isRecent = false;
        // 0 is the default when nothing was recorded, and that case is never recent.
        long lastShownTime = SPHelper.getInstance().getLong("disagree_privacydialog_time", 0);
        if (lastShownTime > 0) {
            long currentTime = System.currentTimeMillis();
            // abs keeps a clock set back before the stored time inside the window. For example, a
            // refusal 3 hours ago gives 10,800,000 ms, under the 86,400,000 ms limit, so it is
            // recent; one 25 hours ago is not.
            long disagreeTime = Math.abs(currentTime - lastShownTime);
            long limitTime = 24 * 60 * 60 * 1000L;
            if (disagreeTime < limitTime) {
                isRecent = true;
            }
        }
        return isRecent;
    }

    /**
     * 网络提醒对话框
     */
    public static AlertDialogController createNetWarnDialog(Context context, String title, String msg, String positionButtonName, String negativeButtonName, final IDefaultFooterListener listener) {
        AlertDialogController alertDialogController = new AlertDialogController();
        // Inflated with the application context rather than the caller's, and without a parent
        // until the controller shows it.
        ViewGroup view = (ViewGroup) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.alert_net_warn, null);
        final CheckBox deleteSourceCheckbox = (CheckBox) view.findViewById(R.id.delete_source_checkbox);

        IDefaultFooterListener result = new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object data) {
                if (listener != null) {
                    // The listener's data is a Boolean: the checkbox state when the box is
                    // visible, or true when the layout hides it.
                    boolean remind = deleteSourceCheckbox.getVisibility() == View.VISIBLE ? deleteSourceCheckbox.isChecked() : true;
                    listener.onEvent(which, remind);
                }
            }
        };
        // A non-empty msg replaces the checkbox's layout text; an empty or null one keeps it.
        if (!TextUtils.isEmpty(msg)) {
            deleteSourceCheckbox.setText(msg);
        }

        alertDialogController.setListenerResult(result);
        alertDialogController.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes BACK, so the dialog cannot be dismissed with the back
                // key and the user must press a button.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        alertDialogController.showDialog(context, view, title, positionButtonName, negativeButtonName, false);
        return alertDialogController;
    }

    /**
     * 生成用户协议与隐私政策对话框
     */
    public static AlertDialogController createUserAgreementDialog(Activity activity, String title, String msg, String positionButtonName, String negativeButtonName, final IDefaultFooterListener listener) {
        AlertDialogController alertDialogController = new AlertDialogController();
        ViewGroup view = (ViewGroup) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.alert_user_agreement, null);
        applyAgreementLinks(view, msg);

        // Unlike the network dialog, this one installs the caller's listener unwrapped, so it
        // receives the controller's own data.
        final IDefaultFooterListener footerListener = listener;
        IDefaultFooterListener result = footerListener;
        alertDialogController.setListenerResult(result);
        alertDialogController.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        alertDialogController.showNetDialog(activity, view, title, positionButtonName, negativeButtonName, false, false);
        return alertDialogController;
    }

    /**
     * Fills the layout's content container with a fixed sequence of rows: thanks, the permission
     * title with its text, a storage heading and detail, a phone heading and detail, and then msg
     * with its policy links. Headings use opaque near-black text, and details use a translucent
     * grey with alpha 0xa6.
     */
    private static void applyAgreementLinks(View view, String msg) {
        LinearLayout container = (LinearLayout) view.findViewById(com.apm.applog.R.id.content);
        Util.applyAlertDialogCenterMargin(container);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tvThanks = new TextView(APP.getAppContext());
        tvThanks.setText(APP.getString(R.string.zz_tip_msg_permission_thanks));
        tvThanks.setTextColor(0xff222222);
        tvThanks.getPaint().setFakeBoldText(true);
        tvThanks.setTextSize(16f);
        container.addView(tvThanks, p);

        TextView tvPermissionTitle = new TextView(APP.getAppContext());
        tvPermissionTitle.setText(APP.getString(R.string.zz_dialog_permission_title) + "\n" + APP.getString(R.string.zz_tip_msg_permission_text));
        tvPermissionTitle.setTextColor(0xa6222222);
        tvPermissionTitle.setTextSize(16f);
        container.addView(tvPermissionTitle, p);

        TextView tvPermissionSdcard = new TextView(APP.getAppContext());
        tvPermissionSdcard.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard));
        tvPermissionSdcard.setTextColor(0xff101010);
        tvPermissionSdcard.setTextSize(16f);
        container.addView(tvPermissionSdcard, p);
        TextView tvPermissionSdcard1 = new TextView(APP.getAppContext());
        tvPermissionSdcard1.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard1));
        tvPermissionSdcard1.setTextColor(0xa6222222);
        tvPermissionSdcard1.setTextSize(16f);
        container.addView(tvPermissionSdcard1, p);

        TextView tvPermissionPhone = new TextView(APP.getAppContext());
        tvPermissionPhone.setText(APP.getString(R.string.zz_tip_msg_permission_phone));
        tvPermissionPhone.setTextColor(0xff101010);
        tvPermissionPhone.setTextSize(16f);
        container.addView(tvPermissionPhone, p);
        TextView tvPermissionPhone1 = new TextView(APP.getAppContext());
        tvPermissionPhone1.setText(APP.getString(R.string.zz_tip_msg_permission_phone1));
        tvPermissionPhone1.setTextColor(0xa6222222);
        tvPermissionPhone1.setTextSize(16f);
        container.addView(tvPermissionPhone1, p);

        TextView tvAgreement = new TextView(APP.getAppContext());
        tvAgreement.setTextColor(0xa6222222);
        tvAgreement.setTextSize(16f);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p2.topMargin = Util.dipToPixel2(10);
        p2.bottomMargin = Util.dipToPixel2(10);
        container.addView(tvAgreement, p2);

        // Each indexOf finds the first occurrence of its phrase in msg, and the span lengths are
        // fixed in characters: 9 for the plain privacy name, 11 for the plain agreement name, and
        // 11 and 13 for their bracketed forms. When msg holds only the bracketed form, the plain
        // name is found one character after the opening bracket.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(msg);
        int start = msg.indexOf("蓝鲸读物坊隐私政策");
        int start2 = msg.indexOf("蓝鲸读物坊用户使用协议");
        int start1 = msg.indexOf("《蓝鲸读物坊隐私政策》");
        int start3 = msg.indexOf("《蓝鲸读物坊用户使用协议》");
        final int linkColor = APP.getResources().getColor(R.color.color_common_text_accent);

        // Tapping the privacy name opens a fixed policy page in a new activity started from
        // whichever activity is current.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isEnablePull", false); // 禁用下拉
                PageRouter.openUrlWithNewActivity(APP.getCurrActivity(), "https://agreement.example/agreement-service/formal/kindergarten_through_twelfth_grade/17bc4686-0740-4b7d-9a98-113b7d99e50d.html", bundle, -1, true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Setting linkColor before super makes ClickableSpan's default styling paint the
                // link in the accent colour and underline it.
                ds.linkColor = linkColor;
                super.updateDrawState(ds);
            }
        }, start, start + 9, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Only colours the bracketed privacy name; the clickable part is the plain-name range,
        // which lies inside the brackets.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(linkColor), start1, start1 + 11, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Second link, over the user-agreement name, opening its own page in the same way.
        spannableStringBuilder.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isEnablePull", false); // 禁用下拉
                PageRouter.openUrlWithNewActivity(APP.getCurrActivity(), "https://agreement.example/agreement-service/formal/kindergarten_through_twelfth_grade/70d249a5-2455-45a0-a832-a0527fab46c5.html", bundle, -1, true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.linkColor = linkColor;
                super.updateDrawState(ds);
            }
        }, start2, start2 + 11, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Colours the bracketed user-agreement name, which is two characters longer than the plain
        // name inside it.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(linkColor), start3, start3 + 13, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tvAgreement.setText(spannableStringBuilder);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 记录用户已允许连接
     */
    public static void recordNetWarnAllowed() {
        // Persists the allow choice so isNetWarnEnabled and isNetWarnOrShown return true on later
        // launches.
        SPHelper.getInstance().setBoolean("net_warn_key", true);
    }
}
