/*
 * Runs the app's bottom-tab main screen: a row of tab buttons plus one child fragment per tab, all
 * laid into a single NightAnimateMainTabFrameLayout. Child fragments are not handed to a
 * FragmentManager; this class creates them, drives their lifecycle callbacks by hand and sets
 * their internal fields by reflection. It then forwards its own lifecycle, results, configuration
 * changes and back presses to them. The selected index lives in the static MainTabs.currentTab,
 * and tabItems keeps one slot per index. Switching tabs saves and hides the old tab's view, then
 * shows or adds the new one; the first tab is picked from network state, stored preferences and
 * the bookshelf contents.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentHostCallback;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import app.login.MainTabPresenter;
import com.torbedor.iReader.ui.view.widget.TabItemView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import app.core.ActivityFrameLayout;
import app.core.MainTabs;
import app.core.ReaderStateRecovery;

public class MainTabFragment extends BaseFragment<MainTabPresenter> {
  /**
   * Pairs a tab's fragment with the Bundle captured the last time the user left that tab, so the
   * state can be written out in onSaveInstanceState.
   */
  public static class TabItem {
    public BaseFragment fragment;

    public Bundle savedState;
  }

  /**
   * Indexed by tab position; a slot stays null until getOrCreateFragment or the delayed preload
   * fills it, and replaceFragment can null it again so it is rebuilt later.
   */
  private TabItem[] tabItems = new TabItem[MainTabs.TAB_COUNT];

  private int clickedPosition = -1;

  private NightAnimateMainTabFrameLayout contentLayout;

  public MainTabFragment() {
    this.setPresenter(new MainTabPresenter(this));
  }

  private View.OnClickListener tabClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      // The tag is the list index set in addTabs, not the TabInfo's tabIndex.
      int position = (Integer) view.getTag();
      // A tap inside the 100 ms quick-click window only records the position and does not switch
      // tabs.
      if (Util.inQuickClick(100L)) {
        clickedPosition = position;
        return;
      }
      clickedPosition = position;
      // Tapping the tab already shown sends 910030 to getHandler(), which resolves to the current
      // tab fragment's handler rather than this fragment's.
      if (position != MainTabs.currentTab) {
        setPosition(position);
        // Runs after setPosition, so MainTabs.currentTab already holds the new tab and the report
        // is for the tab just opened.
        reportTabClick(MainTabs.currentTab);
      } else {
        getHandler().sendEmptyMessage(910030);
      }
      updateTabBadge();
    }
  };

  @Override
  public boolean enableGesture() {
    return false;
  }

  @Override
  public boolean isUseToolbar() {
    return false;
  }

  /**
   * Returns null while no tab is selected (currentTab is -1 before the first showTab) or if the
   * index is out of range.
   */
  private TabItem getCurrentItem() {
    if (MainTabs.currentTab >= 0 && MainTabs.currentTab < tabItems.length) {
      return tabItems[MainTabs.currentTab];
    }
    return null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The container is reused as this fragment's own view and returned below; contentLayout keeps
    // its previous value if the container is another type.
    if (container instanceof NightAnimateMainTabFrameLayout) {
      contentLayout = (NightAnimateMainTabFrameLayout) container;
    }
    // Tab buttons must exist before setPosition, because showTab calls setTabSelected, which looks
    // the buttons up in contentLayout.
    addTabs(contentLayout);
    int position = computeInitialPosition(savedInstanceState);
    setPosition(position);
    // Called after setPosition, so the delayed preload is posted to the selected tab fragment's
    // handler and skips the slot that tab already fills.
    preloadTabs(savedInstanceState);
    addThemeView(contentLayout);
    return contentLayout;
  }

  private void addTabs(NightAnimateMainTabFrameLayout container) {
    List<MainTabs.TabInfo> list = MainTabs.getBookStoreTabs();
    int size = list.size();
    for (int i = 0; i < size; i++) {
      MainTabs.TabInfo item = list.get(i);
      TabItemView tab = new TabItemView(getActivity(), item.tabIndex);
      tab.setIcons(item.iconNormal, item.iconPressed);
      tab.setBottomText(getResources().getString(item.titleRes));
      Util.setContentDesc(tab, item.tag);
      // The index is stored as the tag so tabClickListener can map a tap back to a tabItems slot;
      // every button starts unselected.
      tab.setTag(i);
      tab.setOnClickListener(tabClickListener);
      container.addTab(tab);
      setTabSelected(i, false);
      this.addThemeView(tab);
    }
  }

  // Creates the fragments of the tabs not shown yet, a second after start
  private void preloadTabs(final Bundle savedInstanceState) {
    // savedInstanceState is captured for the delayed run; each tab's state is read under its index
    // as a string, the same key onSaveInstanceState writes.
    getHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < tabItems.length; i++) {
          // Slots already filled, such as the tab shown at start, keep their fragment, so a tab is
          // never built twice here.
          if (tabItems[i] == null || tabItems[i].fragment == null) {
            TabItem item = new TabItem();
            BaseFragment fragment = MainTabs.createTabFragment(MainTabFragment.this, i);
            fragment.setCoverFragmentManager(getCoverFragmentManager());
            Util.setField(fragment, "mParentFragment", MainTabFragment.this);
            fragment.onAttach(getActivity());
            Bundle tabState = savedInstanceState == null ? null
                : savedInstanceState.getBundle(String.valueOf(i));
            fragment.onCreate(tabState);
            View view = fragment.onCreateView(fragment.getLayoutInflater(), contentLayout,
                tabState);
            // A view with no parent is wrapped so it can be placed in contentLayout; one that
            // already has a parent is used unchanged.
            if (view.getParent() == null) {
              view = ActivityFrameLayout.wrap(view);
            }
            // mView is set before onViewCreated so getView() on the child returns this view, which
            // showTab relies on.
            Util.setField(fragment, "mView", view);
            fragment.onViewCreated(view, tabState);
            fragment.onActivityCreated(tabState);
            fragment.setParentCallbak(MainTabFragment.this);
            item.fragment = fragment;
            tabItems[i] = item;
          }
        }
      }
    }, 1000);
  }

  /**
   * showTab updates MainTabs.currentTab, so the status bar colour follows the tab just shown; if
   * the position equals the current tab, only the colour is refreshed.
   */
  private void setPosition(int position) {
    showTab(position, null);
    ((ActivityBookShelf) getActivity()).setStatusBarColor(MainTabs.currentTab);
  }

  private int computeInitialPosition(Bundle savedInstanceState) {
    // Resetting to -1 makes the first showTab call pass its same-position check and skip saving a
    // previous tab.
    MainTabs.currentTab = -1;
    int position = 2;
    int netType = Device.getNetType();
    // With a network type reported, the first start on a new day of the month goes to tab 1; e.g.
    // a stored day 14 and today 15 stores 15 and picks 1.
    if (netType != -1) {
      int aDay = SPHelper.getInstance().getInt("key_to_store_day_of_month", -1);
      int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
      if (aDay != today) {
        SPHelper.getInstance().setInt("key_to_store_day_of_month", today);
        ReaderStateRecovery.setCurrentState(1);
        position = 1;
      } else {
        // Otherwise the last recorded state chooses: 0 opens the shelf (tab 0) only if the
        // database has books, 1 and unknown values give 1, 3 gives 3.
        int lastState = SPHelperTemp.getInstance().getInt("state_recover", 0);
        switch (lastState) {
          case 0:
            if (DBAdapter.queryALLBook().size() > 0) {
              position = 0;
            } else {
              position = 1;
            }
            break;
          case 1:
            position = 1;
            break;
          case 2:
            long backgroundTime = SPHelperTemp.getInstance().getLong("key_app_background_time", 0L);
            // The stored interval is in hours; the default 1 becomes 3,600,000 ms, so an app left
            // in the background for 2 hours goes to tab 1 while 30 minutes keeps the default 2.
            int launchInterval = SPHelperTemp.getInstance().getInt("APP_LAUNCH_INTERVAL", 1) * 3600000;
            if ((System.currentTimeMillis() - backgroundTime) >= launchInterval) {
              position = 1;
            }
            break;
          case 3:
            position = 3;
            break;
          default:
            position = 1;
            break;
        }
      }
    } else {
      // Without a network type only state 3 is kept; every other state opens tab 0.
      int oldState = SPHelperTemp.getInstance().getInt("state_recover", 0);
      if (oldState == 3) {
        position = 3;
      } else {
        position = 0;
      }
    }
    LOG.W("initPosition", "position = " + position);
    return position;
  }

  private void saveCurrentTabState() {
    int currentTab = MainTabs.currentTab;
    if (currentTab == -1)
      return;
    TabItem item = tabItems[currentTab];
    if (item == null)
      return;
    BaseFragment fragment = item.fragment;
    // The outgoing fragment is paused and stopped only while this fragment is showing, matching
    // the start and resume that showTab performs for the new one.
    if (isShowing()) {
      fragment.onPause();
      fragment.onStop();
    }
    // An existing Bundle is cleared and reused so the entry in tabItems stays the same object.
    Bundle outState = item.savedState;
    if (outState == null) {
      outState = new Bundle();
    } else {
      outState.clear();
    }
    fragment.onSaveInstanceState(outState);
    item.savedState = outState;
    if (fragment.getView() != null) {
      // The view is hidden, not removed, so returning to the tab only makes it visible again.
      fragment.getView().setVisibility(View.GONE);
    }
  }

  private BaseFragment getOrCreateFragment(int position, Bundle savedInstanceState) {
    // Fragments are built once per slot; later calls reuse the stored one and ignore the given
    // state.
    if (position != -1 && tabItems[position] != null)
      return tabItems[position].fragment;
    TabItem item = new TabItem();
    BaseFragment fragment = MainTabs.createTabFragment(this, position);
    fragment.setCoverFragmentManager(getCoverFragmentManager());
    Util.setField(fragment, "mParentFragment", this);
    fragment.onAttach(getActivity());
    // Lifecycle steps run in framework order: attach, create, create view, set mView, view
    // created, activity created; later steps expect the fields set by earlier ones.
    fragment.onCreate(savedInstanceState);
    View view = fragment.onCreateView(fragment.getLayoutInflater(), contentLayout,
        savedInstanceState);
    if (view.getParent() == null) {
      view = ActivityFrameLayout.wrap(view);
    }
    Util.setField(fragment, "mView", view);
    fragment.onViewCreated(view, savedInstanceState);
    fragment.onActivityCreated(savedInstanceState);
    fragment.setParentCallbak(this);
    item.fragment = fragment;
    tabItems[position] = item;
    return fragment;
  }

  private void setTabSelected(int position, boolean isSelected) {
    // Position -1 means no tab is selected yet, so nothing is cleared.
    if (position < 0) {
      return;
    }
    TabItemView tab = (TabItemView) contentLayout.getTab(position);
    tab.setSelected(isSelected);
  }

  private void showTab(int position, Bundle arguments) {
    if (position == MainTabs.currentTab)
      return;
    saveCurrentTabState();
    BaseFragment fragment = getOrCreateFragment(position, arguments);
    View view = fragment.getView();
    // A view already in the layout (shown before) only needs to become visible; a new one is added
    // at index 0 so it sits below the layout's later children.
    if (view.getParent() != null) {
      view.setVisibility(View.VISIBLE);
    } else {
      if (view.getLayoutParams() == null) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
      }
      contentLayout.addView(view, 0);
    }
    // The old tab is deselected before currentTab is overwritten, since that call needs the
    // previous index.
    setTabSelected(MainTabs.currentTab, false);
    setTabSelected(position, true);
    MainTabs.currentTab = position;
    if (isShowing()) {
      fragment.onStart();
      fragment.onResume();
    }
  }

  @Override
  public Handler getHandler() {
    // While a tab is selected, messages posted through this fragment's handler go to that tab
    // fragment instead.
    TabItem item = getCurrentItem();
    if (item == null) {
      return super.getHandler();
    } else {
      return item.fragment.getHandler();
    }
  }

  @Override
  public boolean handleMessage(Message message) {
    boolean handle = true;
    switch (message.what) {
      // Case 910033 switches to the tab in arg1 and 910041 switches to tab 1; case 910031
      // refreshes the badge but still lets the base class handle the message.
      case 910033:
        setPosition(message.arg1);
        break;
      case 910031:
        updateTabBadge();
        handle = false;
        break;
      case 910041:
        setPosition(1);
        break;
      default:
        handle = false;
        break;
    }
    if (handle)
      return true;
    return super.handleMessage(message);
  }

  @Override
  public boolean hasWebView() {
    return MainTabs.currentTab == 1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every created tab gets the result, not only the visible one, before the base class.
    for (int i = 0; i < tabItems.length; i++) {
      if (tabItems[i] != null && tabItems[i].fragment != null) {
        tabItems[i].fragment.onActivityResult(requestCode, resultCode, data);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onBackPress() {
    TabItem item = getCurrentItem();
    // The visible tab may consume the back press; only if it declines does the base class handle
    // it.
    if (item != null && item.fragment != null && item.fragment.onBackPress())
      return true;
    return super.onBackPress();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    for (int i = 0; i < tabItems.length; i++) {
      TabItem item = tabItems[i];
      // Tabs whose view was never created are skipped.
      if (item != null && item.fragment != null && item.fragment.getView() != null) {
        item.fragment.onConfigurationChanged(newConfig);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    for (int i = 0; i < tabItems.length; i++) {
      if (tabItems[i] != null && tabItems[i].fragment != null) {
        tabItems[i].fragment.onDestroy();
      }
    }
  }

  @Override
  public void onFragmentResult(int requestCode, int resultCode, Intent data) {
    // The call is made through reflection on BaseFragment; access and invocation errors are logged
    // and the base class still receives the result.
    Method method = Util.getMethod(BaseFragment.class, "onFragmentResult",
        new Class[] {int.class, int.class, Intent.class});
    try {
      method.invoke(getCurrentItem().fragment, requestCode, resultCode, data);
    } catch (IllegalAccessException e) {
      LOG.e(e);
    } catch (InvocationTargetException e) {
      LOG.e(e);
    }
    super.onFragmentResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onMenuOpened() {
    // Delegates to the visible tab's fragment when it has one.
    if (getCurrentItem().fragment != null)
      return getCurrentItem().fragment.onMenuOpened();
    return super.onMenuOpened();
  }

  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
    for (int i = 0; i < tabItems.length; i++) {
      if (tabItems[i] != null && tabItems[i].fragment != null) {
        tabItems[i].fragment.onMultiWindowModeChanged(isInMultiWindowMode);
      }
    }
    super.onMultiWindowModeChanged(isInMultiWindowMode);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Only the visible tab is paused; hidden tabs were already paused when they were left.
    TabItem item = getCurrentItem();
    if (item != null && item.fragment != null) {
      item.fragment.onPause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    TabItem item = getCurrentItem();
    if (item != null && item.fragment != null) {
      item.fragment.onResume();
    }
    // Returning to the screen refreshes the unread-message dot, since messages may have arrived
    // meanwhile.
    updateTabBadge();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    for (int i = 0; i < tabItems.length; i++) {
      if (tabItems[i] != null) {
        // Only tabs left at least once have a Bundle, and empty ones are skipped; keys are the tab
        // index as a string, which preloadTabs reads back.
        if (tabItems[i].savedState != null && !tabItems[i].savedState.isEmpty()) {
          outState.putBundle(String.valueOf(i), tabItems[i].savedState);
        }
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    TabItem item = getCurrentItem();
    if (item != null && item.fragment != null) {
      item.fragment.onStart();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    TabItem item = getCurrentItem();
    if (item != null && item.fragment != null) {
      item.fragment.onStop();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {
    // If the old fragment is not the visible tab's, its slot is cleared so getOrCreateFragment
    // builds a new fragment next time that tab is shown.
    if (getCurrentItem() == null || getCurrentItem().fragment != oldFragment) {
      for (int i = 0; i < tabItems.length; i++) {
        if (tabItems[i] != null && tabItems[i].fragment == oldFragment) {
          tabItems[i] = null;
        }
      }
    } else {
      getCurrentItem().fragment = newFragment;
      newFragment.setCoverFragmentManager(getCoverFragmentManager());
      Util.setField(newFragment, "mParentFragment", this);
      // The new fragment gets a host callback bound to the activity and a handler from
      // getSafeHandler, whose onGetHost returns null.
      Util.setField(newFragment, "mHost",
          new FragmentHostCallback(getActivity(), getSafeHandler(newFragment), 0) {
            @Override
            public Object onGetHost() {
              return null;
            }
          });
      newFragment.onAttach(getActivity());
      // The replacement always starts with no saved state.
      newFragment.onCreate(null);
      View view = newFragment.onCreateView(newFragment.getLayoutInflater(), contentLayout, null);
      if (view.getParent() == null) {
        view = ActivityFrameLayout.wrap(view);
      }
      Util.setField(newFragment, "mView", view);
      newFragment.onViewCreated(view, null);
      newFragment.onActivityCreated(null);
      newFragment.setParentCallbak(this);
      if (view.getParent() != null) {
        view.setVisibility(View.VISIBLE);
      } else {
        if (view.getLayoutParams() == null) {
          ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
          view.setLayoutParams(params);
        }
        // The old fragment's view is removed and the new one takes its place at index 0.
        contentLayout.removeView(oldFragment.getView());
        contentLayout.addView(view, 0);
      }
      // Unlike showTab, the replacement is started and resumed whether or not this fragment is
      // showing.
      newFragment.onStart();
      newFragment.onResume();
    }
  }

  private void reportTabClick(int position) {
    // Each case records the tab as the recovery state that computeInitialPosition reads next
    // launch, then sends the tab's click to both analytics calls; other positions report nothing.
    switch (position) {
      case 0:
        ReaderStateRecovery.setCurrentState(0);
        SensorDataUtil.INSTANCE.clickModTabBar("书架");
        PluginRely.bdOnEvent(getContext(),"1CCF6C_4dfQz9FFe1","tab-书架", 1, null);
        break;
      case 1:
        ReaderStateRecovery.setCurrentState(1);
        SensorDataUtil.INSTANCE.clickModTabBar("优选");
        PluginRely.bdOnEvent(getContext(),"1CCF6C_MGofb8l3HC","tab-优选", 1, null);
        break;
      case 2:
        ReaderStateRecovery.setCurrentState(2);
        SensorDataUtil.INSTANCE.clickModTabBar("图书馆");
        PluginRely.bdOnEvent(getContext(),"1CCF6C_BsayJmgVMY","tab-图书馆", 1, null);
        break;
      case 3:
        ReaderStateRecovery.setCurrentState(3);
        SensorDataUtil.INSTANCE.clickModTabBar("我的");
        PluginRely.bdOnEvent(getContext(),"1CCF6C_wnNFL8b2JX","tab-我的", 1, null);
        break;
    }
  }

  @Override
  public boolean canRecyle() {
    return false;
  }

  public void updateTabBadge() {
    // Only the button at index 3 shows the unread-message dot; nothing happens if that button does
    // not exist.
    TabItemView tab = (TabItemView) contentLayout.getTab(3);
    if (tab != null) {
      boolean showRedPoint = MsgCenterManager.getInstance().hasUnreadMsg();
      tab.setRedPointShow(showRedPoint);
    }
  }

}
