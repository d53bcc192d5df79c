/*
 * Shows a reading-plan push as a centered modal dialog on the current activity, filled from the
 * ReadPlanData given through setData. setData must come before showDialog, which reads mData
 * fields directly. Each showDialog call builds a fresh dialog, binds views with initViews, then
 * shows it. Clicking any navigation view opens the plan page and dismisses. Every dismissal
 * removes this object from DialogManager. Equality follows the data, so dialogs whose data share a
 * url count as the same.
 */
package com.torbedor.iReader.globalDialog;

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
import com.torbedor.iReader.globalDialog.bean.ReadPlanData;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.BaseDialog;
import com.torbedor.read.edu.R;

import app.core.PageRouter;

public class ReadPlanDialog implements View.OnClickListener, ICustomDialog {

    /**
     * Null until showDialog creates it, so isShowing and onClick check it first.
     */
    private Dialog mDialog;
    private ReadPlanData mData;
    private TextView mTitleTipTV;
    private TextView mGradeNameTV;
    private TextView mBookNameTV;
    private BookCoverView mCoverIV;
    private TextView mTeacherTV;
    private TextView mTeacherMsgTV;
    private TextView mMsgTipTV;
    private TextView mBottomBtnTV;
    private ImageView mCloseIV;
    /**
     * Only attached when showDialog builds the dialog, so setting it afterwards does not reach a
     * dialog already shown.
     */
    private DialogInterface.OnShowListener mOnShowListener;
    private View mContentView;
    /**
     * Set by a navigation click and never reset; the overridden dismiss reads it to pick the
     * removal delay.
     */
    private boolean isClick;

    /**
     * Must run after mDialog exists, because it inflates with the dialog's inflater and installs
     * the result as its content view.
     */
    private void initViews() {
        mDialog.setCanceledOnTouchOutside(false);
        mContentView = mDialog.getLayoutInflater().inflate(R.layout.dialog_read_plan, null);
        mTitleTipTV = (TextView) mContentView.findViewById(R.id.dialog_read_plan_title_tip);
        mGradeNameTV = (TextView) mContentView.findViewById(R.id.dialog_read_plan_grade_desc);
        mBookNameTV = (TextView) mContentView.findViewById(R.id.dialog_read_plan_book_name);
        mCoverIV = (BookCoverView) mContentView.findViewById(R.id.dialog_read_plan_book_cover);
        mTeacherTV = (TextView) mContentView.findViewById(R.id.dialog_read_plan_top_teacher_name);
        mTeacherMsgTV = (TextView) mContentView.findViewById(R.id.dialog_read_plan_teacher_name);
        mMsgTipTV = (TextView) mContentView.findViewById(R.id.dialog_read_plan_message_tip);
        mBottomBtnTV = (TextView) mContentView.findViewById(R.id.dialog_read_plan_bottom_btn);
        mCloseIV = (ImageView) mContentView.findViewById(R.id.dialog_read_plan_finish_close);

        // The cover, book name, teacher message, message text and bottom button share one handler;
        // the title, grade and top teacher name get no listener.
        mCoverIV.setOnClickListener(this);
        mBookNameTV.setOnClickListener(this);
        mTeacherMsgTV.setOnClickListener(this);
        mMsgTipTV.setOnClickListener(this);
        mBottomBtnTV.setOnClickListener(this);
        mCloseIV.setOnClickListener(this);

        mDialog.setContentView(mContentView);
    }

    @Override
    public boolean canShow() {
        if (PluginRely.isLoginSuccess() && mData != null && !TextUtils.isEmpty(mData.receiveUsr)) {
            Activity pCurActivity = APP.getCurrActivity();
            String msgKuser = Account.getInstance().getkUser();
            if (mData.receiveUsr.equals(msgKuser) && pCurActivity != null && pCurActivity instanceof ActivityBase && !((ActivityBase) pCurActivity).getCoverFragmentManager().hasSurfaceView()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ReadPlanDialog) || mData == null) {
            return false;
        }
        ReadPlanDialog pd = (ReadPlanDialog) obj;
        if (pd.getData() == null) {
            return false;
        }
        return pd.getData().equals(mData);
    }

    public ReadPlanData getData() {
        return mData;
    }

    @Override
    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    @Override
    public void onClick(View v) {
        // When the dialog is not showing, the close view falls through, but it matches none of the
        // views below, so nothing happens.
        if (v == mCloseIV) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                return;
            }
        }
        if (v == mBottomBtnTV || v == mCoverIV || v == mBookNameTV || v == mMsgTipTV || v == mTeacherMsgTV) {
            // With an empty url, a class task page is built from classId; e.g. classId "42" yields
            // URL_BASE_PHP, the fixed path and classId=42.
            final String url = TextUtils.isEmpty(mData.url) ? (URL.URL_BASE_PHP + "/zybk/classRoom/taskDeatil&classId=" + mData.classId) : mData.url;
            PageRouter.openUrl(APP.getCurrActivity(), URL.appendURLParam(url), new Bundle());
            // Set before dismiss so the overridden dismiss sees the click and delays removal.
            isClick = true;
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

    public void setData(ReadPlanData data) {
        mData = data;
    }

    public void setOnShowListener(DialogInterface.OnShowListener onShowListener) {
        mOnShowListener = onShowListener;
    }

    @Override
    public boolean showDialog() {
        Activity pCurActivity = APP.getCurrActivity();
        if (pCurActivity == null) {
            return false;
        }
        (mDialog = new BaseDialog(pCurActivity) {

            @Override
            public void dismiss() {
                super.dismiss();
                // Removal waits 650 ms after a navigation click and is immediate for the close
                // icon.
                DialogManager.getInstance().remove(ReadPlanDialog.this, isClick ? 650L : 0L);
            }

            @Override
            public int getDialogWidth() {
                // Fixed width of 310 dp, converted to pixels for the dialog's context.
                return Util.dipToPixel(mDialog.getContext(), 310);
            }

            @Override
            public int getDialogGravity() {
                return Gravity.CENTER;
            }
        }).setOnShowListener(mOnShowListener);
        initViews();
        mTitleTipTV.setText(mData.title);
        mGradeNameTV.setText(mData.className);
        // Appends a fixed teacher suffix; a null tName is formatted as the text "null".
        mTeacherTV.setText(String.format("%s老师", mData.tName));
        mBookNameTV.setText(mData.bookName);
        Util.setCover(mCoverIV, K12Rely.getCoverUrl(mData.bookId));
        String level = mData.bookLevel;
        // The level tag is set only for a non-empty bookLevel; e.g. "3" shows as 3 followed by the
        // level suffix.
        if (level != null && !TextUtils.isEmpty(level)) {
            mCoverIV.setTagText(mData.bookLevel + "级");
        }
        // With no message, both the message and its teacher header are hidden; otherwise both are
        // shown and the message text is set.
        if (TextUtils.isEmpty(mData.message)) {
            mMsgTipTV.setVisibility(View.GONE);
            mTeacherMsgTV.setVisibility(View.GONE);
        } else {
            mTeacherMsgTV.setVisibility(View.VISIBLE);
            mMsgTipTV.setVisibility(View.VISIBLE);
            mMsgTipTV.setText(mData.message);
        }
        mBottomBtnTV.setText(mData.button);
        mDialog.show();
        return true;
    }

    @Override
    public int getPriority() {
        return 100;
    }
}
