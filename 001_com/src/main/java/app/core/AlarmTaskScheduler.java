/*
 * Schedules a broadcast alarm for the ACTION_MSG intent and builds the query string that names the
 * message tasks to request. The static helpers all work from one fixed list of task ids:
 * getUnloadedTaskIds reports the ids that have no cached file, buildTasksQuery turns the list into
 * "tasks=...&versions=..." with every version set to zero, and isDefaultTask checks a smaller
 * built-in set. Each instance holds the alarm manager and one PendingIntent, which schedule and
 * cancelAlarm share. It also holds a version map, an enabled flag, a callback, a lock pool and a
 * pending-id list for other code to read.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.msg.channel.TaskFileCache;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class AlarmTaskScheduler {
    public final PendingIntent alarmIntent;
    public static final int alarmRequestCode = 9527;
    public static final String ACTION_MSG = "com.torbedor.iReader.msg";
    public static final String KEY_TASK = "task";
    public static final String KEY_FLAG = "flag";
    public static final String KEY_INTERVAL = "interval";
    public static final String KEY_VERSION = "version";
    public static final String KEY_DATA = "data";
    public static final String KEY_PRE_TIME = "preTime";
    public static final String KEY_MAA_SWITCH = "maaSwitch";
    public static final String KEY_EVEN_END_MAA_SWITCH = "evenEndMaaSwith";
    public static final String KEY_SHELF_MSG_SWITCH = "shelfMsgSwitch";
    public static final String KEY_ROUTE = "route";
    public static final int taskType0 = 0;
    public static final int taskType1 = 1;
    public static final int taskType2 = 2;
    public static final int taskType3 = 3;
    public static final int taskType4 = 4;
    public static final int taskType5 = 5;
    public static final int taskType6 = 6;
    public static final int taskType7 = 7;
    public static final int taskType8 = 8;
    public static final int taskType9 = 9;
    public static final int taskType10 = 10;
    public static final int taskType11 = 11;
    public static final int taskType12 = 12;
    public static final int taskType13 = 13;
    public static final int taskType14 = 14;
    public static final int taskType18 = 18;
    public static final int taskType19 = 19;
    public static final int taskType20 = 20;
    public static final int taskType21 = 21;
    public static final int taskType22 = 22;
    public static final int taskType23 = 23;
    /**
     * One-second offset before the first trigger of the repeating fallback alarm.
     */
    public static final int delayMillis = 1000;
    /**
     * Five minutes between repeats of the fallback alarm.
     */
    public static final int repeatIntervalMillis = 300_000;
    public final AlarmManager alarmManager;
    public final Context appContext;
    public final Map<Integer, Integer> taskVersions;
    /**
     * Holds the value given to the constructor until disable() overwrites it with "N".
     */
    public String enabledFlag;
    public final ConfigCallback listener;
    public final ChannelLockPool lockPool;
    /**
     * Starts with task 6 only, which the constructor adds.
     */
    public final ArrayList<Integer> pendingTaskIds;

    /**
     * Returns null rather than an empty array when every task already has a cached file. For
     * example, if only the files for 0 and 1 exist, the result is [6, 8, 9, 23, 22] in list order.
     */
    public static Integer[] getUnloadedTaskIds() {
        int[] ids = getTaskIds();
        ArrayList<Integer> arrayList = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            if (!FILE.isExist(TaskFileCache.getInstance().getFilePath(String.valueOf(ids[i]))))
                arrayList.add(ids[i]);
        }
        return arrayList.isEmpty() ? null : arrayList.toArray(new Integer[arrayList.size()]);
    }

    private static int[] getTaskIds() {
        return new int[]{0, 1, 6, 8, 9, 23, 22};
    }

    public static boolean isDefaultTask(int taskId) {
        return defaultTaskIds.contains(taskId);
    }

    /**
     * For the fixed ids this yields "tasks=0,1,6,8,9,23,22&versions=0,0,0,0,0,0,0". It adds
     * "&data=" plus the plugin JSON's raw toString text only when getDefaultPluginJson returns
     * non-null.
     */
    public static String buildTasksQuery() {
        int[] ids = getTaskIds();
        int length = ids == null ? 0 : ids.length;
        StringBuilder sbTasks = new StringBuilder().append("tasks=");
        StringBuilder sbVersions = new StringBuilder().append("&versions=");

        boolean contains = false;
        for (int i = 0; i < length; i++) {
            // Task 23 is the only id that causes the default plugin JSON to be fetched and
            // appended.
            if (ids[i] == 23) {
                contains = true;
            }
            sbTasks.append(ids[i] + ",");
            sbVersions.append("0,");
        }

        JSONObject jsonObject = null;
        if (contains) {
            jsonObject = PluginManager.getDefaultPluginJson();
        }

        // Each loop pass leaves a trailing comma, so one comma is removed from both builders. An
        // empty id list gives "".
        if (length > 0) {
            sbTasks.deleteCharAt(sbTasks.length() - 1);
            sbVersions.deleteCharAt(sbVersions.length() - 1);
            if (jsonObject != null) {
                return sbTasks.toString() + sbVersions + "&" + KEY_DATA + "=" + jsonObject.toString();
            } else {
                return sbTasks.toString() + sbVersions;
            }
        } else {
            return "";
        }
    }

    /**
     * Filled by the static block below. isDefaultTask answers from this list, not from getTaskIds.
     */
    private static ArrayList<Integer> defaultTaskIds = new ArrayList<>();

    static {
        defaultTaskIds.add(AlarmTaskScheduler.taskType0);
        defaultTaskIds.add(AlarmTaskScheduler.taskType1);
        defaultTaskIds.add(AlarmTaskScheduler.taskType9);
        defaultTaskIds.add(AlarmTaskScheduler.taskType22);
    }

    public AlarmTaskScheduler(Context context, ConfigCallback listener, String enabledFlag) {
        // The application context is stored so the scheduler does not keep the caller's context
        // alive.
        appContext = context.getApplicationContext();
        lockPool = new ChannelLockPool();
        taskVersions = new ArrayMap<>();
        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_MSG);
        // Request code 0 and a fixed action mean every instance resolves to the same
        // PendingIntent. A cancelAlarm call on one instance therefore also cancels an alarm set by
        // another.
        alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        this.listener = listener;
        this.enabledFlag = enabledFlag;
        pendingTaskIds = new ArrayList<Integer>();
        pendingTaskIds.add(taskType6);
    }

    public void disable() {
        this.enabledFlag = "N";
    }

    public void cancelAlarm() {
        alarmManager.cancel(alarmIntent);
    }


    /**
     * intervalMillis is used only on the exact-alarm path. The fallback ignores it and repeats
     * every five minutes, starting one second from now.
     */
    public void schedule(long intervalMillis) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Fall back to a repeating alarm if an exact one cannot be set
            try {
                // Any Throwable from setExact, not just one type, sends the call to the repeating
                // alarm, after logging.
                alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + intervalMillis, alarmIntent);
            } catch (Throwable t) {
                LOG.e(t);
                alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, repeatIntervalMillis, alarmIntent);
            }
        } else {
            // Before KitKat no exact alarm is attempted, so the repeating schedule is always used.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, repeatIntervalMillis, alarmIntent);
        }
    }
    
}
