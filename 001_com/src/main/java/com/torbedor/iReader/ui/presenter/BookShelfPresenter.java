/*
 * Runs the bookshelf screen's daily gift dialog, cloud-sync start-up and book downloads for its
 * fragment. onCreate builds the gift controller and download helper and registers for account
 * changes, which onDestroy undoes. onViewCreated and each real account switch run the once-per-day
 * gift check: it reads a per-user timestamp from SPHelper before asking the controller for a gift.
 * onResume may schedule sync to be enabled after a delay that grows with the grid's scroll offset.
 * onPause cancels that pending runnable and disables sync, so sync is switched off whenever the
 * screen pauses.
 */
package com.torbedor.iReader.ui.presenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.gift.GiftDialogController;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.cloud3.ui.CloudSyncGuide;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.DATE;

import app.core.BookDownloadHelper;
import app.core.ShelfBookHolder;
import app.core.GiftInfo;
import app.core.OnGiftLoadListener;

public class BookShelfPresenter extends FragmentPresenter<BookShelfFragment> implements IAccountChangeCallback {

    private BookDownloadHelper downloadHelper;
    private GiftDialogController giftController;
    /**
     * Holds the runnable that onResume last posted, so onPause can remove it from the application
     * handler before it fires; it stays null until onResume posts one.
     */
    private Runnable enableSyncRunnable;

    public BookShelfPresenter(BookShelfFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestGift and onAfterAccountChange both check this controller for null before they use
        // it.
        giftController = new GiftDialogController(getView());
        Account.getInstance().addAccountChangeListener(this);
        downloadHelper = new BookDownloadHelper();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Account.getInstance().removeAccountChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        checkGiftRequest();
    }

    /**
     * Returns true when a user name is present and either no request time is stored under
     * "gift_request_time" plus that name, or the stored time falls on a different day from the
     * fixed timestamp. An empty user name always gives false. Example: a time stored yesterday
     * gives true, and one stored earlier today gives false.
     */
    private static boolean shouldRequestGift() {
        String userName = Account.getInstance().getUserName();
        if (TextUtils.isEmpty(userName)) {
            return false;
        }

        long time = SPHelper.getInstance().getLong("gift_request_time" + userName, 0);
        if (time == 0 || !DATE.isSameDayOfMillis(DATE.getFixedTimeStamp(), time)) {
            return true;
        } else {
            return false;
        }
    }

    private void requestGift() {
        if (giftController == null) {
            return;
        }

        // A null GiftInfo is ignored, so the dialog is shown only when a gift arrived; the bitmap
        // is passed on without a check.
        giftController.requestGift(new OnGiftLoadListener() {
            @Override
            public void onGiftLoaded(GiftInfo getGiftOK, Bitmap bitmap) {
                if (getGiftOK == null) {
                    return;
                }

                giftController.setGift(getGiftOK, bitmap);
                giftController.show();
            }
        });
    }

    private void checkGiftRequest() {
        if (shouldRequestGift()) {
            requestGift();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The delayed enable job is removed before sync is disabled, so a runnable still pending
        // cannot switch sync back on after the pause.
        IreaderApplication.getInstance().getHandler().removeCallbacks(enableSyncRunnable);
        CloudSyncManager.getInstance().disableSync();
    }

    @Override
    public void onResume() {
        super.onResume();
        DialogManager.getInstance().showDialog();
        // The enable is scheduled only when the cloud-sync guide flag is set. The delay is 800 ms
        // when the offset is more than ten book heights, 0 ms at offset 0, and 500 ms otherwise.
        // Because the test is strict, an offset of exactly ten heights still gets 500 ms.
        if (SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE", false)) {
            final int offset = getView().getGridViewScrollOffset();
            int delay = 0;
            if (offset > BookImageView.VIEW_HEIGHT * 10) {
                delay = 800;
            } else if (offset == 0) {
                delay = 0;
            } else {
                delay = 500;
            }
            // The runnable is stored in enableSyncRunnable as it is posted and replaces any
            // earlier reference.
            IreaderApplication.getInstance().getHandler().postDelayed(enableSyncRunnable = new Runnable() {

                @Override
                public void run() {
                    CloudSyncManager.getInstance().enableSync();
                }
            }, delay);
        }
    }

    @Override
    public boolean onAfterAccountChange(String accountOld, String accountNew) {
        // A non-empty old account equal to the new one counts as no change, so the method returns
        // true early without touching the gift dialog.
        if (!TextUtils.isEmpty(accountOld) && accountOld.equals(accountNew)) {
            return true;
        }
        // Any gift dialog still showing for the previous account is dismissed before the gift
        // check runs for the new account.
        if (giftController != null && !giftController.isDestroyed() && giftController.isShowing()) {
            giftController.dismiss();
        }
        checkGiftRequest();
        // If login did not succeed, the method returns true before the flag is touched; only a
        // successful login sets CloudSyncGuide.newUserFlag and returns false.
        if (!PluginRely.isLoginSuccess()) {
            return true;
        }
        CloudSyncGuide.newUserFlag = true;
        return false;
    }

    @Override
    public boolean onBeforeAccountChange(String accountOld, String accountNew) {
        return false;
    }

    /**
     * Passes the shelf book straight to the helper created in onCreate, so call this only after
     * onCreate has run.
     */
    public void setBookShelfData(ShelfBookHolder bookInfo) {
        downloadHelper.download(bookInfo);
    }
}
