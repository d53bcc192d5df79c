/*
 * Popup that reports a finished reading plan: required minutes with the number highlighted, plan
 * title and book name, with only a close button. It follows the ICustomDialog flow of
 * ReadPlanDialog. canShow checks login, a matching receiver and a suitable activity. showDialog
 * builds a fixed-size BaseDialog, fills it through setupContent and shows it. Dismissing removes
 * it from DialogManager at once, with no delay. readPlanData must be set before showDialog.
 */
package app.dialog;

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
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.globalDialog.ICustomDialog;
import com.torbedor.iReader.globalDialog.bean.ReadPlanData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.BaseDialog;
import com.torbedor.read.edu.R;

public class ReadPlanFinishDialog implements View.OnClickListener, ICustomDialog {

    public Dialog dialog;
    public View contentView;

    public TextView detailDesc;
    public ImageView closeButton;
    public TextView middleTip;
    public TextView detailBook;
    public ReadPlanData readPlanData;

    /**
     * Fills the given dialog, which must be the one just built in showDialog.
     */
    private void setupContent(final Dialog dialog) {
        contentView = dialog.getLayoutInflater().inflate(R.layout.dialog_read_plan_finish, null);

        detailDesc = (TextView) contentView.findViewById(R.id.dialog_read_plan_finish_detail_desc);
        closeButton = (ImageView) contentView.findViewById(R.id.dialog_read_plan_finish_close);
        middleTip = (TextView) contentView.findViewById(R.id.dialog_read_plan_finish_middle_tip);
        detailBook = (TextView) contentView.findViewById(R.id.dialog_read_plan_finish_detail_book);

        closeButton.setOnClickListener(this);

        // readTimes goes through %d, so it must be an integer type.
        String desc = String.format("任务详情：阅读%d分钟", readPlanData.readTimes);

        SpannableString descSpanned = new SpannableString(desc);
        // The span covers just the minute digits. Example: readTimes 30 gives "任务详情：阅读30分钟". The
        // length is 11, so the span runs from 7 to 9, leaving out the trailing two characters
        // "分钟".
        descSpanned.setSpan(new ForegroundColorSpan(APP.getAppContext().getResources().getColor(R.color.colorAccent)),
                desc.length() - 2 - String.valueOf(readPlanData.readTimes).length(),
                desc.length() - 2,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The same digit range is also enlarged to 18 dp.
        descSpanned.setSpan(new AbsoluteSizeSpan(Util.dipToPixel(APP.getAppContext(), 18)),
                desc.length() - 2 - String.valueOf(readPlanData.readTimes).length(),
                desc.length() - 2,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        detailDesc.setText(descSpanned);
        middleTip.setText(readPlanData.title);
        detailBook.setText(readPlanData.bookName);

        dialog.setContentView(contentView);
    }

    @SuppressLint("DefaultLocale")
    public void setReadPlanData(ReadPlanData readPlanData) {
        this.readPlanData = readPlanData;
    }

    @Override
    public boolean canShow() {
        if (!PluginRely.isLoginSuccess()) {
            return false;
        }

        if (readPlanData == null || TextUtils.isEmpty(readPlanData.receiveUsr)) {
            return false;
        }

        Activity activity = APP.getCurrActivity();
        // Only the receiver named in the data may see the popup.
        if (!readPlanData.receiveUsr.equals(Account.getInstance().getUserKey())) {
            return false;
        }

        // Blocked unless the current activity is an ActivityBase whose cover fragment manager has
        // no surface view.
        if (activity == null
                || !(activity instanceof ActivityBase)
                || ((ActivityBase) activity).getCoverFragmentManager().hasSurfaceView()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isShowing() {
        if (dialog != null && dialog.isShowing()) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // The close button is the only view with a click listener.
        if (view == closeButton && dialog != null) {
            dialog.dismiss();
            return;
        }
    }

    @Override
    public boolean showDialog() {
        // Built on the current activity with the dialog_default style.
        dialog = new BaseDialog(APP.getCurrActivity(), R.style.dialog_default) {
            @Override
            public void dismiss() {
                super.dismiss();
                // Removed from the queue immediately on every dismiss.
                DialogManager.getInstance().remove(ReadPlanFinishDialog.this);
            }

            @Override
            public int getDialogWidth() {
                // The size is fixed at 310 × 284 dp, converted to pixels.
                return Util.dipToPixel(ReadPlanFinishDialog.this.dialog.getContext(), 310);
            }

            @Override
            public int getDialogHeight() {
                return Util.dipToPixel(ReadPlanFinishDialog.this.dialog.getContext(), 284);
            }

            @Override
            public int getDialogGravity() {
                return Gravity.CENTER;
            }
        };
        setupContent(dialog);
        dialog.show();
        // Always reports success once show has been called.
        return true;
    }

    @Override
    public int getPriority() {
        // Equal to ReadPlanDialog's priority.
        return 100;
    }
}
