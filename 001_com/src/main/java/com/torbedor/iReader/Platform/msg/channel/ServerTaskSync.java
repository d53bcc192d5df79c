/*
 * Asks the server which tasks to run and turns its reply into ChannelTask objects. execute()
 * builds a form body of task ids and versions, appends the oldUsr parameter and posts it to the
 * task URL. The ids come from the stored forced-refresh list if one exists. Failing that, the
 * scheduler's default query is used when no task files exist; otherwise the ids are the due tasks
 * found in the cached files plus the scheduler's unloaded ids. Each entry in the reply's data
 * array goes through parseTask, which either reuses a cached record whose version matches or
 * creates a new task for AlarmChannel, and the reply's date header sets a server time offset.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.dync.DynamicPluginManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AlarmChannel;
import app.core.AlarmTaskScheduler;
import app.core.HttpEventListener;
import app.core.NetDiagConstants;
import app.core.PluginConfig;
import app.core.StringUtil;

public class ServerTaskSync extends ChannelTask {

    /**
     * Replaced on every execute call; the listener set on it handles the reply to that call's
     * post.
     */
    private CacheHttpClient request;
    private String oldUser;

    public ServerTaskSync(int id, String oldUser) {
        super(id);
        this.oldUser = oldUser;
        // The sync task starts enabled, so isDue on it depends only on interval and preTime.
        this.enabled = true;
    }

    /**
     * Static entry used by the response handler; it delegates to parseTask on the given instance
     * and may return null.
     */
    public static ChannelTask createTask(ServerTaskSync parent, JSONObject json) {
        return parent.parseTask(json);
    }

    /**
     * Returns "" unless both lists are present, and callers then send nothing; e.g. tasks "1,2"
     * and versions "3,0" give "tasks=1,2&versions=3,0", with "&data=..." added only when data is
     * non-empty.
     */
    private String buildQuery(String tasks, String versions, String data) {
        if (StringUtil.isEmpty(tasks) || StringUtil.isEmpty(versions)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("tasks=" + tasks);
        sb.append("&versions=" + versions);
        if (!TextUtils.isEmpty(data)) {
            sb.append("&data=" + data);
        }
        return sb.toString();
    }

    /**
     * Builds a query from the refresh array stored under push_refresh_pull, with a missing id or
     * ver sent as "0": [{id:5,ver:2},{id:7}] gives ids "5,7" and versions "2,0". Any parse
     * failure, including an empty stored string, returns "", which means no forced refresh.
     */
    private String getSPForceInfor() {
        String str = SPHelperTemp.getInstance().getString("push_refresh_pull", "");
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(str);
            JSONArray jsonArray = jsonObj.optJSONArray("refresh");
            int NUM = null == jsonArray ? 0 : jsonArray.length();
            StringBuilder ids = new StringBuilder();
            StringBuilder vers = new StringBuilder();
            for (int i = 0; i < NUM; i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                String id = temp.optString("id", "0");
                String ver = temp.optString("ver", "0");
                ids.append(id + ",");
                vers.append(ver + ",");
            }
            if (ids.length() == 0 || vers.length() == 0) {
                return "";
            }
            // Drops the trailing comma left by the loop.
            ids.deleteCharAt(ids.length() - 1);
            vers.deleteCharAt(vers.length() - 1);
            return buildQuery(ids.toString(), vers.toString(), null);
        } catch (Exception e) {
        }
        return "";
    }

    // 请求任务时p3固定上报为17220003
    private String getTaskUrl() {
        // Only the exact "&p3=" value built from Device.APP_UPDATE_VERSION is swapped; if the URL
        // holds no such text it is returned unchanged.
        String NEW_URL = URL.appendURLParam(URL.URL_INIT_MSG_TASK).replace("&p3=" + Device.APP_UPDATE_VERSION, "&p3=" + 17220003);
        return NEW_URL;
    }

    private String buildTaskParams() {
        int NUM = 0;
        List<File> FileList = TaskFileCache.getInstance().listBackupFiles();
        NUM = null == FileList ? NUM : FileList.size();
        LOG.I("LOG", "FileList:" + NUM);

        // A stored forced-refresh list takes priority, even when cached task files exist.
        String force = getSPForceInfor();
        if (!StringUtil.isEmpty(force)) {
            LOG.I("LOG", "force:" + force);
            return force;
        }

        // With no cached task files, the scheduler's default query is sent instead of per-file
        // versions.
        if (NUM == 0) {
            LOG.I("LOG", "initTaskIds");
            return AlarmTaskScheduler.buildTasksQuery();
        }

        StringBuilder ids = new StringBuilder();
        StringBuilder versions = new StringBuilder();
        for (int i = 0; i < NUM; i++) {
            String FileName = FileList.get(i).getName();
            // The key is the second underscore-separated part of the name: a file named P_42
            // splits into P and 42, and 42 is the key read back.
            String[] splitString = FileName.split("_");

            if (null != splitString && splitString.length >= 2) {
                String content = TaskFileCache.getInstance().readCompressed(splitString[1]);
                String[] dueTask = getDueTask(content, splitString[1]);
                // Only tasks that getDueTask reports as due are added; an empty version is sent as
                // "0".
                if (dueTask != null && dueTask.length > 1) {
                    String taskId = dueTask[0];
                    ids.append(taskId);
                    ids.append(",");

                    String version = dueTask[1];
                    if (StringUtil.isEmpty(version)) {
                        version = "0";
                    }
                    versions.append(version);
                    versions.append(",");
                }
            }
        }

        // Tasks the scheduler reports as not loaded are added with version 0 whether or not any
        // file matched.
        Integer[] unloadedTaskIds = AlarmTaskScheduler.getUnloadedTaskIds();
        int taskIdNUM = null == unloadedTaskIds ? 0 : unloadedTaskIds.length;
        for (int i = 0; i < taskIdNUM; i++) {
            ids.append(unloadedTaskIds[i]);
            ids.append(",");
            versions.append("0");
            versions.append(",");
        }
        int idLen = ids.length();
        int versionLen = versions.length();
        // If no id was gathered the method returns "", and execute then sends nothing.
        if (idLen == 0 || versionLen == 0) {
            return "";
        }

        ids.deleteCharAt(idLen - 1);
        versions.deleteCharAt(versionLen - 1);

        //加上本地插件的版本（任务23）
        String data = null;
        try {
            // Wrapping both sides in commas matches 23 only as a whole id, so ids such as
            // "123,230" do not match.
            if (("," + ids + ",").indexOf("," + String.valueOf(23) + ",") >= 0) {
                // Merges default and installed plugin versions, keeping the higher one: default
                // 1.0 with installed 1.2 gives 1.2, while installed 0.9 leaves 1.0.
                HashMap<String, Double> mapPlugin = new HashMap<String, Double>();
                ConcurrentHashMap<String, PluginConfig> installedPlugin = PluginManager.getInstalledPlugin();
                HashMap<String, Double> defaultPlugin = PluginManager.getDefaultPlugin();
                if (defaultPlugin != null) {
                    mapPlugin.putAll(defaultPlugin);
                }

                if (installedPlugin != null) {
                    for (String key : installedPlugin.keySet()) {
                        PluginConfig config = installedPlugin.get(key);
                        Double version = config.getVersion();
                        if (mapPlugin.containsKey(key)) {
                            Double version1 = mapPlugin.get(key);
                            if (version1 < version) {
                                mapPlugin.put(key, version);
                            }
                        } else {
                            mapPlugin.put(key, version);
                        }
                    }
                }
                DynamicPluginManager pluginManager = DynamicPluginManager.getInstance();
                HashMap<String, Double> forceupdatePlugins = pluginManager.getForceUpdatePlugins();
                // Plugins listed for forced update are left out of the reported versions.
                if (forceupdatePlugins != null) {
                    for (String key : forceupdatePlugins.keySet()) {
                        if (mapPlugin.containsKey(key)) {
                            mapPlugin.remove(key);
                        }
                    }
                }
                JSONObject jobject = new JSONObject();
                JSONArray jarray = new JSONArray();
                for (String key : mapPlugin.keySet()) {
                    // Plugins for which shouldSkipAutoDownloadPlugin is true are left out as well.
                    if (PluginUtil.shouldSkipAutoDownloadPlugin(key)) {
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    try {
                        item.put("id", key);
                        item.put("version", mapPlugin.get(key));
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                    jarray.put(item);
                }
                // The data parameter takes the form {"23":[{"id":..., "version":...}, ...]}.
                jobject.put(String.valueOf(23), jarray);
                data = jobject.toString();
            }
        } catch (Exception e) {
            // A failure here only drops the plugin data; the ids and versions are still sent.
            LOG.e(e);
        }
        return buildQuery(ids.toString(), versions.toString(), data);
    }

    private String getOldUserParam() {
        // oldUser is concatenated as is, so a null value is sent as the text "null".
        return "&oldUsr=" + oldUser;
    }

    /**
     * @param taskInfo
     * @param fileName
     * @Description 任务执行时间判断是否到期。
     * @return 到期任务的id和版本，未到期返回null
     */
    private String[] getDueTask(String taskInfo, String fileName) {
        int taskId;
        String taskVersion;
        String douTaskInfo = null;
        try {
            JSONObject fileObj = new JSONObject(taskInfo);
            taskId = fileObj.getInt("task");
            taskVersion = fileObj.getString("version");
            long inteval = fileObj.getLong("interval");
            // A record without preTime counts as just run, so it cannot pass the interval test
            // below.
            long preTime = fileObj.optLong("preTime", System.currentTimeMillis());
            String flag = fileObj.getString("flag");

            long system_time = System.currentTimeMillis();
            // interval is in seconds: interval 600 with preTime 700,000 ms ago is due if flag is Y
            // in any letter case; a zero or negative interval never qualifies on this branch.
            if (inteval > 0 && (system_time - preTime) > inteval * 1000 && flag.equalsIgnoreCase("y")) {
                douTaskInfo = String.valueOf(taskId);
            } else if ((AlarmTaskScheduler.isDefaultTask(taskId) && !AlarmChannel.getInstance().isTaskInit())) {
                douTaskInfo = String.valueOf(taskId);
            }
            if (douTaskInfo == null)
                return null;
            return new String[]{douTaskInfo, taskVersion};
        } catch (Exception e) {
            //对于有异常的任务文件，决定删除。
            TaskFileCache.getInstance().deleteFile(fileName);
        }
        return null;
    }

    /**
     * Missing fields default to task 0, interval 0, an empty version and data, disabled, preTime 0
     * and route 0. With preTime 0, a new enabled task with an ordinary interval is already due the
     * first time it runs.
     */
    private ChannelTask parseTask(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            int taskId = json.optInt("task", 0);
            long interval = json.optInt("interval", 0);
            String version = json.optString("version", "");
            boolean enabled = json.optString("flag", "N").equalsIgnoreCase("Y");
            long preTime = json.optLong("preTime", 0);
            String data = json.optString("data", "");
            int route = json.optInt("route", 0);

            // Checks the cached record for the same id before building anything.
            String content = TaskFileCache.getInstance().readCompressed(String.valueOf(taskId));

            if (!StringUtil.isEmptyNull(content)) {
                JSONObject fileObj = new JSONObject(content);
                String fileVersion = fileObj.optString("version", "");
                String fileData = fileObj.optString("data", "");
                LOG.I("LOG", "TaskId:" + taskId + " Version:" + fileVersion + " equalsIgnoreCase:"
                        + fileVersion.equalsIgnoreCase(version));
                // 版本号相同，说明服务器数据没变化，直接读取本地缓存内容
                if (fileVersion.equalsIgnoreCase(version)) {
                    //使用本地缓存的data
                    data = fileData;
                    //更新执行时间
                    TaskFileCache.getInstance().refreshPreTime(String.valueOf(taskId));
                    //重新发送通知
                    AlarmChannel.getInstance().sendMessage(taskId, version,
                            TaskFileCache.getInstance().getFilePath(String.valueOf(taskId)), data, json.optString("data", ""));
                    // Returning null means no new task is added for this id; the cached record,
                    // with its refreshed time, serves instead.
                    return null;
                }
            }

            // The versions differ or nothing is cached, so the new task carries the server values.
            ChannelTask task = new ChannelTask(taskId);
            task.configure(preTime, interval, enabled, version, data, route);
            return task;
        } catch (Exception e) {
            LOG.e(e);
        }

        return null;
    }


    @Override
    public void execute() {
        byte[] postData = null;
        try {
            // An empty query means there is nothing to ask for, so no request is made.
            String params = buildTaskParams();
            if (StringUtil.isEmpty(params)) {
                return;
            }

            //此处不要改动
            params += getOldUserParam();

            LOG.I("LOG", "Execute:" + params);

            // A new client for each run; the listener is attached before the post so that reply
            // events reach it.
            request = new CacheHttpClient();
            request.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel task, int event, Object param) {
                    // 6: 响应内容，10: 响应头
                    if (event == 6) {
                        try {
                            // Task init is set before parsing, so getDueTask stops reporting
                            // default tasks on later syncs even if the parsing below fails.
                            AlarmChannel.getInstance().setTaskInit(true);
                            byte[] content = (byte[]) param;
                            String result = new String(content, "UTF-8");
                            JSONObject root = new JSONObject(result);
                            LOG.I("LOG", "result:" + result);

                            JSONArray jsonArray = root.optJSONArray("data");
                            int NUM = null == jsonArray ? 0 : jsonArray.length();
                            for (int i = 0; i < NUM; i++) {
                                JSONObject temp = jsonArray.getJSONObject(i);
                                // Entries that match their cached version return null and are
                                // skipped.
                                ChannelTask task2 = createTask(ServerTaskSync.this, temp);
                                if (task2 != null) {
                                    AlarmChannel.getInstance().addTask(task2);
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    } else if (event == 10) {
                        Map map = (Map) param;
                        if (map == null || map.isEmpty()) {
                            return;
                        }
                        // The header date is parsed with the Date(String) constructor; a failure
                        // is logged and leaves the stored offset unchanged.
                        String date = (String) map.get("date");
                        if (StringUtil.isEmpty(date)) {
                            return;
                        }
                        try {
                            long now = new Date(date).getTime();
                            // The offset is server time minus local time; a server 5 s ahead gives
                            // 5000, which is also saved under ServerDateLen.
                            NetDiagConstants.CACHED_TIMESTAMP = now - System.currentTimeMillis();
                            SPHelperTemp.getInstance().setLong("ServerDateLen", NetDiagConstants.CACHED_TIMESTAMP);
                            LOG.I("LOG", "time:" + now);
                        } catch (Throwable th) {
                            LOG.e(th);
                        }
                    } else if (event == 0) {
                        AlarmChannel.getInstance().isTaskInit();
                    }
                }
            });

            // If building the parameters or encoding fails, postData stays null and the post is
            // skipped.
            postData = params.getBytes("UTF-8");
        } catch (Exception e) {
            LOG.e(e);
            postData = null;
        }
        if (postData == null || postData.length == 0) {
            return;
        }

        // request is never null here: it is set before getBytes, and any earlier failure returns
        // above.
        request.postBytesIdentity(getTaskUrl(), postData);
    }

}
