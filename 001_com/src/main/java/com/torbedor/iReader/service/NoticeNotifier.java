/*
 * Polls a notice service and turns the stored notices into Android status-bar notifications. When
 * NoticeManager reports it is enabled and an hour has passed since the last round, each
 * executeNotice call posts the latest operating notice, then the updated-book notices, then the
 * latest system notice. Every call then checks whether a fetch is due. A fetch runs in a
 * NoticeFetcher thread queued in pendingFetchers, and is queued only while NoticeManager reports
 * it is not enabled. Its response is parsed into NoticeManager categories 1, 2 and 3, and the
 * fetch date and the next time-of-day threshold are stored in SPHelperTemp.
 */
package com.torbedor.iReader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.NotificationChannels;
import app.core.HostEntry;
import app.core.NoticeManager;
import app.core.HttpEventListener;
import app.core.PushHelper;

public class NoticeNotifier
{
    private static final String REQ_DATE_KEY = "HTTP_REQ_DATE";
    private static final String REQ_DATE_RAND_KEY = "HTTP_REQ_DATE_RAND";
    /**
     * Wall-clock millis of the last hourly round; -1 means none yet, so the first isHourlyDue call
     * passes.
     */
    private long lastHourlyCheck;
    private NotificationManager notificationManager;
    /**
     * Queue of fetch threads waiting to start; fetchIfDue adds at most one and only when it is
     * empty, and the fetcher clears it when its response arrives.
     */
    private LinkedList<NoticeFetcher> pendingFetchers = null;
    private Context context;

    public NoticeNotifier(Context paramContext)
    {
        this.context = paramContext;
        this.pendingFetchers = new LinkedList();
        resetLastCheck();
    }

    private void fetchIfDue() {
        if ((this.isFetchDue()) && (this.pendingFetchers.isEmpty()))
        {
            // A fetcher is created only while NoticeManager reports it is not enabled, which is
            // the opposite of the condition executeNotice uses for showing notices.
            if (!NoticeManager.getInstance().isEnabled())
            {
                NoticeFetcher fetcher = new NoticeFetcher();
                this.pendingFetchers.addFirst(fetcher);
            }
        }
        // Starts whatever is queued, including a fetcher left from an earlier call.
        if (!this.pendingFetchers.isEmpty())
        {
            startNextFetcher();
        }
    }

    /**
     * Shows category 2 notices: all port-5 entries are merged into one summary notification, and
     * otherwise the single latest category-2 notice is shown. Exceptions are swallowed, so a
     * failure leaves later steps undone.
     */
    private void reportUpdatedBooks()
    {
        try
        {
            // A null list is treated as empty.
            LinkedList notices = NoticeManager.getInstance().getNotices(2);
            int count;
            if (notices == null)
            {
                count = 0;
            }
            else
            {
                count = notices.size();
            }
            LinkedList updatedBooks = new LinkedList();
            int i = 0;
            while (i < count) { HostEntry entry = (HostEntry)notices.get(i);
                // Port-5 entries are merged; entries with other ports stay stored and can be
                // picked by the fallback branch.
                if (entry.port == 5)
                    updatedBooks.add(entry);
                i++;
            }
            if (updatedBooks.size() > 0)
            {
                StringBuffer bookNames = new StringBuffer();
                for (int k = 0; k < updatedBooks.size(); k++)
                {
                    bookNames.append(((HostEntry)updatedBooks.get(k)).address + " ");
                }
                HostEntry summary = new HostEntry(String.format(APP.getString(R.string.hava_update_book), new Object[] { Integer.valueOf(updatedBooks.size()) }), bookNames.toString(), 5, "local://CheckUpdateOnline");


                summary.notificationId = 2;
                showNotification(summary);
                // The merged entries are cleared even when showNotification returned early because
                // push is off or the daily limit is reached.
                NoticeManager.getInstance().clearNotices(2, updatedBooks);
            } else {
                // Reached only when no port-5 entry exists; one notice is shown per call and the
                // rest wait for a later hourly round.
                HostEntry latest = NoticeManager.getInstance().getLatestNotice(2);
                if (latest != null)
                {
                    latest.notificationId = 2;
                    showNotification(latest);
                    NoticeManager.getInstance().removeNotice(2, latest);
                }
            }
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Builds a tap intent from entry.port and entry.detail and posts the notification under
     * entry.notificationId, but only after the push-enabled and daily-limit checks pass. Any
     * failure, including a notification manager that was never set, is logged and not thrown.
     */
    private void showNotification(HostEntry entry)
    {
        Intent intent = null;
        try
        {
            if (!PushHelper.isPushEnabled()) {
                return;
            }
            if (!PushHelper.checkDailyLimit())
            {
                return;
            }

            if (entry == null) {
                return;
            }

            Bundle bundle;
            // The port selects the tap target: port 2 opens detail through an external VIEW
            // intent, and the listed others open WelcomeActivity with detail as the data URI.
            switch (entry.port)
            {
            // NaviIndex 0 is passed along with the URI.
            case 1:
                intent = new Intent(this.context, WelcomeActivity.class);
                bundle = new Bundle();
                bundle.putInt("NaviIndex", 0);
                intent.putExtras(bundle);
                intent.setData(Uri.parse(entry.detail));
                break;
            case 2:
                Uri viewUri = Uri.parse(entry.detail);
                intent = new Intent("android.intent.action.VIEW", viewUri);
                break;
            case 3:
                Uri uri3 = Uri.parse(entry.detail);
                intent = new Intent(this.context, WelcomeActivity.class);
                intent.setData(uri3);
                break;
            case 5:
                Uri uri5 = Uri.parse(entry.detail);
                intent = new Intent(this.context, WelcomeActivity.class);
                intent.setData(uri5);
                break;
            case 4:
                Uri uri4 = Uri.parse(entry.detail);
                intent = new Intent(this.context, WelcomeActivity.class);
                intent.setData(uri4);
                break;
            // The label holds the JSON that parseApps writes for AppPage items; if it does not
            // parse, the intent keeps only its data URI and carries no Action extra.
            case 6:
                Uri pageUri = Uri.parse(entry.detail);
                intent = new Intent(this.context, WelcomeActivity.class);
                intent.setData(pageUri);
                bundle = new Bundle();
                try {
                    JSONObject pageJson = new JSONObject(entry.label);
                    bundle.putString("URL", pageJson.getString("Url"));
                    bundle.putInt("Action", 6);
                    intent.putExtras(bundle);
                } catch (Exception pageException) {
                }
                break;
            // Reads the label JSON that parseApps builds for AppDown items; Url is required, and
            // the other keys fall back to empty strings.
            case 7:
                Uri downloadUri = Uri.parse(entry.detail);
                try
                {
                    intent = new Intent(this.context, WelcomeActivity.class);
                    Bundle downloadBundle = new Bundle();
                    intent.setData(downloadUri);
                    JSONObject downloadJson = new JSONObject(entry.label);
                    String strURL = downloadJson.getString("Url");
                    downloadBundle.putString("URL", strURL);
                    String strFileName = downloadJson.optString("FileName", "");
                    downloadBundle.putString("FileName", strFileName);
                    String strAppName = downloadJson.optString("PackageName", "");
                    downloadBundle.putString("PackageName", strAppName);
                    String strShowName = downloadJson.optString("ShowName", "");

                    downloadBundle.putString("ShowName", strShowName);
                    String strIconUrl = downloadJson.optString("IconURL", "");
                    downloadBundle.putString("IconURL", strIconUrl);
                    String strApkSize = downloadJson.optString("ApkSize", "");
                    downloadBundle.putString("ApkSize", strApkSize);
                    String strAppId = downloadJson.optString("AppId", "");
                    // The AppId key is passed on under the name Id.
                    downloadBundle.putString("Id", strAppId);
                    downloadBundle.putInt("Action", 7);
                    intent.putExtras(downloadBundle);
                }
                catch (Exception downloadException)
                {
                    LOG.e(downloadException);
                    LOG.E("jordanTest", "AccountService.ACTION_APP_DOWN Exception");
                }
                break;
            // Any other port leaves the intent null.
            default:
                break;
            }

            // Request code is the notification id; the intent's extras replace any earlier ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, entry.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Sound is added only when PushHelper allows it at the current time; otherwise the
            // notification is posted with no defaults.
            int defaults = 0;
            boolean ret = PushHelper.isPushTimeAllowed();
            if(ret==true) {
                defaults = Notification.DEFAULT_SOUND;

            }

            Notification myNotification = new NotificationCompat.Builder(this.context)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(entry.title)
                    .setContentText(entry.address)
                    .setContentIntent(pendingIntent)
                    .setTicker(entry.title)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(defaults)
                    .setChannelId(NotificationChannels.getChannelId(1))
                    .build();

            // A non-empty address replaces the title as the ticker text.
            if(!TextUtils.isEmpty(entry.address)) {
                myNotification.tickerText = entry.address;
            }

            // Cancelling first removes whatever is already posted under this id, so ids 1, 2 and 3
            // used in this class each hold at most one notification.
            this.notificationManager.cancel(entry.notificationId);

            this.notificationManager.notify(entry.notificationId, myNotification);
        }
        catch (Exception exception)
        {
            LOG.e(exception);
        }
    }

    /**
     * Static accessors such as this one let the inner NoticeFetcher reach private state of its
     * outer instance.
     */
    public static int getRandomDelay(NoticeNotifier notifier)
    {
        return notifier.computeRandomDelay();
    }

    /**
     * -1 makes the next isHourlyDue call succeed at once.
     */
    private void resetLastCheck() {
        this.lastHourlyCheck = -1L;
    }

    /**
     * Returns true at most once per hour and records the time when it does.
     */
    private boolean isHourlyDue() {
        int j = 0;
        Date now = new Date();
        int i = now.getHours();

        // getHours returns 0 to 23, so this test always holds and only the elapsed time decides
        // the result.
        if ((i >= 0) && (i <= 24))
            j = 1;
        // Example: with a last round at 10:00:00, calls before 11:00:00 return false, and the
        // first call at or after 11:00:00 returns true and moves the mark.
        if ((j != 0) && (System.currentTimeMillis() - this.lastHourlyCheck >= 3600000L))
        {
            this.lastHourlyCheck = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    // A fetch is due once per day, after the stored time of day has passed.
    private boolean isFetchDue() {
        // HTTP_REQ_DATE is the Util.getCurrDate value stored at the last non-empty response; it
        // defaults to 0 and is set back to 0 after a non-ok status.
        int reqDate = SPHelperTemp.getInstance().getInt("HTTP_REQ_DATE", 0);

        // While getDisableNext is non-zero, no fetch happens as long as the stored date plus that
        // value is later than the current date.
        if ((NoticeManager.getInstance().getDisableNext() != 0) && (NoticeManager.getInstance().getDisableNext() + reqDate > Util.getCurrDate()))
        {
            return false;
        }
        Date now = new Date();
        int hours = now.getHours();
        int minutes = now.getMinutes();
        if (Util.isToday(reqDate)) {
            return false;
        }
        // Current time of day in milliseconds; for example, 03:30 gives 3*3600000 + 30*60000 =
        // 12,600,000.
        int randomMinutes = toMillis(hours, minutes);
        // The threshold is a time of day in the same unit, written by parseResponse from
        // computeRandomDelay.
        int timeRound = SPHelperTemp.getInstance().getInt("HTTP_REQ_DATE_RAND", 0);
        // A value below 10 counts as unset (default 0); the current time of day is then stored as
        // the threshold and this call returns false.
        if (timeRound < 10)
        {
            SPHelperTemp.getInstance().setInt("HTTP_REQ_DATE_RAND", randomMinutes);
            return false;
        }
        // Example: a threshold of 7,260,000 (02:01) against a current 12,600,000 (03:30) makes the
        // fetch due.
        if (randomMinutes > timeRound)
            return true;
        return false;
    }

    // Picks a random time of day between 01:01:00 and 06:59:59, in milliseconds.
    private int computeRandomDelay()
    {
        // Hour 0 marks a failed pick for the fallback below; a successful pick always has an hour
        // from 1 to 6.
        int hour = 0;
        int minute = 0;
        try
        {
            // Both bounds parse as times on the epoch day in the default time zone, and getHours
            // and getMinutes read the picked time back in that same zone.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            String b = "01:01:00";
            String e = "06:59:59";
            Date begin = format.parse(b);
            Date end = format.parse(e);
            if (begin.getTime() >= end.getTime())
                throw new Exception();
            long time = randomBetween(begin.getTime(), end.getTime());
            Date picked = new Date(time);
            hour = picked.getHours();
            minute = picked.getMinutes();
        } catch (Exception exception) {
            LOG.e(exception);
        }
        Random random = null;
        // Fallback range: hour 1 to 6, minute 1 to 58.
        if (hour == 0) {
            random = new Random();
            hour = random.nextInt(6) + 1;
            minute = random.nextInt(58) + 1;
        }
        // Example: 04:15 gives 4*3600000 + 15*60000 = 15,300,000.
        return toMillis(hour, minute);
    }

    public static LinkedList getPendingFetchers(NoticeNotifier notifier)
    {
        return notifier.pendingFetchers;
    }

    // Random value strictly between the two bounds.
    private static long randomBetween(long min, long max)
    {
        // The bounds must differ by more than one, because the loop retries until the value equals
        // neither end; Math.random stays below 1, so the value stays below max.
        long l;
        do
            l = (long)(Math.random() * (max - min)) + min;
        while ((l == min) || (l == max));
        return l;
    }

    public static Context getContext(NoticeNotifier notifier)
    {
        return notifier.context;
    }

    /**
     * Takes the head fetcher off the queue and starts its thread, which leaves the queue empty
     * again.
     */
    public synchronized void startNextFetcher()
    {
        if (!this.pendingFetchers.isEmpty())
        {
            NoticeFetcher fetcher = (NoticeFetcher)this.pendingFetchers.poll();
            if (fetcher != null)
                fetcher.startFetch();
        }
    }

    public synchronized void executeNotice()
    {
        try
        {
            // Notices are shown only while NoticeManager reports it is enabled.
            if (NoticeManager.getInstance().isEnabled())
            {
                LOG.I("LOG", "-------onExcuteNotice-----");
                if (isHourlyDue())
                {
                    // Posting order is the operating notice (id 3), then book updates (id 2), then
                    // the system notice (id 1).
                    HostEntry operatingNotice = NoticeManager.getInstance().getLatestNotice(3);
                    HostEntry systemNotice = NoticeManager.getInstance().getLatestNotice(1);
                    if ((operatingNotice != null) && (!operatingNotice.equals("")))
                    {
                        operatingNotice.notificationId = 3;
                        showNotification(operatingNotice);
                        // The notice is removed after the attempt even when showNotification posts
                        // nothing.
                        NoticeManager.getInstance().removeNotice(3, operatingNotice);
                    }
                    reportUpdatedBooks();
                    if ((systemNotice != null) && (!systemNotice.equals("")))
                    {
                        systemNotice.notificationId = 1;
                        showNotification(systemNotice);
                        NoticeManager.getInstance().removeNotice(1, systemNotice);
                    }
                }
            }
        }
        catch (Exception exception) {
            LOG.e(exception);
        }

        // This runs after the showing step, even when that step threw, so every call still checks
        // for a due fetch.
        fetchIfDue();
    }

    public synchronized void setNotificationManager(NotificationManager paramNotificationManager)
    {
        this.notificationManager = paramNotificationManager;
    }

    /**
     * The largest time of day, 23:59, gives 86,340,000, which stays inside int range.
     */
    private int toMillis(int h, int m) {
        int velocity = h * 60 * 60 * 1000 + m * 60 * 1000;

        return velocity;
    }

    /**
     * Runs one notice request on its own thread and loads the parsed response into NoticeManager.
     * Each instance can be started only once, as Thread.start allows.
     */
    public class NoticeFetcher extends Thread
    {
        /**
         * Operating items go to category 3. id and readFlg must be present even though their
         * values are unused, and a missing key or bad item drops the whole array, since the list
         * is added only after the loop.
         */
        private void parseOperating(JSONArray jsonArray)
        {
            int length = 0;
            try
            {
                LinkedList entries = new LinkedList();
                if (jsonArray != null)
                    length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = (JSONObject)jsonArray.get(i);
                    String msg = item.getString("msg");
                    int action = item.getInt("action");
                    String actionUrl = item.getString("actionUrl");
                    item.getString("id");
                    item.getString("readFlg");
                    String title = null;
                    if (item.has("title"))
                        title = item.getString("title");
                    // Without a title, msg becomes the first field and the second field is empty.
                    if ((title == null) || (title.equals("")))
                    {
                        HostEntry untitled = new HostEntry(msg, "", action, actionUrl);
                        entries.addLast(untitled);
                    }
                    else
                    {
                        HostEntry titled = new HostEntry(title, msg, action, actionUrl);
                        entries.addLast(titled);
                    }
                }
                if (entries.size() > 0)
                    NoticeManager.getInstance().addNotices(3, entries);
            }
            catch (Exception exception) {
            }
        }

        /**
         * Person items go to category 2, with bookName as the first field and msg as the second;
         * id, readFlg and bookId must exist, and one bad item drops the whole array.
         */
        private void parsePerson(JSONArray jsonArray)
        {
            int length = 0;
            try
            {
                LinkedList entries = new LinkedList();
                if (jsonArray != null)
                    length = jsonArray.length();
                for (int i = 0; i < length; i++)
                {
                    JSONObject item = (JSONObject)jsonArray.get(i);
                    String msg = item.getString("msg");
                    int action = item.getInt("action");
                    String actionUrl = item.getString("actionUrl");
                    item.getString("id");
                    item.getString("readFlg");
                    item.getString("bookId");
                    String bookName = item.getString("bookName");
                    HostEntry entry = new HostEntry(bookName, msg, action, actionUrl);
                    entries.addLast(entry);
                }
                if (entries.size() > 0) {
                    NoticeManager.getInstance().addNotices(2, entries);
                }
            } catch (Exception exception) {
            }
        }

        /**
         * System advice goes to category 1, built the same way as operating items.
         */
        private void parseSysAdvice(JSONArray jsonArray)
        {
            int length = 0;
            try
            {
                if (jsonArray != null)
                    length = jsonArray.length();
                LinkedList entries = new LinkedList();
                for (int i = 0; i < length; i++) {
                    JSONObject item = (JSONObject)jsonArray.get(i);
                    String msg = item.getString("msg");
                    String title = null;
                    if (item.has("title"))
                        title = item.getString("title");
                    int action = item.getInt("action");
                    String actionUrl = item.getString("actionUrl");
                    item.getString("id");
                    item.getString("readFlg");
                    if ((title == null) || (title.equals("")))
                    {
                        HostEntry untitled = new HostEntry(msg, "", action, actionUrl);
                        entries.addLast(untitled);
                    }
                    else
                    {
                        HostEntry titled = new HostEntry(title, msg, action, actionUrl);
                        entries.addLast(titled);
                    }
                }
                if (entries.size() > 0)
                    NoticeManager.getInstance().addNotices(1, entries);
            }
            catch (Exception exception) {
            }
        }

        /**
         * Both app kinds go to category 1 one entry at a time, so entries added before a failing
         * item are kept; an unknown type adds nothing.
         */
        private void parseApps(JSONArray jsonArray, String type)
        {
            int n;
            if (jsonArray == null)
            {
                n = 0;
            }
            else
            {
                n = jsonArray.length();
            }
            try
            {
                if (type.equalsIgnoreCase("AppDown"))
                {
                    for (int i = 0; i < n; i++)
                    {
                        JSONObject item = (JSONObject)jsonArray.get(i);
                        String msg = item.getString("msg");
                        String fileName = item.getString("fileName");
                        String actionUrl = item.getString("actionUrl");
                        String packageName = item.getString("packageName");
                        String showName = item.optString("showName", "");
                        String id = item.optString("id", "");
                        String apkSize = item.optString("apkSize", "");
                        String iconUrl = item.optString("iconURL", "");
                        String title = "";
                        if (item.has("title"))
                            title = item.getString("title");
                        // This label JSON carries the download details that showNotification reads
                        // back for port 7.
                        JSONObject extra = new JSONObject();
                        extra.put("PackageName", packageName);
                        extra.put("FileName", fileName);
                        extra.put("ShowName", showName);
                        extra.put("IconURL", iconUrl);
                        extra.put("ApkSize", apkSize);
                        extra.put("Url", actionUrl);
                        extra.put("AppId", id);
                        HostEntry entry = new HostEntry(title, msg, 7, "local://SoftDown");
                        entry.label = extra.toString();
                        NoticeManager.getInstance().addNotice(1, entry);
                    }
                }
                else if (type.equalsIgnoreCase("AppPage"))
                {
                    for (int i = 0; i < n; i++) {
                        JSONObject item = (JSONObject)jsonArray.get(i);
                        String msg = item.getString("msg");
                        String actionUrl = item.getString("actionUrl");
                        String title = "";
                        if (item.has("title"))
                            title = item.getString("title");
                        JSONObject extra = new JSONObject();
                        extra.put("Url", actionUrl);
                        HostEntry entry = new HostEntry(title, msg, 6, "local://SoftPage");
                        entry.label = extra.toString();
                        NoticeManager.getInstance().addNotice(1, entry);
                    }
                }
            }
            catch (Exception exception) {
            }
        }

        /**
         * Clears the fetch queue first, so a later fetchIfDue can queue again. A null or empty
         * response changes nothing else, so the stored date stays as it was.
         */
        private void parseResponse(String response)
        {
            getPendingFetchers(NoticeNotifier.this).clear();
            if ((response != null) && (!response.equals("")))
            {
                // Stored notices are dropped and the date and new threshold are recorded before
                // parsing, so a response that fails to parse still counts as that date's fetch and
                // leaves NoticeManager without notices.
                NoticeManager.getInstance().resetNotices();
                SPHelperTemp.getInstance().setInt("HTTP_REQ_DATE_RAND", getRandomDelay(NoticeNotifier.this));
                SPHelperTemp.getInstance().setInt("HTTP_REQ_DATE", Util.getCurrDate());
                try
                {
                    JSONObject root = new JSONObject(response);
                    String status = root.getString("status");
                    if (status.equalsIgnoreCase("ok"))
                    {
                        JSONObject data = root.getJSONObject("data");
                        // Reset to 0 so that a response without NextLoginTime clears any value
                        // from an earlier response.
                        NoticeManager.getInstance().setNextLoginTime(0);
                        if (data.has("NextLoginTime"))
                            NoticeManager.getInstance().setNextLoginTime(data.getInt("NextLoginTime"));
                        if (data.has("SysAdvice"))
                            parseSysAdvice(data.getJSONArray("SysAdvice"));
                        if (data.has("Person"))
                            parsePerson(data.getJSONArray("Person"));
                        if (data.has("Operating"))
                            parseOperating(data.getJSONArray("Operating"));
                        if (data.has("AppDown"))
                            parseApps(data.optJSONArray("AppDown"), "AppDown");
                        if (data.has("AppPage"))
                            parseApps(data.optJSONArray("AppPage"), "AppPage");
                    }
                    else
                    {
                        // A non-ok status sets the stored date back to 0, undoing the record made
                        // above, while the new threshold stays.
                        SPHelperTemp.getInstance().setInt("HTTP_REQ_DATE", 0);
                    }
                }
                catch (Exception exception)
                {
                }
            }
        }

        public static void dispatchResponse(NoticeFetcher fetcher, String response)
        {
            fetcher.parseResponse(response);
        }

        public void startFetch()
        {
            start();
        }

        @Override
        public void run()
        {
            // Example: a package name com.example.app gives URL_SERVICE_NOTICE +
            // "&package=com.example.app" before URL.appendURLParam processes it.
            String strURL = URL.URL_SERVICE_NOTICE;
            String strPackageName = "";
            if (getContext(NoticeNotifier.this) != null) {
                strPackageName = getContext(NoticeNotifier.this).getPackageName();
            }
            if (strPackageName != null)
                strURL = strURL + "&package=" + strPackageName;
            else {
                strURL = strURL + "&package=";
            }
            CacheHttpClient httpClient = new CacheHttpClient();
            httpClient.setOnHttpEventListener(new HttpEventListener()
            {
                @Override
                public void onHttpEvent(HttpChannel channel, int eventType, Object data)
                {
                    // Only event type 5 passes a response on; other events are ignored, so no date
                    // or threshold is stored for them.
                    if (eventType == 5) {
                        dispatchResponse(NoticeFetcher.this, (String)data);
                    }
                }
            });

            httpClient.get2(URL.appendURLParam(strURL));
        }
    }
}
