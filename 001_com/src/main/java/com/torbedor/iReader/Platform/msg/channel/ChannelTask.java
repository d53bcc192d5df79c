/*
 * Represents one scheduled task whose state is saved through TaskFileCache and whose notice goes
 * to AlarmChannel when it is due. run() holds the lock given by setLock while calling execute().
 * On the local route, execute() saves state and then sends a notice if the task was due. On the
 * download route it first fetches content from the URL held in data, and the download callback
 * then does the same save-then-notify steps. A task is due when it is enabled and more than
 * interval seconds have passed since preTime.
 */
package com.torbedor.iReader.Platform.msg.channel;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import app.core.AlarmChannel;
import app.core.HttpEventListener;
import app.core.StringUtil;

public class ChannelTask implements Runnable {

    private final static int MODE_LOCAL = 0;
    private final static int MODE_DOWNLOAD = 1;

    public int taskId;
    public long interval;
    public long preTime;
    public String version;
    public boolean enabled;
    public int route;
    /**
     * On the local route this holds the notice content; on the download route it holds the URL to
     * fetch.
     */
    public String data;

    private ReentrantLock lock;

    public ChannelTask(int id) {
        this.taskId = id;
    }

    private void fetchData() {
        if (StringUtil.isEmptyNull(data)) {
            return;
        }

        String url = data;
        CacheHttpClient http = new CacheHttpClient();
        http.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int event, Object param) {
                // 5: 下载到的内容
                if (event == 5 && param != null) {
                    // Replacing the URL with the fetched content and switching to the local route
                    // lets later runs send the stored content without downloading again.
                    data = (String) param;
                    route = MODE_LOCAL;
                    // Due must be checked before saveState, because saveState resets preTime to
                    // now, after which isDue would report false.
                    boolean due = isDue();
                    saveState();

                    if (due) {
                        AlarmChannel.getInstance().sendNotice(taskId, (int) interval, version, TaskFileCache.getInstance()
                                .getFilePath(String.valueOf(taskId)), data);
                    }
                }
            }
        });
        http.get2(url);
    }

    public boolean isDue() {
        // interval is in seconds and preTime in milliseconds: with preTime 1,000,000 and interval
        // 60, the task becomes due once the clock passes 1,060,000, and never while disabled.
        boolean ret = System.currentTimeMillis() - preTime > interval * 1000 && enabled;
        return ret;
    }

    public void configure(long preTime, long interval, boolean enabled, String version, String data, int route) {
        this.preTime = preTime;
        this.interval = interval;
        this.enabled = enabled;
        this.version = version;
        this.data = data;
        this.route = route;
    }

    /**
     * Produces the record that TaskFileCache stores; enabled becomes "Y" or "N", and route is not
     * recorded. A JSON failure yields "", which writeCompressed then ignores.
     */
    public String toJson() {
        try {
            JSONObject log = new JSONObject();
            log.put("task", taskId);
            log.put("interval", interval);
            log.put("version", version);
            log.put("preTime", preTime);
            log.put("flag", enabled ? "Y" : "N");
            log.put("data", data);
            return log.toString();
        } catch (Exception e) {
            LOG.e(e);
        }

        return "";
    }

    /**
     * preTime is moved to now on every call, so the next due check counts from this moment.
     */
    public void saveState() {
        preTime = System.currentTimeMillis();
        String taskStr = toJson();
        TaskFileCache.getInstance().writeCompressed(String.valueOf(taskId), taskStr);
    }

    public int getId() {
        return taskId;
    }

    public ReentrantLock getLock() {
        return lock;
    }

    @Override
    public void run() {
        // With no lock set, run does nothing at all; tasks given the same lock run one at a time.
        if (lock != null) {
            lock.lock();
            execute();
            lock.unlock();
        }
    }

    public void execute() {
        boolean due = isDue();
        switch (route) {
            case MODE_LOCAL:
                saveState();
                if (due) {
                    AlarmChannel.getInstance().sendNotice(taskId, (int) interval, version, TaskFileCache.getInstance()
                            .getFilePath(String.valueOf(taskId)), data);
                }
                break;
            case MODE_DOWNLOAD:
                fetchData();
                break;
            default:
                break;
        }
    }

    public void setLock(ReentrantLock lock) {
        this.lock = lock;
    }

}
