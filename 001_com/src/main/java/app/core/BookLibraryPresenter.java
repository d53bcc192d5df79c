/*
 * Keeps the book library fragment's channel tabs in step with the channel store and the signed-in
 * account. handleMessage reacts to two message codes by refreshing the view or by reapplying the
 * saved "channel_my" list with the preferred index. The account callback clears and reloads
 * channel data and sets a flag that onResume reads. onResume then reapplies channels on the first
 * resume and after any account switch, and clears the flag.
 */
package app.core;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.ArrayList;

public class BookLibraryPresenter extends FragmentPresenter<BookLibraryFragment> implements IAccountChangeCallback {
    /**
     * Set after the first apply in onResume, so later resumes skip the work unless the account
     * changed.
     */
    private boolean loaded = false;
    private boolean accountChanged = false;

    public BookLibraryPresenter(BookLibraryFragment bookLibraryFragment) {
        super(bookLibraryFragment);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Stays true for both handled codes even when the view is detached, so those messages are
        // consumed and never reach the superclass.
        boolean succeed = true;
        switch (message.what) {
            case 910030:
                if (isViewAttached()) {
                    ((BookLibraryFragment) getView()).refreshView();
                    break;
                }
                break;
            case 910041:
                if (isViewAttached()) {
                    ((BookLibraryFragment) getView()).applyChannels(
                            (ArrayList) ChannelManager.getInstance().getFinalData().get(
                                    "channel_my"),
                            ChannelManager.getInstance().getPreferenceIndex(), true);
                    break;
                }
                break;
            default:
                succeed = false;
                break;
        }
        // Only codes outside the switch fall through to the superclass handler.
        return succeed ? succeed : super.handleMessage(message);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registration here is paired with the removal in onDestroy.
        Account.getInstance().addAccountChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Account.getInstance().removeAccountChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: the first resume has loaded false, so channels apply; a later resume with no
        // account change skips this block.
        if (this.accountChanged || !this.loaded) {
            ((BookLibraryFragment) getView()).applyChannels(
                    (ArrayList) ChannelManager.getInstance().getFinalData().get(
                            "channel_my"),
                    ChannelManager.getInstance().getPreferenceIndex(), true);
            this.accountChanged = false;
            this.loaded = true;
        }
    }

    @Override
    public boolean onBeforeAccountChange(String oldAccount, String newAccount) {
        return false;
    }

    @Override
    public boolean onAfterAccountChange(String oldAccount, String newAccount) {
        // An empty old account means nobody was signed in before, so a first login leaves the
        // channel cache alone.
        if (!TextUtils.isEmpty(oldAccount)) {
            ChannelManager.getInstance().clearCache();
            // The view is not touched here; the flag defers reapplying channels to the next
            // onResume.
            ChannelManager.getInstance().load(null);
            this.accountChanged = true;
        }
        return false;
    }
}
