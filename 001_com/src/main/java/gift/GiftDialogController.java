/*
 * Coordinates the bookshelf gift popup as a FragmentDialogTask. The caller fetches the gift
 * through requestGift and stores it with setGift. show checks availability before handing off to
 * the base class, and the canShow and showDialog overrides refuse to proceed without a gift and
 * build the GiftDialog lazily. Tapping the dialog's button opens the gift link after 500 ms,
 * logging the user in first if needed. clear then dismisses the dialog, unregisters the task and
 * drops the gift, bitmap and dialog.
 */
package gift;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.globalDialog.DialogManager;

import dialog.FragmentDialogTask;

import login.LoginHelper;

import page.PageLauncher;

import app.core.StringUtil;

public class GiftDialogController extends FragmentDialogTask<BookShelfFragment> {
    /** 礼品 */
    public GiftInfo gift;
    /** 礼品图片 */
    public Bitmap bitmap;
    /** 弹窗 */
    public GiftDialog dialog;

    /** 是否发起了登录 */
    public boolean loginPending = false;

    public GiftDialogController(BookShelfFragment fragment) {
        super(fragment);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A logged-in user with a session goes straight to the link. Otherwise login runs
            // first, with showGiftDelayed as its follow-up, and loginPending records that a login
            // was started.
            if (Account.getInstance().isLoggedIn()
                    && Account.getInstance().hasSession()) {
                showGiftDelayed();
            } else {
                BookShelfFragment fragment = getFragment();
                if (fragment == null) {
                    return;
                }
                loginPending = true;
                LoginHelper.loginWithAction(fragment.getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        showGiftDelayed();
                    }
                });
            }
        }
    };

    /** 延迟显示礼物 */
    private void showGiftDelayed() {
        // Without a link there is nothing to launch, and the dialog stays open.
        if (gift == null || StringUtil.isEmpty(gift.goUrl)) {
            return;
        }
        // The delayed launch runs on the application handler; gift is checked again there because
        // clear may have nulled it in the meantime.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gift == null) {
                    return;
                }
                PageLauncher.launch(URL.appendURLParam(gift.buildGiftUrl()));
                clear();
            }
        }, 500L);
    }

    @Override
    public void clear() {
        if (isShowing()) {
            dialog.dismiss();
        }
        // The task is removed from DialogManager with a delay of 650 ms.
        DialogManager.getInstance().remove(this, 650L);
        dialog = null;
        gift = null;
        bitmap = null;
    }

    @Override
    public void show() {
        if (isShowing()) {
            return;
        }
        // A gift is shown only when it has an image URL, the user has not closed it, and its image
        // file exists locally.
        if (gift == null || !isGiftAvailable(gift)) {
            return;
        }
        super.show();
    }

    public static boolean isGiftAvailable(GiftInfo gift) {
        if (gift == null || TextUtils.isEmpty(gift.imgUrl)) {
            return false;
        }
        return GiftHelper.canShowGift(gift, Account.getInstance().getUserName());
    }

    @Override
    public boolean canShow() {
        if (gift == null) {
            return false;
        }
        if (dialog != null && dialog.isShowing()) {
            return false;
        }
        return super.canShow();
    }



    public boolean hasGiftLink() {
        return gift != null && !TextUtils.isEmpty(gift.goUrl);
    }

    public void requestGift(BitmapCallback callback) {
        GiftManager.requestGift(callback);
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public boolean showDialog() {
        Fragment fragment = getFragment();
        // Returns false without a live fragment activity, so no dialog is built. Once built, the
        // dialog and its bitmap are reused on later calls.
        if (fragment == null || fragment.getActivity() == null) {
            return false;
        }
        if (dialog == null) {
            dialog = new GiftDialog(fragment.getActivity(), gift, bitmap, clickListener);
        }
        if (dialog != null) {
            dialog.show();
        }
        return true;
    }



    public String getGiftUrl() {
        // Throws NullPointerException when no gift is set, for example after clear.
        return gift.buildGiftUrl();
    }


    public boolean isLoginPending() {
        return loginPending;
    }

    /**
     * Only stores the values; an existing dialog keeps the gift and bitmap it was built with until
     * clear resets it.
     */
    public void setGift(GiftInfo gift, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.gift = gift;
    }

}
