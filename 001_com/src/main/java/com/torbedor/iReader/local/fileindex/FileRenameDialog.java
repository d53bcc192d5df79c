/*
 * Shows a rename prompt as soon as it is constructed. On confirm it renames a book file within its
 * folder, keeps the extension, and reports the new path through RenameCallback. The context must
 * be both an ActivityBase and an Activity because it is cast to each. Nothing is shown when the
 * original name, folder path or initial name is null.
 */
package com.torbedor.iReader.local.fileindex;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.EditDialogHelper;
import com.torbedor.read.edu.R;

import app.core.BookFileManager;

public class FileRenameDialog {
    private String initialName;
    private String originalName;
    private String filePath;
    private RenameCallback listener;
    private Context context;
    public FileRenameDialog(Context mContext, String mOriginalName, String mFilePath, String mInitialName, RenameCallback mListener) {
        context = mContext;
        originalName = mOriginalName;
        filePath = mFilePath;
        initialName = mInitialName;
        listener = mListener;

        showRenameDialog();
    }

    private void showRenameDialog() {
        if (originalName == null || filePath == null || initialName == null) {
            return;
        }

        AlertDialogController listFooterDialog = ((ActivityBase) context)
                .getAlertDialogController();
        final EditText editText = EditDialogHelper.getView((Activity) context,
                50);

        // The keyboard is hidden for every footer event. Event 1 returns at once, 11 is the
        // confirm path, and other values do nothing more.
        IDefaultFooterListener footerListener = new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object data) {
                UiUtil.hideVirtualKeyboard(context, editText);
                if (which == 1) {
                    return;
                }
                if (which == 11) {
                    String rename = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(rename)) {// 名称为空
                        APP.showToast(APP
                                .getString(R.string.tip_input_null));
                        return;
                    } else if (initialName.equals(rename)) {// 名称未更改
                        return;
                    }
                    BookFileManager bfManager = new BookFileManager();
                    String name = FILE.getName(originalName);
                    String extc = FILE.getExt(name);
                    // filePath is joined directly to the new name, so it must end with a
                    // separator. For example, rename "novel" with extension "txt" becomes filePath
                    // + "novel.txt".
                    String newPath = filePath + rename + "." + extc;
                    // If the target already exists, the method shows the failure toast and never
                    // attempts the rename.
                    if (FILE.isExist(newPath)) {
                        APP.showToast(APP
                                .getString(R.string.tip_local_file_rename_fail));
                        return;
                    }

                    if (!bfManager.rename(originalName,
                            newPath)) {
                        APP.showToast(R.string.tip_local_file_rename_fail);
                        return;
                    }
                    // The callback fires only after a successful rename, and the listener may be
                    // null.
                    if (listener != null) {
                        listener.onRenamed(newPath);
                    }
                }
            }
        };
        editText.setText(initialName);
        listFooterDialog.setListenerResult(footerListener);
        listFooterDialog.showDialog(context, editText,
                APP.getString(R.string.rename));

        // 延时作用，获取当前view运算的参数信息
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // 设置EditText光标默认的位置
                if (!TextUtils.isEmpty(initialName)) {
                    // Runs later on the handler, after showDialog has placed the field. The cursor
                    // goes to the end of the initial name but no further than the edit_Length
                    // resource, so a longer name leaves it at that limit.
                    editText.setSelection(initialName.length() <= APP
                            .getResources().getInteger(R.integer.edit_Length) ? initialName
                            .length() : APP.getResources().getInteger(
                            R.integer.edit_Length));
                } else {
                    editText.setSelection(0);
                }

                // The keyboard is requested within the same posted task, after the selection is
                // set.
                UiUtil.requestVirtualKeyboard(context, editText);
            }
        });
    }

    public interface RenameCallback {
        public void onRenamed(String newPath);
    }
}
