/*
 * Shows a one-time cloud sync guide dialog over the bookshelf fragment, coordinated through
 * DialogManager. A caller first marks the guide pending. canShow then allows display only while
 * that flag is set, the "KEY_CLOUD_SYNC_GUIDE" preference is still false and the fragment has an
 * activity. showDialog builds the dialog lazily from the cloud_window layout. Dismissing it
 * records the preference and enables sync through CloudSyncManager when the guide is still
 * pending, then drops the view references.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.FragmentDialog;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.read.edu.R;

public class CloudSyncGuide extends FragmentDialog<BookShelfFragment> {

    private final static String KEY_NEW_USER_TAG = "cloud_new_user_tag";

    public static boolean syncGuideFlag;
    public static boolean newUserFlag;

    private ViewGroup bookRoot;
    private ZYDialog dialog;
    private ImageView closeButton;
    private ImageView cloudImage;
    private TextView hintText;
    private TextView knowButton;
    private View dialogView;
    private boolean pendingGuide;

    public CloudSyncGuide(BookShelfFragment view) {
        super(view);
    }

    public void cancelPendingGuide() {
        // Clearing the flag first means the dismiss below does not enable sync, and the dialog's
        // listener does not record the guide as seen.
        pendingGuide = false;
        dismiss();
    }

    public void markPendingGuide() {
        pendingGuide = true;
    }

    public void showGuideDialog() {
        addToDialogManager();
    }

    /**
     * Only a true value is stored; passing false leaves any earlier stored value unchanged.
     */
    public static void setNewUserFlag(boolean newUserFlagTemp) {
        if (newUserFlagTemp) {
            SPHelper.getInstance().setBoolean(KEY_NEW_USER_TAG, true);
        }
    }

    @Override
    public boolean canShow() {
        // This preference becomes true when a pending guide's dialog is dismissed, so the guide is
        // shown at most once.
        boolean hasGuide = SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE", false);
        if (!hasGuide && pendingGuide) {
            Fragment fragment = getFragment();
            if (fragment != null && fragment.getActivity() != null) {
                return super.canShow();
            }
        }
        return false;
    }

    @Override
    public boolean isShowing() {
        return null != dialog && dialog.isShowing();
    }

    @Override
    public void dismiss() {
        // Called both for an explicit close and from the dialog's dismiss listener; nulling dialog
        // below makes the listener's null check skip a second pass.
        if (isShowing()) {
            dialog.dismiss();
        }

        if (pendingGuide) {
            CloudSyncManager.getInstance().enableSync();
        }

        // Clearing these makes the next showDialog inflate a fresh view and dialog.
        dialog = null;
        dialogView = null;
        cloudImage = null;
        knowButton = null;
        closeButton = null;
        DialogManager.getInstance().remove(this);
    }

    @Override
    public boolean showDialog() {

        Fragment fragment = getFragment();

        if (fragment != null && fragment.getActivity() != null) {
            // Built once and reused until dismiss clears it.
            if (dialog == null) {

                dialogView = View.inflate(fragment.getActivity(), R.layout.cloud_window, null);
                cloudImage = (ImageView) dialogView.findViewById(R.id.cloud_image);
                knowButton = (TextView) dialogView.findViewById(R.id.cloud_btn_know);
                closeButton = (ImageView) dialogView.findViewById(R.id.cloud_close);
                bookRoot = (ViewGroup) dialogView.findViewById(R.id.cloud_book_root);
                hintText = (TextView) dialogView.findViewById(R.id.cloud_hint_backup);

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button and the close area both close the guide the same way.
                        if (v.getId() == R.id.cloud_btn_know) {
                            dismiss();
                        } else if (v.getId() == R.id.cloud_close_layout) {
                            dismiss();
                        }
                    }
                };
                dialogView.findViewById(R.id.cloud_close_layout).setOnClickListener(listener);
                knowButton.setOnClickListener(listener);

                dialog = ZYDialog.newDialog(fragment.getActivity()).setTheme(R.style.search_Dialog).setWindowFormat(PixelFormat.TRANSLUCENT).setGravity(Gravity.CENTER).setTransparent(true).setRootView(dialogView).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInter) {
                        if (pendingGuide) {
                            SPHelper.getInstance().setBoolean("KEY_CLOUD_SYNC_GUIDE", true);
                        }
                        // A dialog closed other than through dismiss() still has this field set,
                        // so the full cleanup runs here.
                        if (dialog != null) {
                            dismiss();
                        }
                    }
                });
            }

            if (!isShowing()) {

                boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;

                dialog.show();


            }
            // True whenever an activity is available, including when the dialog was already
            // showing.
            return true;
        }
        return false;
    }

}
