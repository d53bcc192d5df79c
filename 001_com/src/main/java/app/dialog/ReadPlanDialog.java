/*
 * Popup that shows a class reading-plan assignment: title, class, teacher, book cover and an
 * optional teacher message. Its content comes from the ReadPlanData set beforehand, and it plugs
 * into DialogManager through ICustomDialog. canShow gates display on login, on the receiver and on
 * the current activity. showDialog builds a BaseDialog on the current activity, inflates the
 * layout and fills it. Tapping any content view opens the plan URL and sets jumped, which delays
 * removal from the dialog queue. The close button only dismisses. The show listener must be set
 * before showDialog, because it is attached only while the dialog is built.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.globalDialog.ICustomDialog;
import com.torbedor.iReader.globalDialog.bean.ReadPlanData;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.BaseDialog;
import com.torbedor.read.edu.R;

import router.PageRouter;

public class ReadPlanDialog implements View.OnClickListener, ICustomDialog {

    /**
     * Null until showDialog creates it.
     */
    public Dialog dialog;
    public View contentView;

    public TextView titleTip;
    public TextView gradeDesc;
    public TextView bookName;
    public TextView topTeacherName;
    public TextView teacherName;
    public TextView messageTip;
    public TextView bottomButton;
    public BookCoverView bookCover;
    public ImageView closeButton;

    /**
     * Must be non-null before showDialog, which reads its fields without checks.
     */
    public ReadPlanData readPlanData;
    public DialogInterface.OnShowListener showListener;

    /**
     * Set by a content click, then read by the dismiss override to choose a 650 ms or 0 ms removal
     * delay.
     */
    public boolean jumped = false;

    /**
     * Requires dialog to exist already, since the layout is inflated through its inflater.
     */
    private void bindViews() {
        contentView = dialog.getLayoutInflater().inflate(R.layout.dialog_read_plan, null);
        // Only the close button or a content tap closes the dialog.
        dialog.setCanceledOnTouchOutside(false);

        titleTip = (TextView) contentView.findViewById(R.id.dialog_read_plan_title_tip);
        gradeDesc = (TextView) contentView.findViewById(R.id.dialog_read_plan_grade_desc);
        bookName = (TextView) contentView.findViewById(R.id.dialog_read_plan_book_name);
        bookCover = (BookCoverView) contentView.findViewById(R.id.dialog_read_plan_book_cover);
        topTeacherName = (TextView) contentView.findViewById(R.id.dialog_read_plan_top_teacher_name);
        teacherName = (TextView) contentView.findViewById(R.id.dialog_read_plan_teacher_name);
        messageTip = (TextView) contentView.findViewById(R.id.dialog_read_plan_message_tip);
        bottomButton = (TextView) contentView.findViewById(R.id.dialog_read_plan_bottom_btn);
        closeButton = (ImageView) contentView.findViewById(R.id.dialog_read_plan_finish_close);

        bookCover.setOnClickListener(this);
        bookName.setOnClickListener(this);
        teacherName.setOnClickListener(this);
        messageTip.setOnClickListener(this);
        bottomButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        dialog.setContentView(contentView);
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
        // Only the user named as receiver may see the plan.
        if (!readPlanData.receiveUsr.equals(Account.getInstance().getUserKey())) {
            return false;
        }

        // The dialog is blocked when the current activity is not an ActivityBase or its cover
        // fragment manager holds a surface view.
        if (activity == null
                || !(activity instanceof ActivityBase)
                || ((ActivityBase) activity).getCoverFragmentManager().hasSurfaceView()) {
            return false;
        }
        return true;
    }

    public ReadPlanData getReadPlanData() {
        return readPlanData;
    }

    public void setReadPlanData(ReadPlanData readPlanData) {
        this.readPlanData = readPlanData;
    }

    /**
     * Two dialogs are equal only when both carry non-null ReadPlanData that compare equal. A
     * dialog with null data equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof ReadPlanDialog) {
            ReadPlanDialog right = (ReadPlanDialog) obj;
            if (readPlanData != null) {
                if (right.getReadPlanData() == null) {
                    return false;
                }
                return right.getReadPlanData().equals(readPlanData);
            }
        }
        return false;
    }

    /**
     * Stored here and attached only in showDialog.
     */
    public void setOnShowListener2(DialogInterface.OnShowListener listener) {
        this.showListener = listener;
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return;
        }
        if (view == bottomButton
                || view == bookCover
                || view == bookName
                || view == messageTip
                || view == teacherName) {
            // An empty url falls back to the task-detail page for the class. Example: classId 42
            // gives URL_BASE_PHP + the task path + "&classId=42".
            String url = TextUtils.isEmpty(readPlanData.url) ? (URL.URL_BASE_PHP + "/zybk/classRoom/taskDeatil&classId=" + readPlanData.classId) : readPlanData.url;
            PageRouter.openUrl(APP.getCurrActivity(), URL.appendURLParam(url), new Bundle());
            // Set before dismiss so the dismiss override sees it and applies the 650 ms delay.
            jumped = true;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public boolean showDialog() {
        Activity curActivity = APP.getCurrActivity();
        if (curActivity == null) {
            return false;
        }
        // Dismissing always removes this instance from the DialogManager queue as well.
        dialog = new BaseDialog(curActivity) {
            @Override
            public void dismiss() {
                super.dismiss();
                // 跳转后延迟移出弹窗队列
                DialogManager.getInstance().remove(ReadPlanDialog.this, jumped ? 650L : 0L);
            }

            @Override
            public int getDialogWidth() {
                // Fixed width of 310 dp, converted to pixels for the dialog's context.
                return Util.dipToPixel(ReadPlanDialog.this.dialog.getContext(), 310);
            }

            @Override
            public int getDialogGravity() {
                return Gravity.CENTER;
            }
        };
        dialog.setOnShowListener(showListener);

        bindViews();

        titleTip.setText(readPlanData.title);
        gradeDesc.setText(readPlanData.className);
        topTeacherName.setText(String.format("%s老师", readPlanData.tName));
        bookName.setText(readPlanData.bookName);

        Util.setCover(bookCover, K12Rely.getCoverUrl(readPlanData.bookId));
        // The level badge appears only when non-empty. Example: "3" shows as "3级".
        if (readPlanData.bookLevel != null && !TextUtils.isEmpty(readPlanData.bookLevel)) {
            bookCover.setTitle(readPlanData.bookLevel + "级");
        }
        // The teacher name and message are shown or hidden together.
        if (TextUtils.isEmpty(readPlanData.message)) {
            messageTip.setVisibility(View.GONE);
            teacherName.setVisibility(View.GONE);
        } else {
            teacherName.setVisibility(View.VISIBLE);
            messageTip.setVisibility(View.VISIBLE);
            messageTip.setText(readPlanData.message);
        }
        bottomButton.setText(readPlanData.button);
        dialog.show();
        // Returns false only when there is no current activity.
        return true;
    }

    @Override
    public int getPriority() {
        // The same priority as ReadPlanFinishDialog, so the comparator ranks them equal.
        return 100;
    }
}
