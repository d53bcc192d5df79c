/*
 * Refreshes the main tab fragment's badge whenever the account changes. A listener added to the
 * Account singleton in onCreate and removed in onDestroy posts updateTabBadge to the application
 * handler after each change.
 */
package app.login;

import android.os.Bundle;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

public class MainTabPresenter extends FragmentPresenter<MainTabFragment> {
    /**
     * Both hooks return false. The after-change hook checks attachment before posting and again
     * inside the posted runnable, because the view may be detached before the runnable runs.
     */
    public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String lastLogin, String curLogin) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String lastLogin, String curLogin) {
            if (!isViewAttached()) {
                return false;
            }

            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().updateTabBadge();
                }
            });
            return false;
        }
    };

    public MainTabPresenter(MainTabFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account.getInstance().addAccountChangeListener(accountChangeCallback);
    }

    @Override
    public void onDestroy() {
        // The listener is removed before super.onDestroy so the Account singleton holds no
        // reference to a destroyed presenter.
        Account.getInstance().removeAccountChangeListener(accountChangeCallback);
        super.onDestroy();
    }
}
