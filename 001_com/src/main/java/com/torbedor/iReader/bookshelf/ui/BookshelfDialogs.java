/*
 * Builds the bookshelf's modal dialogs on top of the host activity's AlertDialogController. Each
 * method first checks that the context is an ActivityBase and returns silently if it is not.
 * Otherwise it builds a content view, sets a footer listener on the controller and then shows the
 * dialog. The caller's listener is passed straight through, or wrapped so that event code 1 is
 * dropped and msg carries extra data such as the checkbox state or the entered folder name.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.EditDialogHelper;
import com.torbedor.read.edu.R;

/**
 * 书架dialog集合类
 */
public class BookshelfDialogs {

    public static void showMessageDialog(Context context, String title, final String messages, String negative, String positive, IDefaultFooterListener listener) {
        if (!(context instanceof ActivityBase)) {
            return;
        }
        AlertDialogController dialogController = ((ActivityBase) context).getAlertDialogController();
        TextView textView = new TextView(context);
        textView.setText(messages);
        textView.setTextColor(APP.getResources().getColor(R.color.color_A6222222));
        textView.setTextSize(14f);
        // Padding comes from the dp_24 and dp_12 dimension resources, already converted to pixels:
        // the larger value goes left and right, the smaller top and bottom.
        int padding24 = APP.getResources().getDimensionPixelSize(R.dimen.dp_24);
        int padding12 = APP.getResources().getDimensionPixelSize(R.dimen.dp_12);
        textView.setPadding(padding24, padding12, padding24, padding12);
        // The listener is set before showDialog, so it is already in place when the dialog
        // appears.
        dialogController.setListenerResult(listener);
        dialogController.showDialog(context, textView, title, negative, positive, true);

    }

    public static void showCheckboxDialog(Context context, String title, String message, String btnCancel, String btnOK, final IDefaultFooterListener listener, boolean visible) {
        if (!(context instanceof ActivityBase)) {
            return;
        }
        AlertDialogController dialogController = ((ActivityBase) context).getAlertDialogController();
        LayoutInflater mInflater = LayoutInflater.from(context);
        // The layout is inflated with a null parent, so no parent layout params are built for its
        // root here.
        ViewGroup dialogLayout = (ViewGroup) mInflater.inflate(R.layout.alert_delete_base, null);
        Util.applyAlertDialogCenterMargin(dialogLayout);

        // With a null or empty message, the text view keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(message)) {
            TextView content = (TextView) dialogLayout.findViewById(R.id.delete_source_show);
            content.setText(message);
        }
        final CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.delete_source_checkbox);
        // A hidden checkbox is only GONE, so its isChecked value is still read and passed to the
        // listener.
        if (!visible) {
            checkBox.setVisibility(View.GONE);
        }

        // The wrapper drops event code 1. For any other code it replaces msg with the checkbox's
        // Boolean checked state, so callers read that state from msg.
        dialogController.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object msg) {
                        if (which == 1) {
                            return;
                        }
                        if (listener != null) listener.onEvent(which, checkBox.isChecked());
                    }
                }
        );
        dialogController.showDialog(context, dialogLayout, title, btnCancel, btnOK, true);
    }


    public static void showConfirmDialog(Context context, String title, String messages, IDefaultFooterListener listener, boolean isCheckSelectedDefault) {
        // Supplies the app's cancel and OK strings and passes the last flag on as the
        // checkbox-visibility argument.
        showCheckboxDialog(context, title, messages, APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), listener, isCheckSelectedDefault);
    }

    /**
     * 显示文件夹名称输入框
     */
    public static void showFolderNameDialog(final Activity activity, String title, final IDefaultFooterListener listener) {
        if (!(activity instanceof ActivityBase)) {
            return;
        }
        AlertDialogController dialogController = ((ActivityBase) activity).getAlertDialogController();
        // The input field comes from EditDialogHelper with the new-folder hint text and the limit
        // argument 10.
        final EditText editText = EditDialogHelper.getView(activity, APP
                .getString(R.string.add_new_folder_name_hint_text), 10);
        dialogController.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object msg) {
                // The keyboard is hidden for every event code, before any of the early returns
                // below.
                UiUtil.hideVirtualKeyboard(activity, editText);
                if (which == 1)
                    return;
                String text = null;
                // Only code 11 reads the text. A name that is blank after trimming shows a toast
                // and returns without notifying the listener, so code 11 never delivers an empty
                // name. Every other code passes null.
                if (which == 11) {
                    text = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(text)) {
                        APP.showToast(APP.getString(R.string.bksh_folder_name_cant_null));
                        return;
                    }
                }
                if (listener != null)
                    listener.onEvent(which, text);
            }
        });
        dialogController.showDialog(activity, editText, title);
        // Posting to the handler delays the selection and keyboard request until the current
        // message has finished, which is after showDialog has returned.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                editText.setSelection(0);
                UiUtil.requestVirtualKeyboard(activity, editText);
            }
        });
    }

}
