/*
 * Base for preference-screen fragments. It forwards each lifecycle callback to an optional
 * presenter right after the framework's own call. Handler messages go first to the presenter, then
 * to the host activity when that activity is a Handler.Callback. A HandlerMessageHelper is created
 * on attach and is paused, resumed, stopped and destroyed along with the fragment. On view
 * creation it styles the preference list and looks up the toolbar. It also offers helpers for
 * adding and removing preferences and for showing the host's progress dialog, which requires an
 * ActivityBase host.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ToolbarHelper;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;

import java.lang.ref.WeakReference;

import app.core.SettingHelper;

public abstract class AbsFragmentSetting<P extends FragmentPresenter> extends PreferenceFragment implements Handler.Callback, BaseView<P>, OnThemeChangedListener, IAddThemeView,IToolbar {

    /**
     * May be null, and every forwarding call checks for that. It must be set through setPresenter
     * before onAttach or onCreate for those callbacks to reach it.
     */
    public P presenter;
    public ZYToolbar toolbar;
    /**
     * Created in onAttach if still null and rebuilt in onActivityCreated. onPause, onResume,
     * onStop and onDestroy call it without a null check, so it must exist by then.
     */
    public HandlerMessageHelper messageHelper = null;

    /**
     * Held weakly so that this reference alone does not keep the host activity from being
     * collected.
     */
    private WeakReference<Handler.Callback> callbackRef;
    public SettingHelper readSettings;
    public ListView listView;

    @Override
    public boolean handleMessage(Message msg) {
        // The presenter gets first chance. Only unhandled messages reach the activity, and false
        // is returned when neither handles the message or the activity is gone.
        if (presenter != null && presenter.handleMessage(msg)) {
            return true;
        }
        if (callbackRef != null && callbackRef.get() != null && callbackRef.get().handleMessage(msg)) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh helper replaces the one made in onAttach, now built with the attached activity.
        messageHelper = createMessageHelper();
        if (presenter != null) {
            presenter.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only activities implementing Handler.Callback become the fallback message handler.
        if (activity instanceof Handler.Callback) {
            callbackRef = new WeakReference<>((Handler.Callback) activity);
        }
        if (presenter != null) {
            presenter.onAttach(activity);
        }
        // Guarantees a helper, and so getHandler(), even before onActivityCreated runs.
        if (messageHelper == null) {
            messageHelper = createMessageHelper();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each onCreate builds a new SettingHelper for subclasses to read settings from.
        readSettings = new SettingHelper();
        if (presenter != null) {
            presenter.onCreate(savedInstanceState);
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is torn down before the presenter. The presenter's onDestroy runs before
        // destroyUI.
        messageHelper.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
            presenter.destroyUI();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onDestroyView();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (presenter != null) {
            presenter.onDetach();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        messageHelper.onPause();
        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        messageHelper.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
        if (listView != null) {
            // Clears the list background again on every resume.
            listView.setBackgroundDrawable(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (presenter != null) {
            presenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) {
            presenter.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        messageHelper.onStop();
        if (presenter != null) {
            presenter.onStop();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // android.R.id.list is the ListView a PreferenceFragment layout provides. It is stripped
        // of padding and scrollbar, and ColorDrawable(0) makes its selector fully transparent.
        listView = (ListView) view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setPadding(0, 0, 0, 0);
            listView.setVerticalScrollBarEnabled(false);
            listView.setSelector(new ColorDrawable(0));
        }
        // Runs before presenter.onViewCreated, so the presenter already sees toolbar set, or null
        // if none was found.
        initToolbar(getView());

        if (presenter != null) {
            presenter.onViewCreated(view, savedInstanceState);
        }
    }

    @Override
    public void onThemeChanged(boolean mIsNight) {

    }

    @Override
    public void setPresenter(P presenter) {
        this.presenter = presenter;
    }

    /*************************toolbar 的相关接口 start******************************/
    @Override
    public void assembleToolbar() {

    }

    /**
     * 点击回退按钮
     *
     * @param back
     */
    @Override
    public void onNavigationClick(View back) {

    }

    /**
     * 点击menu 菜单按钮
     *
     * @param item
     */
    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        return false;
    }
    /*************************end******************************/

    @Override
    public void addThemeView(OnThemeChangedListener themeChangedListener) {

    }

    @Override
    public void addThemeView(View themeView, String flag, int subkey) {

    }

    public void initToolbar(View container) {
        // When no ZYToolbar is found, toolbar stays null and nothing is attached. Otherwise the
        // toolbar is attached and passed to addThemeView, which is empty here unless a subclass
        // overrides it.
        ToolbarHelper listener=new ToolbarHelper();
        if ((toolbar = listener.findToolbarInView(this, container)) == null) {
            return;
        }
        listener.attachToolbar(true);
        addThemeView(toolbar);
    }

    public HandlerMessageHelper createMessageHelper() {
        // Built with the current activity and this fragment passed twice; subclasses can override
        // it to supply another helper.
        return new HandlerMessageHelper(getActivity(), this,this);
    }

    public Preference getOrCreatePreference(String key, String title) {
        // An existing preference with this key is returned whatever its type, and its title is
        // left unchanged. Only a missing key creates a PreferenceRightIcon, which is appended at
        // the end of the root screen.
        Preference mPreference = findPreference(key);
        if (mPreference == null) {
            mPreference = new PreferenceRightIcon(getActivity());
            mPreference.setTitle(title);
            mPreference.setKey(key);
            getPreferenceScreen().addPreference(mPreference);
        }
        return mPreference;
    }

    public void addPreferenceToGroup(String groupKey, String key, String title) {

        Preference mPreference = findPreference(key);
        PreferenceGroup mPreferenceGroup;
        // groupKey must name a PreferenceGroup because of this cast. If key already exists
        // anywhere, nothing is added, even when it sits in another group.
        mPreferenceGroup = (PreferenceGroup) findPreference(groupKey);

        if (mPreference == null) {
            // The new entry is a nested PreferenceScreen with the given title and key.
            mPreference = getPreferenceManager().createPreferenceScreen(getActivity());
            mPreference.setTitle(title);
            mPreference.setKey(key);
            mPreferenceGroup.addPreference(mPreference);
        }
    }

    public void removePreference2(String preferenceKey) {
        Preference pref = findPreference(preferenceKey);
        // A missing key is a no-op; removal is requested from the root screen only.
        if (pref != null) {
            getPreferenceScreen().removePreference(pref);
        }
    }

    public Handler getHandler() {
        // Returns null until a helper has been created in onAttach.
        return messageHelper != null ? messageHelper.getHandler() : null;
    }


    public void showProgress(String tips){
        // The host activity must be an ActivityBase; the same cast is used by each of the three
        // progress helpers.
        ActivityBase activityBase=(ActivityBase)getActivity();
        activityBase.showProgressDialog(tips);
    }
    public void hideProgress(){
        ActivityBase activityBase=(ActivityBase)getActivity();
        activityBase.hideProgressDialog();
    }
    public void showProgressWithListener(String tips,APP.ProgressDialogListener listener,Object obj){
        ActivityBase activityBase=(ActivityBase)getActivity();
        // The listener and obj are passed through unchanged to the activity's dialog.
        activityBase.showProgressDialog(tips,listener,obj);
    }
}
