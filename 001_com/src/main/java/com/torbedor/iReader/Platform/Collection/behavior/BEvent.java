/*
 * Collects behaviour and business events and hands them to upload queues, doing nearly all work on
 * one background HandlerThread that init creates. Incoming events are checked first. Each then
 * becomes a RealtimeUploadTask, goes onto the shared analysisManager queue, or goes onto a
 * per-scene EventQueue keyed by EventConfig.getScene(). The scene number is also the Handler
 * message code: trigUploadTimer schedules a message, and the matching handleMessage case posts an
 * EventUploader and, when arg1 is 1, schedules itself again. Until init runs, workHandler is null,
 * so post, postDelayed and trigUploadTimer drop their work. exit saves the scene configs with Java
 * serialization, and loadConfigs reads them back on the next start.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventUploader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AnalysisConfig;
import app.core.ClientDataUploader;
import app.core.DeviceInfoUtil;
import app.core.EventQueue;
import app.core.EventRecord;
import app.core.RealtimeUploadTask;
import app.core.ReportEvent;
import app.core.SessionEvent;
import app.core.TopicConfig;

/**
 * 行为数据采集，用于采集行为事件、页面数据。
 */
public final class BEvent {
    /**
     * Set true only at the end of a successful init. doEventRecord and netEvent return early while
     * it is false, and init returns early once it is true, so a second init call does nothing.
     */
    private static volatile boolean initialized;// 初始化状态

    public static final String CRASH_MARK = "crash_mark";// 崩溃日志
    /**
     * Parent directory for cached event logs, under the external cache dir or, if that fails, the
     * internal one. It stays null if init never reaches the path setup.
     */
    public static String sLogPath; // 日志文件保存上级目录

    /** 工作线程 */
    private static HandlerThread workerThread;
    /**
     * Bound to workerThread's looper. Every post helper checks it for null, so calls made before
     * init are dropped rather than queued.
     */
    private static Handler workHandler;
    /**
     * Main-looper handler that exit and quitWorkerThread use to run the close event and the worker
     * shutdown on the UI thread.
     */
    private static Handler mainHandler;

    private static Context appContext;
    /**
     * File that exit writes the serialized configs map to and loadConfigs reads back from; init
     * sets it together with sLogPath.
     */
    private static String configPath;

    private static RealTimeRepairManager realtimeRepairManager;// 实时或报工具

    /**
     * Default queue for events that have no EventConfig, created in init. sendAppCloseEvent checks
     * it for null; the other callers use it directly.
     */
    private static EventQueue analysisManager;// 管理事件队列
    /**
     * Per-scene queues keyed by EventConfig.getScene(). The three-argument event method creates
     * them on first use.
     */
    private static ConcurrentHashMap<Integer, EventQueue> eventQueues;// 操作使用的事件队列
    /**
     * Scene configs keyed by the same number that workHandler uses as a message code.
     * handleMessage reads this map to pick the config for each upload.
     */
    private static ConcurrentHashMap<Integer, EventConfig> configs;

    /**
     * Throws even when reached through reflection, so the class stays static-only.
     */
    private BEvent() {
        throw new AssertionError();
    }

    /**
     * Null before init; event and postRecord read it when their runnables run on the worker.
     */
    public static EventQueue getAnalysisManager() {
        return analysisManager;
    }

    /**
     * A null config is ignored, and a config whose scene is already present replaces the earlier
     * one. The method is synchronized on the class, like the map creation inside event.
     */
    public static synchronized void addConfigs(EventConfig config) {
        if (configs == null) {
            configs = new ConcurrentHashMap<Integer, EventConfig>();
        }
        if (config != null) {
            configs.put(config.getScene(), config);
        }
    }

    /**
     * Replaces any queue already stored for the scene. config must not be null, because getScene
     * is called on it.
     */
    public static void addEventQueue(EventConfig config, EventQueue eventQueue) {
        if (eventQueues == null) {
            eventQueues = new ConcurrentHashMap<>();
        }
        eventQueues.put(config.getScene(), eventQueue);
    }

    /**
     * 添加实时打点未成功数据
     */
    public static void addRealtimeFailedEvent(String type, Map<String, String> params) {
        // Before init the repair manager is null, so failed realtime events reported then are only
        // logged and dropped.
        LOG.d("realtime2 addRealtimeFailedEvent sRealtimeRepairManager: " + realtimeRepairManager);
        if (realtimeRepairManager != null) {
            realtimeRepairManager.recordEventWithParams(type, params);
        }
    }

    public static ConcurrentHashMap getEventQueues() {
        return eventQueues;
    }

    /**
     * Replaces the per-scene queue map and returns the new value; event uses it to install an
     * empty map on first use.
     */
    public static ConcurrentHashMap setEventQueues(ConcurrentHashMap configs) {
        return eventQueues = configs;
    }

    /**
     * init posts this to the worker, so the config file is read off the caller's thread.
     */
    public static void restoreConfigs() {
        loadConfigs();
    }

    /**
     * 记录点击事件（带参数）
     * 
     * @param params 自定义参数，参照ArrayMap
     * @param realTime 事件是否实时上报， true 实时上报；false 非实时原方式上报
     */
    public static void clickEvent(final Map<String, String> params, boolean realTime, EventConfig config) {
        // The second flag is passed as true, so a click that is not realtime is enqueued on the
        // worker as a ReportEvent of data type 2 under the click topic, not as a named eventInfo
        // record.
        event(TopicConfig.CLICK, true, null, params, realTime, config);
    }

    /**
     * 获取任务线程的Handler
     */
    public static Handler getWorkHandler() {
        return workHandler;
    }

    /**
     * 事件上报和页面流程数据
     * 
     * @param type
     * @param name
     * @param params
     */
    public static void doEventRecord(String type, String name, String params, boolean realTime) {
        // Before init this returns before any check runs, so even a null name is ignored.
        if (!initialized)
            return;

        if (TextUtils.isEmpty(name)) {
            CrashHandler.throwCustomCrash(new IllegalArgumentException("eventId Could not be null"));
            return;
        }

        if (params == null) {
            CrashHandler.throwCustomCrash(new IllegalArgumentException("param Could not be null"));
            return;
        }
        // On the realtime path type is ignored; only name and params go into the task.
        if (realTime) {// 实时数据
            RealtimeUploadTask task = new RealtimeUploadTask(name, params);
            LOG.d("post realTime event... ");
            post(task);
        } else {
            // Records that are not realtime get their type mapped: "event" becomes "eventInfo" and
            // "page" becomes "pageInfo". Any other type is neither posted nor reported.
            if (TextUtils.equals("event", type))
                postRecord("eventInfo", name, params);
            else if (TextUtils.equals("page", type)) {
                postRecord("pageInfo", name, params);
            }
        }
    }

    /**
     * Reports app_close on the calling thread. exit reaches this through the main handler whenever
     * type is not 1.
     */
    public static void exitApp(int type) {
        sendAppCloseEvent(type);
    }

    /**
     * 记录普通事件
     * 
     * @param topic 事件主题
     * @param realTime 为 true 时在工作线程作为行为数据入队
     * @param name 事件名（英文字符），事件的描述
     * @param params 自定义参数
     * @param realTime2 事件是否实时上报， true 实时上报；false 非实时原方式上报
     * @param eventConfig
     */
    public static void event(String topic, boolean realTime, String name, Map<String, String> params, boolean realTime2,
            EventConfig eventConfig) {

        // An empty or null key aborts the whole event after a custom crash is reported, so none of
        // the paths below runs. A null params map skips this check.
        if (params != null) {
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                if (TextUtils.isEmpty(key)) {
                    CrashHandler.throwCustomCrash(new IllegalArgumentException("event params key not be null"));
                    return;
                }
            }
        }

        // realTime2 takes priority. When it is true, realTime and the crash mark are ignored and a
        // task carrying eventConfig is posted to the worker.
        if (realTime2) {// 实时数据
            RealtimeUploadTask task = new RealtimeUploadTask(topic, params, true);
            task.setConfig(eventConfig);
            LOG.d("post realTime event... ");
            post(task);
        } else {
            // A crash_mark value of "true" sends the record straight into analysisManager on the
            // caller's thread, without going through the worker. The mark is first removed from
            // the caller's own map, so the stored record does not carry it.
            if (params != null && params.containsKey(CRASH_MARK)
                    && params.get(CRASH_MARK).equals("true")) {// 崩溃日志直接入队，不经过工作线程
                params.remove(CRASH_MARK);
                EventRecord eventRecord = new EventRecord("eventInfo", name, params);
                analysisManager.enqueue(eventRecord);
            } else {
                // 入队后触发上报
                if (realTime) {
                    // Runs on the worker. The ReportEvent holds the topic, data type 2 and the
                    // caller's params map.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            analysisManager.enqueue(new ReportEvent("", 2, topic, params));
                        }
                    });
                } else {
                    // Otherwise the event is stored by name as an eventInfo record; topic is not
                    // used on this path.
                    postEvent("eventInfo", name, params);
                }
            }
        }
    }

    /**
     * 退出时保存配置并发送退出应用日志
     */
    public static void exit(final int type) {
        // Saves configs, reports the close, then stops the worker. Scene 5 is removed from the
        // live map before writing, so it is not saved, and handleMessage no longer finds it in
        // this process unless it is added again.
        LOG.d("exit...");
        if (configs != null) {
            try {
                configs.remove(5);// 实时配置不需要保存
                // The map is written with Java serialization and read back by loadConfigs through
                // a class filter. Any failure, including a null configPath when init stopped
                // early, is logged and exit carries on.
                FileOutputStream out = new FileOutputStream(configPath);
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeObject(configs);
                oos.close();
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        // Type 1 reports app_close at once on the caller's thread. Other types post it to the
        // front of the main queue, so it runs before the worker shutdown that quitWorkerThread
        // posts to the back of the same queue. Without mainHandler, nothing is sent for those
        // types.
        if (type == 1) {
            sendAppCloseEvent(type);
        } else {
            if (mainHandler != null) {
                // 在主线程队首发送退出应用日志
                mainHandler.postAtFrontOfQueue(new Runnable() {

                    @Override
                    public void run() {
                        exitApp(type);
                    }
                });
            }
        }
        quitWorkerThread();
    }

    public static HandlerThread getWorkerThread() {
        return workerThread;
    }

    /**
     * Stops the worker from the main thread. quitSafely (API 18 and later) lets messages that are
     * already due finish but drops delayed ones, such as pending upload timers. Older releases use
     * quit, which drops every pending message.
     */
    private static void quitWorkerThread() {
        LOG.d("Call destroy()");
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getWorkerThread() != null) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            try {
                                getWorkerThread().quitSafely();
                            } catch (Throwable e) {
                                LOG.e("quitSafely：", e);
                            }
                        } else {
                            getWorkerThread().quit();
                        }
                    }
                }
            });
        }
    }

    /**
     * 返回Context
     */
    public static Context getAppContext() {
        // When called before init, falls back to APP.getAppContext() and keeps the result.
        if (appContext == null)
            appContext = APP.getAppContext();
        return appContext;
    }

    /**
     * Returns quietly when the file is missing. Every other failure, including a rejected class,
     * is caught and logged, and configs is left as it was unless readObject already returned.
     */
    private static void loadConfigs() {
        try {
            if (!FILE.isExist(configPath)) { // 文件不存在
                return;
            }
            FileInputStream in = new FileInputStream(configPath);
            try {
                // resolveClass checks each class named in the stream with isConfigClass before
                // loading it; any other class aborts the read with InvalidClassException.
                ObjectInputStream ois = new ObjectInputStream(in) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!isConfigClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "unexpected class in configs");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // Replaces the whole configs map with the one from disk, including any scenes
                // registered earlier in this process.
                configs = (ConcurrentHashMap<Integer, EventConfig>) ois.readObject();
                ois.close();
            } finally {
                in.close();
            }

            if (configs != null) {
                Collection<EventConfig> values = configs.values();
                // For each config flagged runOnAppStart, its log directory is created and a
                // repeating upload timer for its scene starts at once, so uploads resume after a
                // restart without waiting for a new event.
                for (EventConfig eventConfig : values) {
                    if (eventConfig != null && eventConfig.runOnAppStart()) {
                        FILE.createDir(eventConfig.getLogPath());
                        if (configs == null) {
                            configs = new ConcurrentHashMap<>();
                        }
                        configs.put(eventConfig.getScene(), eventConfig);

                        trigUploadTimer(0, 1, eventConfig);// 重启应用检查
                    }
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Judges a stream class name by its element type. Leading "[" marks are stripped; a single
     * letter that remains is a primitive element type and passes; an "L...;" wrapper is removed.
     * For example, "[Ljava.lang.Integer;" becomes "java.lang.Integer" and passes, while a class
     * outside java.lang, java.util and EventConfig's package is rejected.
     */
    private static boolean isConfigClass(String name) {
        String className = name;
        while (className.startsWith("[")) {
            className = className.substring(1);
        }
        if (className.length() == 1) {
            return true;
        }
        if (className.startsWith("L") && className.endsWith(";")) {
            className = className.substring(1, className.length() - 1);
        }
        String configClass = EventConfig.class.getName();
        // The prefix keeps its trailing dot, so classes in EventConfig's package and in any
        // package nested under it are accepted.
        String configPackage = configClass.substring(0, configClass.lastIndexOf('.') + 1);
        return className.startsWith("java.lang.") || className.startsWith("java.util.")
                || className.startsWith(configPackage);
    }

    /**
     * Does nothing before init. The type is stored as a string, for example 2 becomes "2". The
     * record goes through addEvent with true on the caller's thread, not through the worker.
     */
    private static void sendAppCloseEvent(int type) {
        if (analysisManager != null) {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("type", "" + type);
            EventRecord eventRecord = new EventRecord("eventInfo", "app_close", params);
            // 事件上报
            analysisManager.addEvent(eventRecord, true);
        }
    }

    /**
     * @param context 应用的全局Context
     */
    public synchronized static void init(Context context) {
        LOG.d("realtime2 bevent init context：" + context + " init: " + initialized);
        if (context == null)
            return;

        if (initialized)
            return;
        try {
            // Compares this pid's process name with the package name and with packageName plus
            // ":nocket". Any other process returns before setup, leaving initialized false. If the
            // lookup throws, the error is logged and init continues as if the process were
            // allowed.
            List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) IreaderApplication.getInstance()
                    .getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            final String packageName = IreaderApplication.getInstance().getPackageName();
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.pid == pid) {
                    // 只在UI进程和观察进程进行数据采集
                    if (!appProcess.processName.equals(packageName) &&
                            !appProcess.processName.equals(packageName + ":nocket")) {
                        LOG.d("not UI or nocket process...");
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            LOG.e(" get process info::", e);
        }

        LOG.d("init...");
        appContext = context.getApplicationContext();

        // Background-priority thread that runs every queued event and upload. It is started before
        // getLooper is called, and getLooper waits until the looper exists.
        workerThread = new HandlerThread("MobAnalysis", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        if (!AnalysisConfig.debugEnabled) {// 日志关闭时crash忽略线程
            CrashHandler.getInstance().wrapIgnoreThread(workerThread);
        }
        workerThread.start();
        workHandler = new Handler(workerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {

                // msg.what is the scene number set by trigUploadTimer, with 1 as the general
                // timer; arg1 of 1 asks for a reschedule after this run.
                switch (msg.what) {
                    case 1:// 定时上传
                        LOG.d("upload timer...");
                        if (DeviceInfoUtil.isUploadAllowed()) {
                            post(new EventUploader());
                        }
                        // 重新触发定时器
                        if (msg.arg1 == 1) {
                            if (AnalysisConfig.uploadTimerMillis == 0) {
                                // 定时器未设置的话，默认上传间隔是15分钟
                                AnalysisConfig.uploadTimerMillis = 900000;
                            }
                            // Reschedules the general timer with the current interval. This is the
                            // repeating loop that init starts with trigUploadTimer(0, 1).
                            trigUploadTimer(AnalysisConfig.uploadTimerMillis, 1);
                        }
                        break;
                    // Sends the SHOW_BOOK_STORE broadcast on every run, uploads scene 2 events,
                    // and reschedules with the config's delay, or 5 * 60 * 1000 = 300000 ms
                    // without one. With no config, the follow-up message gets code 1, so the
                    // general timer case handles it.
                    case 2:// 书城分析
                        Intent intent = new Intent("SHOW_BOOK_STORE");
                        ActionManager.sendBroadcast(intent);
                        EventConfig bsConfig = getConfigs() != null ? (EventConfig) getConfigs().get(msg.what) : null;
                        if (DeviceInfoUtil.isUploadAllowed()) {
                            post(new EventUploader(bsConfig));
                        }
                        // 重新触发定时器
                        if (msg.arg1 == 1) {
                            trigUploadTimer(bsConfig != null ? bsConfig.getDelayTime() : 5 * 60 * 1000, 1, bsConfig);
                        }
                        break;
                    // Scene 3 uploads once per message and is never rescheduled here, even when
                    // arg1 is 1.
                    case 3:
                        EventConfig eventConfig = getConfigs() != null ? (EventConfig) getConfigs().get(msg.what) : null;
                        if (DeviceInfoUtil.isUploadAllowed()) {
                            post(new EventUploader(eventConfig));
                        }
                        break;

                    case 5: // 实时补报事件不进行定时上传，仅针对失败情况触发补报
                        EventConfig realtimeConfig = getConfigs() != null
                                ? (EventConfig) getConfigs().get(msg.what)
                                : null;
                        LOG.d("realtime2 bevent SCENE_REALTIME_REPAIR realtimeConfig: " + realtimeConfig);
                        if (DeviceInfoUtil.isUploadAllowed()) {
                            post(new EventUploader(realtimeConfig));
                        }
                        break;

                    // Scenes with no case here, such as 4, are dropped, so a timer started for
                    // them does nothing.
                    default:
                        break;
                }
            }
        };
        mainHandler = new Handler(Looper.getMainLooper());

        // Created after the worker, so events posted from this point on find the default queue.
        analysisManager = new EventQueue();

        try {
            // Both paths sit under the external cache dir. If building them throws, both move to
            // the internal cache dir. If that also fails, init returns with initialized still
            // false, although the worker thread and both handlers already exist.
            sLogPath = getAppContext().getExternalCacheDir() + File.separator + ".mob_analysis";
            configPath = APP.getAppContext().getExternalCacheDir().getAbsolutePath() + "/configs";
        } catch (Throwable e) { // download/cache 路径不可用则改为cache路径
            LOG.e("getExternalCacheDir fail", e);
            try {
                sLogPath = getAppContext().getCacheDir() + File.separator + ".mob_analysis";
                configPath = getAppContext().getCacheDir() + File.separator + "configs";
            } catch (Exception ee) { // 如果路径完全不可用则当前进程事件日志不缓存
                LOG.e("getCacheDir fail", ee);
                return;
            }
        }
        // 创建日志文件夹
        FILE.createDir(sLogPath);
        // 从磁盘恢复配置信息
        AnalysisConfig.allowNetworkType = SPHelperTemp.getInstance().getString("allownetworktype", "-1");
        // Values saved by updateConfig take effect here, on the next init. The defaults are 300 *
        // 1024 = 307200 bytes per upload, 100 ms between files, 30 days of retention and 15 * 60 *
        // 1000 = 900000 ms between timed uploads.
        AnalysisConfig.singleUploadSize = SPHelperTemp.getInstance().getLong("singleuploadsize", 300 * 1024);// 默认300KB
        AnalysisConfig.uploadIntervalTime = SPHelperTemp.getInstance().getInt("uploadintervaltime", 100);// 默认100ms
        AnalysisConfig.reserveDays = SPHelperTemp.getInstance().getInt("reservedays", 30);// 默认30天
        AnalysisConfig.uploadTimerMillis = SPHelperTemp.getInstance().getLong("uploadtimermillis", 15 * 60 * 1000);

        // Set before the realtime repair manager and the session event are created, so events
        // recorded from this point on pass the initialized checks.
        initialized = true;

        LOG.d("realtime2 bevent init");
        // 实时修复工具
        realtimeRepairManager = new RealTimeRepairManager();
        realtimeRepairManager.triggerUpload();

        // Three items reach the worker in this order: the session event is enqueued, then the
        // general timer fires, then the saved configs are restored. All three use delay 0, so the
        // worker runs them first-in, first-out.
        postSessionEvent();
        // 启动定时器
        trigUploadTimer(0, 1);

        workHandler.post(new Runnable() {

            @Override
            public void run() {
                restoreConfigs();
            }
        });
    }

    /**
     * Like post, this drops the runnable when init has not created the worker handler.
     */
    public static void postDelayed(Runnable runnable, long delayMillis) {
        if (workHandler != null) {
            workHandler.postDelayed(runnable, delayMillis);
        }
    }

    /**
     * Replaces the scene config map and returns it; event uses it to install an empty map on first
     * use.
     */
    public static ConcurrentHashMap setConfigs(ConcurrentHashMap configs) {
        return BEvent.configs = configs;
    }

    /**
     * 入任务队列
     */
    public static void postRecord(final String type, final String name, final String params) {
        // The record is built on the worker from string params. getAnalysisManager is read when
        // the runnable runs, not when it is posted.
        post(new Runnable() {
            @Override
            public void run() {
                EventRecord eventRecord = new EventRecord(type, name, params);
                // 事件上报
                getAnalysisManager().enqueue(eventRecord);
            }
        });
    }

    /**
     * 发送创建会话句柄SessionEvent，用于创建会话GUID
     */
    private static void postSessionEvent() {
        // The session event is the first item init puts on the worker, ahead of the first timed
        // upload.
        post(new Runnable() {
            @Override
            public void run() {
                LOG.d("postSessionEvent...");
                analysisManager.enqueue(new SessionEvent());
            }

        });
    }

    /**
     * 自定义网络请求事件
     * 
     * @param url 接口路径
     * @param dataMap 请求参数map
     */
    @VersionCode(720)
    public static void netEvent(String url, HashMap<String, Object> dataMap) {
        // Before init nothing is sent. After init, an empty url or any empty key reports a custom
        // crash and drops the request.
        if (!initialized)
            return;

        if (TextUtils.isEmpty(url)) {
            CrashHandler.throwCustomCrash(new IllegalArgumentException("eventId Could not be null"));
            return;
        }
        if (dataMap != null) { // 事件参数key是否合法
            Set<String> keySet = dataMap.keySet();
            for (String key : keySet) {
                if (TextUtils.isEmpty(key)) {
                    CrashHandler.throwCustomCrash(new IllegalArgumentException("event params key not be null"));
                    return;
                }
            }
        }
        // A "topic" entry is taken out as the task's topic instead of being sent. Other entries
        // are kept only when the value is a String, JSONArray or JSONObject, so an Integer 5, for
        // example, is dropped; null values are skipped.
        String topic = null;
        JSONObject params = null;
        try {
            params = new JSONObject();
            if (dataMap != null && !dataMap.isEmpty()) {
                Set<Entry<String, Object>> entrySet = dataMap.entrySet();
                for (Entry<String, Object> entry : entrySet) {
                    if (TextUtils.isEmpty(entry.getKey()) || entry.getValue() == null) {
                        continue;
                    }
                    if (TextUtils.equals("topic", entry.getKey())) {
                        topic = (String) entry.getValue();
                    } else if (entry.getValue() instanceof String
                            || entry.getValue() instanceof JSONArray
                            || entry.getValue() instanceof JSONObject) {
                        params.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (JSONException e) {
            LOG.e("buildDataParams fail::", e);
            // On a JSON error the params become null, but the task is still posted with whatever
            // topic was found.
            params = null;
        }
        // 实时返回数据
        RealtimeUploadTask task = new RealtimeUploadTask(topic, params, true);
        LOG.d("post realTime event... ");
        post(task);
    }

    /**
     * Records app_backgroud directly through addEvent on the caller's thread. analysisManager is
     * dereferenced without a check, so this depends on init having run.
     */
    public static void onApplicationBackgroud() {
        ArrayMap<String, String> params = new ArrayMap<>();
        EventRecord eventRecord = new EventRecord("eventInfo", "app_backgroud", params);
        analysisManager.addEvent(eventRecord, true);
    }

    /**
     * Each caller funnels its work through here onto the single worker thread, which runs it in
     * posting order. Before init, the work is dropped.
     */
    public static void post(Runnable runnable) {
        if (workHandler != null) {
            workHandler.post(runnable);
        }
    }

    /**
     * 上报初始化信息
     */
    public static void postClientData() {
        // Uploads client data when the saved sign differs from the current one, or while imei_key
        // is false and imei_count_key is at most 3. Example: with the same sign and the flag
        // false, a count of 3 uploads and a count of 4 does not. It reads the appContext field set
        // by init, not getAppContext.
        String lastSIGN = SPHelperTemp.getInstance().getString("clientdatasign", "");
        String currentSIGN = DeviceInfoUtil.getClientDataSign(appContext);
        boolean pageAlive = SPHelperTemp.getInstance().getBoolean("imei_key", false);
        int pageViewCount = SPHelperTemp.getInstance().getInt("imei_count_key", 0);
        if (!TextUtils.equals(lastSIGN, currentSIGN) || (!pageAlive && pageViewCount <= 3)) {
            LOG.d("postClientData...");
            post(new ClientDataUploader());
        }
    }

    /**
     * 入任务队列
     */
    public static void postEvent(final String type, final String name, final Map<String, String> params) {
        // Same as postRecord, but params is a map; the eventInfo type from event arrives here.
        post(new Runnable() {
            @Override
            public void run() {
                EventRecord eventRecord = new EventRecord(type, name, params);
                // 事件上报
                getAnalysisManager().enqueue(eventRecord);
            }
        });
    }

    public static ConcurrentHashMap getConfigs() {
        return configs;
    }

    public static void setDebugEnabled(boolean debugEnable) {
        AnalysisConfig.debugEnabled = debugEnable;
    }

    /**
     * 记录页面曝光事件
     * 
     * @param params 自定义参数，参照ArrayMap
     * @param realTime 事件是否实时上报， true 实时上报；false 非实时原方式上报
     */
    public static void showEvent(final Map<String, String> params, boolean realTime, EventConfig config) {
        // Like clickEvent, the first flag is true, so an exposure that is not realtime becomes a
        // worker-side ReportEvent under the show topic.
        event(TopicConfig.SHOW, true, null, params, realTime, config);

    }

    /**
     * 触发定时器上传事件
     * 
     * @param delay
     * @param state
     */
    public static void trigUploadTimer(long delay, int state) {
        // Uses message code 1, the general timer handled by case 1.
        trigUploadTimer(delay, state, null);
    }

    /**
     * 更新上传配置
     * 
     * @param singleUploadSize 单次上传日志大小 （单位：字节）
     * @param reserveDays 日志删除间隔 （单位：天）
     * @param uploadIntervalTime 单次文件上传间隔 （单位：毫秒）
     * @param uploadNetWorkType 允许上传的网络类型
     * @param uploadTimerMillis 上传定时器间隔（单位：毫秒）
     */
    public static void updateConfig(long singleUploadSize, int reserveDays, int uploadIntervalTime,
            String uploadNetWorkType, long uploadTimerMillis) {
        // Writes only to preferences, under the keys init reads. AnalysisConfig keeps its current
        // values until the next init.
        SPHelperTemp.getInstance().setLong("singleuploadsize", singleUploadSize);
        SPHelperTemp.getInstance().setLong("uploadtimermillis", uploadTimerMillis);
        SPHelperTemp.getInstance().setInt("uploadintervaltime", uploadIntervalTime);
        SPHelperTemp.getInstance().setString("allownetworktype", uploadNetWorkType);
        SPHelperTemp.getInstance().setInt("reservedays", reserveDays);
    }

    /**
     * 触发上传
     * 
     * @param delay
     * @param eventConfig
     */
    public static void trigUploadTimer(long delay, int state, EventConfig eventConfig) {
        // Does nothing before init. The message code is the config's scene, or 1 without a config.
        // state goes into arg1, where 1 makes handleMessage reschedule. Example: a scene 2 config
        // with state 1 and delay 0 fires case 2 at once, which then repeats after getDelayTime.
        if (workHandler != null) {
            Message uploadMessage = Message.obtain();
            uploadMessage.arg1 = state;
            // 触发上传操作
            if (eventConfig != null) {
                uploadMessage.what = eventConfig.getScene();
            } else {
                uploadMessage.what = 1;
            }
            workHandler.sendMessageDelayed(uploadMessage, delay);
        }
    }

    /**
     * 添加实时打点未成功数据
     */
    public static void addRealtimeFailedEvent(String type, String data) {
        // Same as the map variant, but records raw string data through recordEvent.
        LOG.d("realtime2 addRealtimeFailedEvent sRealtimeRepairManager: " + realtimeRepairManager);
        if (realtimeRepairManager != null) {
            realtimeRepairManager.recordEvent(type, data);
        }
    }

    /**
     * 记录业务数据事件（post操作）
     * 
     * @param eventName
     * @param data
     * @param eventConfig
     */
    public static void event(final String eventName, final String data, final EventConfig eventConfig) {
        // All work happens on the worker. With a config, the event goes to that scene's own queue,
        // which is created and registered on first use, and the config is stored or refreshed
        // under its scene. Without a config, the event joins the default queue with data type 2.
        post(new Runnable() {
            @Override
            public void run() {
                int dataType = eventConfig == null ? 2 : eventConfig.getDataType();
                ReportEvent reportEvent = new ReportEvent("", dataType, eventName, data);
                if (eventConfig != null) {
                    if (!TextUtils.isEmpty(eventConfig.getLogPath())) {
                        FILE.createDir(eventConfig.getLogPath());
                    }
                    synchronized (BEvent.class) {
                        if (getConfigs() == null) {
                            setConfigs(new ConcurrentHashMap<Integer, EventConfig>());
                        }
                    }
                    if (getEventQueues() == null) {
                        setEventQueues(new ConcurrentHashMap<Integer, EventQueue>());
                    }
                    EventQueue eventQueue = (EventQueue) getEventQueues().get(eventConfig.getScene());
                    if (eventQueue == null) {
                        eventQueue = new EventQueue(eventConfig);
                        addEventQueue(eventConfig, eventQueue);
                    }
                    getConfigs().put(eventConfig.getScene(), eventConfig);
                    eventQueue.enqueue(reportEvent);
                    // hasMessages looks for a pending message with the scene code, so each scene
                    // runs only one timer chain: the first event for scene 2 starts it, and later
                    // events only enqueue.
                    if (!getWorkHandler().hasMessages(eventConfig.getScene())) {
                        // 定时器启动
                        trigUploadTimer(0, 1, eventConfig);
                    }
                } else {
                    // 入队当作普通行为数据处理
                    getAnalysisManager().enqueue(reportEvent);
                }

            }
        });
    }

    /**
     * Empty no-op, like the other deprecated overloads and the activity, fragment and page hooks
     * below; calling any of them records nothing.
     */
    @Deprecated
    public static void eventUc(Map<String, String> params) {
    }

    @Deprecated
    public static void eventObject(String name, ArrayMap<String, Object> params) {
    }

    /**
     * 事件上报
     * 
     * @param eventId
     */
    @Deprecated
    public static void event(String eventId) {
    }

    @Deprecated
    public static void event(String eventId, int value) {
    }

    /**
     * 事件上报
     * 
     * @param eventId
     * @param params
     */
    @Deprecated
    public static void event(String eventId, ArrayMap<String, String> params) {
    }

    @Deprecated
    public static void event(String eventId, HashMap<String, String> params) {

    }

    /**
     * 事件上报
     * 
     * @param eventId
     * @param params
     * @param realTime
     */
    @Deprecated
    public static void event(String eventId, ArrayMap<String, String> params, boolean realTime) {
    }

    /**
     * 事件上报
     * 
     * @param eventId
     * @param params
     * @param realTime
     */
    @Deprecated
    public static void event(String eventId, Map<String, String> params, boolean realTime) {
    }

    /**
     * 事件上报
     * 
     * @param eventId
     * @param realTime
     */
    @Deprecated
    public static void event(String eventId, boolean realTime) {
    }

    /**
     * 在每个Activity的OnCreate()调用传入
     * 
     * @param activity
     */
    public static void onActivityCreate(Activity activity) {
    }

    /**
     * 在每个Activity的OnPause()调用传入
     * 
     * @param activity
     */
    public static void onActivityPause(Activity activity) {
    }

    /**
     * 在每个Activity的OnResume()调用传入
     * 
     * @param activity
     */
    public static void onActivityResume(Activity activity) {
    }

    /**
     * 在每个Fragment的OnCreate()调用传入
     * 
     * @param fragment
     */
    public static void onFragmentCreate(Fragment fragment) {
    }

    /**
     * 在每个Fragment的OnPause()调用传入
     * 
     * @param fragment
     */
    public static void onFragmentPause(Fragment fragment) {
    }

    /**
     * 在每个Fragment的OnResume()调用传入
     * 
     * @param fragment
     */
    public static void onFragmentResume(Fragment fragment) {
    }

    /**
     * 在每个Fragment的OnPause()调用传入
     * 
     * @param view
     */
    public static void onPageEnd(View view) {
    }

    /**
     * 在每个Fragment的OnResume()调用传入
     * 
     * @param view
     */
    public static void onPageStart(View view) {
    }
}
