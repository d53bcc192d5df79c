/*
 * Drives a loading page that waits for a dynamic plugin to download and install, then hands over
 * to the plugin's real target. onActivityCreated registers a receiver for plugin download, install
 * and info broadcasts. It also reads the URL, id and version from the arguments and asks
 * DynamicPluginManager to check or update the plugin. onResume and refreshOnAction repeat that
 * request. The receiver drops other plugins' broadcasts, moves to the main thread, updates
 * progress on download, and on install resolves the URL once. A failed action goes to routeIntent,
 * which opens the URL as a web page or shows a retry error.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.dync.DynamicPluginManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.LoadPluginActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.core.ActivityLauncher;
import app.core.PageRouter;
import app.core.StringUtil;

public class LoadPluginPresenter extends FragmentPresenter<LoadPluginFragment> {

    public static final String KEY_URL = "url";
    public static final String KEY_PLUGIN_ID = "pluginId";
    public static final String KEY_PLUGIN_VERSION = "pluginVersion";
    public static final String KEY_ACTION_SUCCESS = "actionSuccess";

    private String pluginUrl;
    private String pluginId;
    private double pluginVersion;
    /**
     * Set after an install broadcast leads to an activity launch or a fragment swap, so later
     * install broadcasts are ignored.
     */
    private boolean pluginHandled;
    private ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getExtras() == null) {
                return;
            }
            String broadcastPluginId = intent.getExtras().getString(KEY_PLUGIN_ID);

            // 插件Id不符，不识别此广播
            if (!broadcastPluginId.equalsIgnoreCase(pluginId)) {
                return;
            }

            // 让广播执行的操作均执行在主线程
            mView.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mView == null) {
                        return;
                    }

                    // 操作执行失败，用URL打开网页
                    if (!intent.getBooleanExtra(KEY_ACTION_SUCCESS, true)) {
                        routeIntent(intent);
                        return;
                    }

                    // 广播行为为下载行为，刷新UI
                    if ("action_plugin_download".equalsIgnoreCase(intent.getAction())) {
                        // The progress value comes from DynamicPluginManager, not from the intent.
                        mView.setProgressText(String
                                .valueOf(DynamicPluginManager.getInstance().getProgress(pluginId)));

                        // 广播行为为安装行为
                    } else if ("action_plugin_install".equalsIgnoreCase(intent
                            .getAction())) {
                        // 安装结果尚未处理
                        if (!pluginHandled) {
                            // 转向正确的目标
                            ActivityLauncher pageLauncher = PageRouter.resolveTarget(pluginUrl,
                                    mView.getArguments());
                            // When no launcher resolves, pluginHandled stays false, so a later
                            // install broadcast tries again.
                            if (pageLauncher == null || mView == null) {
                                return;
                            }

                            // Type 1 targets are launched with createIntent and type 2 targets
                            // with createFragment. If the target is the loading page's own class,
                            // neither branch runs and pluginHandled stays false.
                            if (1 == pageLauncher.type
                                    && pageLauncher.target != LoadPluginActivity.class) {
                                mView.startActivity(pageLauncher.createIntent(mView.getActivity()));
                                // Passing 0, 0 turns off the activity transition animation.
                                mView.getActivity().overridePendingTransition(0, 0);
                                // The loader closes 400 ms after starting the target. When hosted
                                // by LoadPluginActivity it finishes that activity; otherwise the
                                // fragment finishes without animation.
                                mView.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mView == null) {
                                            return;
                                        }
                                        if (mView.getActivity() instanceof LoadPluginActivity) {
                                            mView.getActivity().finish();
                                        } else {
                                            mView.finishWithoutAnimation();
                                        }

                                    }
                                }, 400);
                                pluginHandled = true;
                            } else if (2 == pageLauncher.type
                                    && pageLauncher.target != LoadPluginFragment.class) {

                                BaseFragment fragment = pageLauncher.createFragment();
                                if (fragment != null) {
                                    // The replacement fragment takes over this fragment's request
                                    // code.
                                    fragment.setRequestCode(mView.getRequestCode());
                                    mView.getCoverFragmentManager().replaceFragment(mView, fragment);
                                } else {
                                    // A null fragment marks the plugin as failed in the manager,
                                    // and pluginHandled is still set.
                                    DynamicPluginManager.getInstance().markFailed(pluginId);
                                }
                                pluginHandled = true;
                            }
                        }
                    }
                }
            });
        }
    };

    public LoadPluginPresenter(LoadPluginFragment view) {
        super(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        IntentFilter filter = new IntentFilter();
        // 只关注插件的下载、安装和信息广播
        filter.addAction("action_plugin_download");
        filter.addAction("action_plugin_install");
        filter.addAction("action_plugin_info");
        // Registered here and unregistered in onDestroy.
        ActionManager.registerBroadcastReceiver(actionReceiver, filter);

        // 获取启动参数
        if (mView.getArguments() != null) {
            pluginUrl = mView.getArguments().getString(KEY_URL);
            pluginId = mView.getArguments().getString(KEY_PLUGIN_ID);
            pluginVersion = mView.getArguments().getDouble(KEY_PLUGIN_VERSION);
        }

        // 插件Id为空，关闭页面
        if (StringUtil.isEmpty(pluginId)) {
            if (mView.getActivity() instanceof LoadPluginActivity) {
                mView.getActivity().finish();
            } else if (mView.getCoverFragmentManager() != null) {
                mView.getCoverFragmentManager().finishFragment(mView);
            }
            return;
        }

        // 根据参数加载插件
        if (mView.getArguments().getBoolean("isload", true)) {
            DynamicPluginManager.getInstance().checkAndUpdatePlugin(pluginId, pluginVersion, false);
        }

        // 初始化进度显示
        mView.setProgressText(String.valueOf(DynamicPluginManager.getInstance().getProgress(pluginId)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(actionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onActivityCreated. With isload true,
        // the check is therefore requested twice when the page first shows.
        DynamicPluginManager.getInstance().checkAndUpdatePlugin(pluginId, pluginVersion, false);
    }

    /**
     * Only info and download actions trigger a new check; any other action does nothing.
     */
    public void refreshOnAction(String action) {
        if ("action_plugin_info".equalsIgnoreCase(action)
                || "action_plugin_download".equalsIgnoreCase(action)) {
            DynamicPluginManager.getInstance().checkAndUpdatePlugin(pluginId, pluginVersion, false);
        }
    }

    private void routeIntent(Intent intent) {
        String action = intent.getAction();
        // 在没有插件的情况下，或者已安装的情况下加载网页
        if (((("action_plugin_info".equalsIgnoreCase(action)
                && intent.getBooleanExtra("noPlugin", false))
                || "action_plugin_install".equalsIgnoreCase(action)))
                && !StringUtil.isEmpty(pluginUrl)) {
            // 如果是独立activity的运行方式则启动网页activity
            if (mView.getActivity() instanceof LoadPluginActivity) {
                Intent intentWeb = new Intent(mView.getActivity(),
                        ActivityOnline.class);
                intentWeb.putExtra("url", pluginUrl);
                mView.startActivity(intentWeb);
                Util.overridePendingTransition(mView.getActivity(), 0, 0);
                mView.getActivity().finish();
                return;
                // 切换到WebFragment来加载URL
            } else if (mView.getCoverFragmentManager() != null
                    && pluginUrl.toLowerCase().startsWith("http")) {
                mView.getCoverFragmentManager().replaceFragment(
                        mView,
                        WebFragment.newInstance(mView.getArguments()));
                return;
            }
        }

        // 否则显示错误，提示用户重试
        mView.showErrorWithRetry(action);
    }
}
