package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.XorOutputStream;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Buffers analytics events in memory and appends them as lines to a log file once the cache size
 * is reached or a flush is forced.
 */
public class EventQueue {
    private static final int MAX_FILE_SIZE = 100 * 1024;

    private static final int DEFAULT_CACHE_SIZE = 10;
    private Queue<AnalyticsEvent> events = new LinkedList<AnalyticsEvent>();
    private int eventCount;
    private EventConfig config;

    public EventQueue() {
    }

    public EventQueue(EventConfig config) {
        this.config = config;
    }

    public void enqueue(AnalyticsEvent event) {
        addEvent(event, false);
    }

    /**
     * Sequence numbers restart on each SessionEvent, which gets 0. The events that follow get 1,
     * 2, 3…, so session, a, b are numbered 0, 1, 2.
     */
    public synchronized void addEvent(AnalyticsEvent event, boolean force) {
        if (event instanceof SessionEvent) {
            LOG.d("new session reset");
            eventCount = 0;
        } else {
            eventCount++;
        }

        event.eventId = eventCount;
        events.offer(event);

        flushToFile(force);
    }


    /**
     * Any exception is swallowed, so the header holds only the fields put before the failure. "sn"
     * is always 0 here.
     */
    private String getHeader() {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "header");
            o.put("session_id", SPHelperTemp.getInstance().getString("session_id", ""));
            o.put("ts", System.currentTimeMillis());
            o.put("sn", 0);
            o.put("package_name", DeviceInfoUtil.getPackageName(BEvent.getAppContext()));
            o.put("app_version", Device.APP_UPDATE_VERSION);
            o.put("device_id", Account.getInstance().getUserID());
            o.put("user_id", Account.getInstance().getUserName());
            o.put("rgt", "7");
            o.put("channel_id", Device.channel);
            o.put("channel_id2", "");
            o.put("channel_inner", "");

        } catch (Throwable e) {
        }

        return o.toString();
    }

    /**
     * With force false nothing is written until the queue holds cacheSize events, which is 10
     * without a config. Errors are logged and never rethrown.
     */
    public void flushToFile(boolean force) {
        try {
            String path;
            final int cacheSize = config == null ? DEFAULT_CACHE_SIZE : config.getCacheSize();

            LOG.dRealtime(config, "realtime2 EventQueue this: " + this + " flushToFile mConfig: " + config +
                    " cacheSize: " + cacheSize + " mEventList.size: " + events.size());

            if (force || events.size() >= cacheSize) {
                boolean isSendHeader = false;
                boolean isDefaultPath = false;

                if (config != null && !TextUtils.isEmpty(config.getLogPath())) {
                    path = config.getLogPath() + File.separator + "mob_analysis.sjbd";
                } else {
                    isDefaultPath = true;
                    path = BEvent.sLogPath + File.separator + "mob_analysis.sjbd";
                }

                File f = new File(path);
                if (f.exists()) {
                    LOG.d("cache file exist " + f.getAbsolutePath());
                } else {
                    LOG.d("cache file not exist create " + f.getAbsolutePath());
                    f.createNewFile();
                    isSendHeader = true;
                }

                LOG.dRealtime(config, "realtime2 EventQueue this: " + this + " flushToFile length: " +
                        f.length() + " FILE_MAX_SIZE: " + MAX_FILE_SIZE);

                // The size is checked before this batch is written, so a file can pass 100 KiB
                // (102400 bytes) by one batch. After that it is renamed to a unique UUID name and
                // a fresh empty file takes its place.
                if (f.length() > MAX_FILE_SIZE) {
                    final String s = config == null || TextUtils.isEmpty(config.getLogPath()) ?
                            BEvent.sLogPath + File.separator + "mob_analysis_" + UUID.randomUUID() + ".sjbd" : config.getLogPath() + File.separator + "mob_analysis_" + UUID.randomUUID() + ".sjbd";
                    FILE.rename(path, s);
                    f.createNewFile();

                    // The upload timer starts only after the full file has been moved aside, so
                    // the upload sees the rotated file.
                    BEvent.trigUploadTimer(0, 2, config);

                    // A rotated file counts as new, so it also gets a header line.
                    isSendHeader = true;
                }
                LOG.D("EventQueue-flushToFile", "--------------- flushToFile start ---------------\n" + path);
                FileOutputStream fos = new FileOutputStream(path, true);
                XorOutputStream bos = null;
                PrintWriter writer;

                if (!AnalysisConfig.encrypted) {
                    bos = new XorOutputStream(fos);
                    writer = new PrintWriter(bos);
                } else {
                    writer = new PrintWriter(fos);
                }

                // A header is written only on the default log path, and only when the file was
                // just created or rotated.
                if (isSendHeader && isDefaultPath) {
                    LOG.I("EventQueue-header", getHeader());
                    writer.println(getHeader());
                }

                AnalyticsEvent event;
                // Drains the whole queue. Each line is flushed as it is written, so lines already
                // written stay on disk if a later one fails.
                while ((event = events.poll()) != null) {
                    String line = event.getEventString();
                    LOG.I("EventQueqe-line", line);
                    writer.println(line);
                    writer.flush();
                }

                Util.close(writer);
                Util.close(fos);
                Util.close(bos);

                LOG.D("EventQueue-flushToFile", "--------------- flushToFile end ---------------");
            }
        } catch (Throwable e) {
            LOG.e("flushToFile::", e);
        }
    }
}
