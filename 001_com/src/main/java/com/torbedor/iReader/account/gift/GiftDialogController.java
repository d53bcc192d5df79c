package com.torbedor.iReader.account.gift;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.globalDialog.DialogManager;

import app.core.FragmentDialog;
import app.core.OnGiftLoadListener;
import app.core.GiftInfo;
import app.core.GiftPopupHelper;
import app.core.StringUtil;

/**
 * Shows the gift popup on the bookshelf. Gift data set by setGift stays here until dismiss() clears
 * it, and showing goes through the DialogManager queue.
 */
public class GiftDialogController extends FragmentDialog<BookShelfFragment> {

    private GiftInfo giftInfo;
    private GiftDialog dialog;
    private boolean pendingLogin = false;
    private Bitmap giftBitmap;

    /**
     * When logged in with a session, the button opens the jump URL at once. Otherwise it starts
     * login first and opens the URL in the login callback.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Account.getInstance().isLoggedIn() && Account.getInstance().hasSession()) {
                jumpToGiftUrl();
            } else {
                // With no attached fragment there is no activity to start login from, so the click
                // is dropped.
                BookShelfFragment fragment = getFragment();
                if (fragment == null) {
                    return;
                }

                pendingLogin = true;
                LoginLauncher.startLoginWithCallback(fragment.getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        jumpToGiftUrl();
                    }
                });
            }
        }
    };

    /**
     * A gift needs an image URL, and GiftPopupHelper must allow it for the current user name.
     */
    private static boolean isGiftValid(GiftInfo info) {
        if (info == null || TextUtils.isEmpty(info.imageUrl)) {
            return false;
        }

        String opId = Account.getInstance().getUserName();
        return GiftPopupHelper.shouldShowGift(info, opId);
    }

    public GiftDialogController(BookShelfFragment fragment) {
        super(fragment);
    }

    @Override
    public boolean canShow() {
        if (giftInfo == null) {
            return false;
        }

        if (dialog != null && dialog.isShowing()) {
            return false;
        }

        return super.canShow();
    }

    @Override
    public boolean showDialog() {
        BookShelfFragment fragment = getFragment();
        if (fragment == null || fragment.getActivity() == null) {
            return false;
        }

        // The dialog is built once and reused until dismiss() sets it to null. A setGift call after
        // that does not change the dialog already built.
        if (dialog == null) {
            FragmentActivity activity = fragment.getActivity();
            dialog = new GiftDialog(activity, giftInfo, giftBitmap, clickListener);
        }

        if (dialog != null) {
            dialog.show();
        }

        return true;
    }

    /**
     * 请求 gift 信息
     * @param callback 请求结果的回调
     */
    public void requestGift(OnGiftLoadListener callback) {
        GiftRequest.requestGift(callback);
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        if (isShowing()) {
            return;
        }

        if (giftInfo != null && isGiftValid(giftInfo)) {
            addToDialogManager();
        }
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
        }
        // State is cleared only after removal from DialogManager, so a later setGift and show
        // build a new dialog.
        DialogManager.getInstance().remove(this, 650);
        dialog = null;
        giftInfo = null;
        giftBitmap = null;
    }

    /** The bookshelf fragment this dialog belongs to is gone. */
    public boolean isDestroyed() {
        return getFragment() == null;
    }

    public boolean isPendingLogin() {
        return pendingLogin;
    }

    public boolean hasJumpUrl() {
        return giftInfo != null && !TextUtils.isEmpty(giftInfo.url);
    }

    /**
     * This throws when no gift is set, so check hasJumpUrl() first.
     */
    public String getJumpUrl() {
        return giftInfo.getJumpUrl();
    }

    private void jumpToGiftUrl() {
        if (giftInfo != null && !StringUtil.isEmpty(giftInfo.url)) {
            // The jump runs 500 ms later. By then dismiss() may already have cleared giftInfo, so it
            // is checked again.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (giftInfo == null) {
                        return;
                    }

                    OnlineLauncher.openUrl(URL.appendURLParam(giftInfo.getJumpUrl()));
                    // Closing after the jump clears the gift so it is not shown again.
                    dismiss(); // 跳转后移除
                }
            }, 500);
        }
    }

    public void setGift(GiftInfo giftInfo, Bitmap bitmap) {
        this.giftBitmap = bitmap;
        this.giftInfo = giftInfo;
    }
}
