/*
 * Shows a centered reading-plan-finished dialog for the logged-in user named in its ReadPlanData.
 * setData() must run before the manager calls canShow() and showDialog(). showDialog() builds a
 * new BaseDialog on the current activity, fills it from the data in initView() and always reports
 * success. Dismissal, whether from the close button or otherwise, calls DialogManager.remove() so
 * the queue moves on.
 */
package com.torbedor.iReader.globalDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.globalDialog.bean.ReadPlanData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.BaseDialog;
import com.torbedor.read.edu.R;

public class ReadPlanFinishDialog implements View.OnClickListener, ICustomDialog {
    private Dialog dialog;
    private ReadPlanData readPlanData;
    private View contentView;

    private TextView middleTipView;
    private TextView detailDescView;
    private TextView bookView;
    private ImageView closeButton;

    private void initView(Dialog dialog) {
        contentView = dialog.getLayoutInflater().inflate(R.layout.dialog_read_plan_finish, null);
        detailDescView = contentView.findViewById(R.id.dialog_read_plan_finish_detail_desc);
        closeButton = contentView.findViewById(R.id.dialog_read_plan_finish_close);
        middleTipView = contentView.findViewById(R.id.dialog_read_plan_finish_middle_tip);
        bookView = contentView.findViewById(R.id.dialog_read_plan_finish_detail_book);
        closeButton.setOnClickListener(this);

        // The format puts the minute count just before a two-character suffix, so both spans run
        // from length - 2 - digits to length - 2. For readTimes 30 the text has 11 characters, and
        // the spans cover indexes 7 to 9, which hold "30".
        String text = String.format("任务详情：阅读%d分钟", readPlanData.readTimes);
        SpannableString span = new SpannableString(text);
        // 突出显示阅读分钟数
        span.setSpan(new ForegroundColorSpan(APP.getAppContext().getResources().getColor(com.apm.applog.R.color.colorAccent)),
                (text.length() - 2 - (String.valueOf(readPlanData.readTimes).length())), text.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Uses the same range as the color span and enlarges the number to 18dp converted to
        // pixels.
        span.setSpan(new AbsoluteSizeSpan(Util.dipToPixel(APP.getAppContext(), 18)), (text.length() - 2 - (String.valueOf(readPlanData.readTimes).length())), text.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        detailDescView.setText(span);
        middleTipView.setText(readPlanData.title);
        bookView.setText(readPlanData.bookName);
        dialog.setContentView(contentView);
    }

    @Override
    public boolean canShow() {
        // Requires a logged-in user, a non-empty receiveUsr equal to the current account, and a
        // current ActivityBase whose cover fragment manager reports no surface view; if any of
        // these is missing, the method returns false.
        if (PluginRely.isLoginSuccess() && readPlanData != null && !TextUtils.isEmpty(readPlanData.receiveUsr)) {
            Activity activity = APP.getCurrActivity();
            if (readPlanData.receiveUsr.equals(Account.getInstance().getkUser()) && activity != null && activity instanceof ActivityBase && !((ActivityBase) activity).getCoverFragmentManager().hasSurfaceView()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getPriority() {
        // Fixed priority value, the same one ReceivePraiseDialog returns.
        return 100;
    }

    @Override
    public boolean isShowing() {
        // False before the first showDialog(), since the dialog field is only assigned there.
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onClick(View view) {
        // Only the close button is registered with this listener in initView(), so other views
        // never reach dismiss() through here.
        if (view == closeButton) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public void setData(ReadPlanData data) {
        readPlanData = data;
    }

    @Override
    public boolean showDialog() {
        // A fresh dialog and view tree are created on every call. canShow() has already checked
        // that readPlanData is non-null, and initView() relies on that when it reads readTimes,
        // title and bookName.
        dialog = new BaseDialog(APP.getCurrActivity(), R.style.dialog_default) {
            @Override
            public void dismiss() {
                super.dismiss();
                // Hands control back to DialogManager, which clears its busy flags and tries to
                // show the next queued dialog.
                DialogManager.getInstance().remove(ReadPlanFinishDialog.this);
            }

            @Override
            public int getDialogHeight() {
                // The size is computed from this dialog's own context: 284dp high here and 310dp
                // wide below.
                return Util.dipToPixel(getDialog(ReadPlanFinishDialog.this).getContext(),284);
            }

            @Override
            public int getDialogWidth() {
                return Util.dipToPixel(getDialog(ReadPlanFinishDialog.this).getContext(),310);
            }

            @Override
            public int getDialogGravity() {
                return Gravity.CENTER;
            }
        };
        initView(dialog);
        dialog.show();
        return true;
    }


    /**
     * Static accessor the anonymous BaseDialog uses to reach this instance's dialog field.
     */
    public static Dialog getDialog(ReadPlanFinishDialog readPlanFinishDialog) {
        return  readPlanFinishDialog.dialog;
    }
}
