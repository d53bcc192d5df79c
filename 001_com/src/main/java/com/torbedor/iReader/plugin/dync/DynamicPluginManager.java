package com.torbedor.iReader.plugin.dync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.InstallParams;
import com.torbedor.iReader.fileDownload.apk.AutoDownloadHelper;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.HttpJsonLoader;
import com.torbedor.iReader.plugin.WebPluginLoader;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstaller;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.BaseHttpListener;
import app.core.HttpEventListener;
import app.core.PluginConfig;
import app.core.ResultHolder;
import app.core.StringUtil;
import app.core.ThemeItem;

public class DynamicPluginManager {
    private static DynamicPluginManager instance;

    private HashSet<String> pendingIds = new HashSet<String>();

    private ConcurrentHashMap<String, ThemeItem> pendingTasks = new ConcurrentHashMap<String, ThemeItem>();

    private ConcurrentHashMap<String, Double> installedVersions = new ConcurrentHashMap<String, Double>();

    public static int NOT_FOUND_CODE = 1;

    public static int MAX_VERSION = Integer.MAX_VALUE;

    private DynamicPluginManager() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_plugin_install");
        filter.addAction("action_plugin_download");
        ActionManager.registerBroadcastReceiver(installReceiver, filter);
    }

    public static DynamicPluginManager getInstance() {
        if (instance == null) {
            synchronized (DynamicPluginManager.class) {
                if (instance == null) {
                    instance = new DynamicPluginManager();
                }
            }
        }

        return instance;
    }

    private ActionObservable.ActionReceiver installReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null
                    && "action_plugin_install".equalsIgnoreCase(intent.getAction())) {
                final String pluginId = intent.getExtras().getString("pluginId");
                installedVersions.put(pluginId, new Double(MAX_VERSION));
                pendingTasks.remove(pluginId);
                APP.setCustomData(APP.buildInstalledPluginData());
            }
        }
    };

    private void loadInstalledVersions() {
        ConcurrentHashMap<String, PluginConfig> maps = PluginManager.getInstalledPlugin();
        if (maps == null)
            return;
        for (String key : maps.keySet()) {
            double version = 0;
            PluginConfig config = maps.get(key);
            if (config != null) {
                version = config.getVersion();
                installedVersions.put(key, version);
            }
        }
    }

    private byte[] buildUpdateRequestBody(HashMap<String, Double> pluginsKV) {
        if (pluginsKV != null && pluginsKV.size() > 0) {
            JSONObject root = new JSONObject();
            JSONArray items = new JSONArray();
            for (String pluginId : pluginsKV.keySet()) {
                JSONObject item = new JSONObject();
                try {
                    item.put("id", pluginId);
                    item.put("version", pluginsKV.get(pluginId));
                } catch (JSONException e1) {
                    LOG.E("log", e1.getMessage());
                }

                items.put(item);
            }
            try {
                root.put(String.valueOf(23), items);
                String uniqueId = "tasks=23&versions=0&data=" + root.toString();
                return uniqueId.getBytes("UTF-8");
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        }

        return null;
    }

    private void broadcastInstalled(String pluginId, double version) {
        final Intent i = new Intent("action_plugin_install");
        i.putExtra("pluginId", pluginId);
        i.putExtra("pluginVersion", version);
        i.putExtra("actionSuccess", true);
        ActionManager.sendBroadcast(i);
    }

    private ThemeItem parsePluginTask(JSONObject pluginJSON) {
        ThemeItem item = null;
        if (pluginJSON == null) {
            return item;
        }

        final String pluginId = pluginJSON.optString("type");
        final String version = pluginJSON.optString("version");
        final String downloadType = pluginJSON.optString("downloadType", "1");
        String downloadUrl = pluginJSON.optString("downloadUrl", "");
        InstallParams apkParams = new InstallParams();
        apkParams.put("downloadtype", downloadType);
        String filePath = PluginUtil.getZipPath(pluginId);

        String url = downloadUrl;
        String diffUrl = pluginJSON.optString("diffUrl", "");
        if (!TextUtils.isEmpty(diffUrl)) {
            apkParams.put("updateURL", url);
            // 使用差分下载时使用差分下载保存的文件名
            filePath = PluginUtil.getDiffZipPath(pluginId);
            url = diffUrl;
            apkParams.put("isDiffUpdate", "true");
        }

        FILE.createDir(PluginUtil.getPlugDir(pluginId));
        item = new ThemeItem(8, filePath, 0, url, "", pluginId,
                "", "", "", "", Double.valueOf(version),
                "", true, apkParams);
        item.enabled = true;
        return item;
    }

    /**
     * 获取需要强制更新的已安装插件及其版本
     */
    public HashMap<String, Double> getForceUpdatePlugins() {
        HashMap<String, Double> pendingPlugins = new HashMap<String, Double>();
        ArrayList<String> forceUpdatePlugins = null;

        try {
            boolean preloadResult = PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_k12config");

            if (preloadResult) {
                ClassLoader cl = IreaderApplication.getInstance().getClassLoader();
                Class<?> clazz = cl.loadClass("com.torbedor.iReader.plugin.config.PluginConfig");
                Method m = clazz.getDeclaredMethod("getForceUpdatePlugins");
                forceUpdatePlugins = (ArrayList<String>) m.invoke(null);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }

        for (String pluginId : installedVersions.keySet()) {
            if (forceUpdatePlugins != null && forceUpdatePlugins.contains(pluginId)) {
                pendingPlugins.put(pluginId, installedVersions.get(pluginId));
            }
        }

        return pendingPlugins;
    }

    private void broadcastNoPlugin(HashMap<String, Double> plugins) {
        for (final String pluginId : plugins.keySet()) {
            final Intent i = new Intent("action_plugin_info");
            i.putExtra("actionSuccess", false);
            i.putExtra("pluginId", pluginId);
            i.putExtra("noPlugin", false);
            ActionManager.sendBroadcast(i);
        }
    }

    public double getDefaultVersion(String pluginId) {
        double version = 1;
        return version;
    }

    public boolean isInstalledVersionAtLeast(String pluginId, double version) {
        Double installedVersion = installedVersions.get(pluginId);
        return installedVersion != null && installedVersion >= version;
    }

    public void checkAndUpdatePlugin(final String pluginId, final Double installedVersion, boolean forceAsync) {
        if (StringUtil.isEmpty(pluginId))
            return;

        if (installedVersions.size() == 0) {
            loadInstalledVersions();
        }
        Double nativeVersion = this.installedVersions.get(pluginId);

        if (!forceAsync && nativeVersion != null && nativeVersion > installedVersion) {
            // 插件已更新
            broadcastInstalled(pluginId, installedVersion);
            return;
        }

        if (this.pendingTasks.containsKey(pluginId)) {
            processTask(pluginId);
            return;
        }
        if (pendingIds.contains(pluginId)) {
            return;
        }

        pendingIds.add(pluginId);

        HttpJsonLoader<ThemeItem> infoTask = new HttpJsonLoader<ThemeItem>() {
            @Override
            public ThemeItem parseResponse(String response) throws JSONException {
                JSONObject root = new JSONObject(response);
                return parsePluginTask(root);
            }
        };

        infoTask.setOnHttpJsonEventListener(new BaseHttpListener<ThemeItem>() {
            @Override
            public void onSuccess(final ResultHolder<ThemeItem> response) {
                final ThemeItem task = response.value;
                if (task != null
                        && PluginManager.getPluginVersion(task.fileName) < task.version) {
                    pendingTasks.put(task.fileName, task);
                    processTask(task.fileName);
                } else {
                    broadcastInstalled(pluginId, installedVersion);
                }
                pendingIds.remove(pluginId);
            }

            @Override
            public void onFail(int httpCode, String result) {
                if (httpCode == NOT_FOUND_CODE) {
                    broadcastInstalled(pluginId, installedVersion);
                } else {
                    final Intent i = new Intent("action_plugin_info");
                    i.putExtra("actionSuccess", false);
                    i.putExtra("pluginId", pluginId);
                    i.putExtra("noPlugin", (httpCode != 0));
                    ActionManager.sendBroadcast(i);
                }
                pendingIds.remove(pluginId);
            }
        });

        String url = URL.URL_CLIENT_PLUGIN
                + "?plugin_id="
                + pluginId
                + "&plugin_version="
                + (int) (PluginManager.getPluginVersion(pluginId))
                + "&refresh=" + "1";
        url = URL.appendURLParam(url);
        infoTask.get2(url);
    }


    /**
     * Download progress of the plugin's pending update, in percent; 0 when none is pending.
     */
    public int getProgress(String pluginId) {
        ThemeItem task = pendingTasks.get(pluginId);
        return task == null ? 0 : (int) (task.downloadInfo.progress * 100);
    }

    public void markFailed(final String pluginId) {
        installedVersions.put(pluginId, PluginManager.getPluginVersion(pluginId));
        pendingIds.remove(pluginId);
        pendingTasks.remove(pluginId);

        final Intent i = new Intent("action_plugin_info");
        i.putExtra("actionSuccess", false);
        i.putExtra("pluginId", pluginId);
        ActionManager.sendBroadcast(i);
    }

    // Batch update plugin
    public void initDynamicPlugins() {
        loadInstalledVersions();

        final HashMap<String, Double> installedPlugins = getForceUpdatePlugins();
        byte[] body = buildUpdateRequestBody(installedPlugins);

        if (body != null) {
            CacheHttpClient httpClient = new CacheHttpClient();
            httpClient.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel netWork, int event, Object data) {
                    if (event == 6) {
                        try {
                            byte[] body = (byte[]) data;
                            String bodyStr = new String(body, "UTF-8");
                            JSONObject bodyJSON = new JSONObject(bodyStr);
                            JSONArray items = null;

                            if (!TextUtils.isEmpty(bodyJSON.optString("data"))) {
                                items = bodyJSON.optJSONArray("data");
                            }

                            int size = items == null ? 0 : items.length();

                            for (int i = 0; i < size; i++) {
                                JSONObject item = items.optJSONObject(i);

                                String dataStr = "";
                                if (item != null) {
                                    dataStr = item.optString("data");
                                }

                                if (!TextUtils.isEmpty(dataStr)) {
                                    JSONArray pluginArr = new JSONArray(dataStr);
                                    for (int j = 0; j < pluginArr.length(); j++) {
                                        JSONObject innerItem = pluginArr.optJSONObject(j);
                                        ThemeItem task = parsePluginTask(innerItem);
                                        if (task != null
                                                && PluginManager.getPluginVersion(task.fileName) < task.version) {
                                            pendingTasks.put(task.fileName, task);
                                            processTask(task.fileName);
                                        }
                                    }
                                }
                            }

                            for (final String pluginId : installedPlugins.keySet()) {
                                if (!pendingTasks.containsKey(pluginId)) {
                                    broadcastInstalled(pluginId, installedVersions.get(pluginId));
                                }
                            }
                        } catch (Throwable e) {
                            for (final String pluginId : installedPlugins.keySet()) {
                                if (!pendingTasks.containsKey(pluginId)) {
                                    broadcastInstalled(pluginId, installedVersions.get(pluginId));
                                }
                            }
                            LOG.e(e);
                        }
                    } else if (event == 0) {
                        for (final String pluginId : installedPlugins.keySet()) {
                            if (!pendingTasks.containsKey(pluginId)) {
                                broadcastInstalled(pluginId, installedVersions.get(pluginId));
                            }
                        }
                    }
                }
            });
            httpClient.postBytesIdentity(URL.appendURLParam(URL.URL_INIT_MSG_TASK), body);
        }
    }

    /**
     * 处理已获取的插件更新任务：已下载则合并差分包、校验版本并安装，否则开始下载
     *
     * @param pluginId
     */
    private void processTask(final String pluginId) {

        boolean cancel = false;

        final ThemeItem task = this.pendingTasks.get(pluginId);
        if (task == null) {
            return;
        }

        if (task.downloadInfo.downloadStatus == 1) {
            return;
        }

        FileDownloadManager.getInstance().add(task);

        String deletePath = task.getFilePath();
        double installedLiveVersion = -1;
        double defaultVersion = -1;
        if (PluginManager.getInstalledPlugin().containsKey(task.fileName)) {
            PluginConfig config = PluginManager.getInstalledPlugin().get(task.fileName);
            installedLiveVersion = config.getVersion();
        }
        if (PluginManager.getDefaultPlugin().containsKey(task.fileName)) {
            defaultVersion = (Double) PluginManager.getDefaultPlugin().get(task.fileName);
        }

        if (FILE.isExist(deletePath)) {
            String installPath = PluginUtil.getAPKPath(task.fileName);
            if (!TextUtils.isEmpty(task.extra.get("isDiffUpdate"))) {
                //使用差分文件更新
                String newPath = PluginUtil.getZipPath(task.fileName);
                PatchUtil.patch(installPath, newPath, deletePath);
                // 差分更新后删除差分更新文件
                FILE.deleteFileSafe(new File(task.getFilePath()));

                //合并之后需要进行删除校验
                if (!FILE.isExist(PluginUtil.getZipPath(task.fileName))) {
                    AutoDownloadHelper.setNewAllPluginURL(task);
                    return;
                }
                PackageInfo packageInfo = IreaderApplication.getInstance()
                        .getPackageManager().getPackageArchiveInfo(PluginUtil.getZipPath(task.fileName),
                                PackageManager.GET_META_DATA);
                if (packageInfo == null || packageInfo.applicationInfo == null) {
                    FILE.deleteFileSafe(new File(PluginUtil.getZipPath(task.fileName)));
                    AutoDownloadHelper.setNewAllPluginURL(task);
                    return;
                }

                //差分更新校验版本完整性
                final WebPluginLoader plugin = (WebPluginLoader) PluginFactory.createPlugin(task.fileName);
                PluginConfig config = plugin.getPluginMeta();

                double version = 0;
                if (config != null) {
                    version = config.getVersion();
                }
                if (version >= task.version && version > defaultVersion && version > installedLiveVersion) {
                    PluginInstaller.getInstance().installAsync(plugin, task);
                    cancel = true;
                } else {
                    FILE.deleteFileSafe(new File(deletePath));
                }
            } else {
                //全量更新
                //全量更新校验版本完整性
                final WebPluginLoader plugin = (WebPluginLoader) PluginFactory.createPlugin(task.fileName);
                PluginConfig config = plugin.getPluginMeta();
                double version = 0;
                if (config != null) {
                    version = config.getVersion();
                }
                if (version >= task.version && version > defaultVersion && version > installedLiveVersion) {
                    PluginInstaller.getInstance().installAsync(plugin, task);
                    cancel = true;
                } else {
                    FILE.deleteFileSafe(new File(deletePath));
                }
            }
        }

        if (task.version <= installedLiveVersion || task.version <= defaultVersion) {
            broadcastInstalled(pluginId, installedLiveVersion);
            cancel = true;
        }

        if (cancel) {
            FileDownloadManager.getInstance().cancel(task.getFilePath(), true);
        } else {
            FileDownloadManager.getInstance().start(task.downloadInfo.filePathName);
        }
    }
}
