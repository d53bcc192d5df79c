/*
 * Keeps the process-wide channel lists (my, more, activity) built from a ChannelConfig taken from
 * the database, a server fetch or an app asset file. loadAsync fetches the server config, merges
 * it with the user's saved config, saves it, and applyData rebuilds channelMap. getFinalData and
 * getNavList fill the lists lazily from the database or the asset file when nothing has done so
 * yet. clearCache tears down the channels' fragments and forces a rebuild. Shared state is guarded
 * by the instance lock, which the network callback also takes.
 */
package com.torbedor.iReader.bookLibrary.model;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.net.ChannelNetManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;
import com.torbedor.net.HttpChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.ChannelConfig;
import app.core.ChannelDbAdapter;
import app.core.HttpEventListener;

public class ChannelManager {

    /**
     * When true, applyData keeps currentKey instead of taking the config's subtitle, and save
     * never uploads.
     */
    public static boolean updateDisabled = false;

    /**
     * Two hours in seconds; isRecent compares it against second-based timestamps.
     */
    private static final long CACHE_EXPIRE_SECONDS = 2 * 60 * 60;

    private static ChannelManager INSTANCE = new ChannelManager();

    /**
     * Null until first built, and set back to null by clearCache to force a rebuild.
     */
    private Map<String, ArrayList<Channel>> channelMap;

    /**
     * Set by a merge. The merged result is the database config object itself, changed in place, so
     * save's myChannel comparison against dbConfig cannot see the change; this flag makes save
     * upload anyway.
     */
    private boolean dataDirty;

    /**
     * Preferred channel id; it picks the asset file and the index returned by getPreferenceIndex.
     */
    private String currentKey;
    private boolean dbLoaded;
    private ChannelConfig navConfig;
    private ChannelConfig dbConfig;

    public final static String KEY_MY = "channel_my";
    public final static String KEY_MORE = "channel_more";
    public final static String KEY_ACTIVITY = "channel_activity";

    private ChannelManager() {
    }

    /**
     * Rebuilds all three lists from one config; a null config empties the map but keeps it. If
     * "my" is empty, the first "more" channel moves into it. Activity channels already in the
     * database label list or in "my" are skipped.
     */
    private synchronized void applyData(ChannelConfig channelConfig) {
        if (channelConfig != null) {
            String config_my = channelConfig.myChannel;
            ArrayList<Channel> channel_my = ChannelNetManager.parseChannelList(config_my, 0);
            ArrayList<Channel> channel_more = ChannelNetManager.parseChannelList(channelConfig.moreChannel, 1);
            ArrayList<Channel> channel_activity = ChannelNetManager.parseChannelList(channelConfig.title, 2);
            ArrayList<Channel> channel_db_activity = new ArrayList<Channel>();
            if (dbConfig != null) {
                channel_db_activity = ChannelNetManager.parseChannelList(dbConfig.label, 2);
            }
            ArrayList<String> list = ChannelNetManager.parseStringList(channelConfig.iconUrl);
            // 如果第一频道不设置在我的频道
            if (channel_my.size() == 0 && channel_more.size() > 0) {
                if (channel_more.get(0) != null) {
                    channel_my.add(0, channel_more.get(0));
                    channel_more.remove(0);
                }
            }
            // 频道活动排序
            for (int i = 0; i < channel_activity.size(); i++) {
                Channel activity_c = channel_activity.get(i);
                if (channel_db_activity != null && channel_db_activity.contains(activity_c)) {
                    continue;
                }
                if (channel_my != null && channel_my.contains(activity_c)) {
                    continue;
                }
                if (list.contains(activity_c.id)) {
                    activity_c.sortIndex = list.indexOf(activity_c.id);
                }

                // 大于我的频道总数则放置末尾，否则插入至指定位置
                if (channel_my.size() < activity_c.sortIndex || activity_c.sortIndex < 0) {
                    channel_my.add(activity_c);
                } else {
                    channel_my.add(activity_c.sortIndex, activity_c);
                }
            }
            // 数据库中的活动频道补充到更多频道
            if (channel_db_activity != null) {
                for (int i = 0; i < channel_db_activity.size(); i++) {
                    Channel temp_c = channel_db_activity.get(i);
                    if (!channel_more.contains(temp_c)) {
                        channel_more.add(temp_c);
                    }
                }
            }
            if (channelMap == null) {
                channelMap = new ConcurrentHashMap<String, ArrayList<Channel>>();
            }
            channelMap.put(ChannelManager.KEY_MY, channel_my);
            channelMap.put(ChannelManager.KEY_MORE, channel_more);
            channelMap.put(ChannelManager.KEY_ACTIVITY, channel_activity);

            if (!ChannelManager.updateDisabled) {
                currentKey = channelConfig.subtitle;
            }
        } else {
            if (channelMap != null) {
                channelMap.clear();
            }
        }
    }

    /**
     * An empty or unmatched key, including ch_feature, falls back to channel.txt.
     */
    private ChannelConfig loadChannelFile(String key) {
        String fileName = "channel.txt";
        if (!TextUtils.isEmpty(key)) {
            switch (key) {
                case "ch_earclub":
                    fileName = "channel_voice.txt";
                    break;
                case "ch_cartoon":
                    fileName = "channel_cartoon.txt";
                    break;
                case "ch_male":
                    fileName = "channel_male.txt";
                    break;
                case "ch_female":
                    fileName = "channel_female.txt";
                    break;
                case "ch_publish":
                    fileName = "channel_publish.txt";
                    break;
            }
        }
        StringBuilder sb = new StringBuilder();
        AssetManager am = APP.getAppContext().getAssets();
        // Lines are joined without separators; on a read error the partial text is discarded so
        // the parser receives an empty string.
        try (BufferedReader fis = new BufferedReader(new InputStreamReader(am.open(fileName)))) {
            String line = null;
            while ((line = fis.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            LOG.e(e);
            sb.delete(0, sb.length());
        }
        String data = sb.toString().trim();
        ChannelNetManager sync = ChannelNetManager.getInstance();
        ChannelConfig channelconfig = sync.parseNavResponse(data);
        return channelconfig;
    }

    /**
     * Any comma means several categories and maps to ch_feature; an unmatched value yields an
     * empty key, which loadChannelFile treats as the default file and indexOfChannel as index 0.
     */
    private String categoryToKey(String str) {
        String key = "";
        if (str.contains(",")) {
            key = "ch_feature";
        } else {
            switch (str) {
                case "&categories=1":
                    key = "ch_male";
                    break;
                case "&categories=2":
                    key = "ch_female";
                    break;
                case "&categories=3":
                    key = "ch_publish";
                    break;
                case "&categories=4":
                    key = "ch_cartoon";
                    break;
                case "&categories=5":
                    key = "ch_earclub";
                    break;
            }
        }
        return key;
    }

    /**
     * Works in either direction: a time one hour before or after now is recent, one exactly two
     * hours away is not.
     */
    private boolean isRecent(long time) {
        long now = System.currentTimeMillis() / 1000;
        return Math.abs(time - now) < CACHE_EXPIRE_SECONDS;
    }

    /**
     * 将数据库中三个类型频道按照最新频道key合并
     *
     * @param data      最新频道
     * @param data_dbed 数据库代替加载更新频道
     */
    private ChannelConfig mergeData(ChannelConfig data, ChannelConfig data_dbed) {
        // Without server data, the database config is used, then the asset file; without a
        // database config, server data is used as is. Otherwise the saved label list is first
        // copied onto the server data.
        if (data == null) {
            return data_dbed != null ? data_dbed : loadChannelFile(currentKey);
        }
        if (data_dbed == null) {
            return data;
        }
        data.label = data_dbed.label;
        // Since dbConfig must be non-null, the merge runs when the server endTime is within two
        // hours of now and either the server startTime is older than the saved one or the saved
        // config has a non-empty label list.
        boolean isMerge = isRecent(data.endTime) && (data.startTime != data.endTime || dbConfig != null)
                && dbConfig != null && (data.startTime < data_dbed.startTime || !TextUtils.isEmpty(dbConfig.label));
        if (isMerge) {
            // 过滤频道过期的活动
            ArrayList<Channel> label_c = ChannelNetManager.parseChannelList(data_dbed.label, 2);
            ArrayList<Channel> ser_c = ChannelNetManager.parseChannelList(data.title, 2);
            // Label channels shrink to those the server still lists as activities, and both lists
            // are written back into the saved config.
            label_c.retainAll(ser_c);
            data_dbed.title = ChannelNetManager.serializeChannels(ser_c, 2);
            data_dbed.label = ChannelNetManager.serializeChannels(label_c, 2);

            ArrayList<Channel> total_c = new ArrayList<Channel>();
            ArrayList<Channel> total_more = new ArrayList<Channel>();
            ArrayList<Channel> data_dbed_my = ChannelNetManager.parseChannelList(data_dbed.myChannel, 0);
            ArrayList<Channel> data_dbed_more = ChannelNetManager.parseChannelList(data_dbed.moreChannel, 1);
            ArrayList<Channel> data_my = ChannelNetManager.parseChannelList(data.myChannel, 0);
            ArrayList<Channel> data_more = ChannelNetManager.parseChannelList(data.moreChannel, 1);
            // Example: server my [A,B], more [C,D]; saved my [A,X], more [C]. The saved lists keep
            // only channels the server still has, giving my [A] and more [C]. Server channels the
            // user never had, [B,D], come first in "more", then [C], then label channels not yet
            // present, giving more [B,D,C].
            total_c.addAll(data_dbed_my);
            total_c.addAll(data_dbed_more);

            total_more.addAll(data_my);
            total_more.addAll(data_more);
            data_dbed_my.retainAll(total_more);
            data_dbed_more.retainAll(total_more);
            total_more.removeAll(total_c);
            total_more.addAll(data_dbed_more);
            label_c.removeAll(total_more);
            total_more.addAll(label_c);

            ArrayList<String> list = ChannelNetManager.parseStringList(data.iconUrl);
            // Server activity channels listed in iconUrl and not on the label list go into the
            // saved "my" at their iconUrl position, appending when out of range, as in applyData.
            for (int i = 0; i < ser_c.size(); i++) {
                Channel activity_c = ser_c.get(i);
                if (!list.contains(activity_c.id) || label_c.contains(activity_c)) {
                    continue;
                }
                activity_c.sortIndex = list.indexOf(activity_c.id);

                if (data_dbed_my.size() < activity_c.sortIndex || activity_c.sortIndex < 0) {
                    data_dbed_my.add(activity_c);
                } else {
                    data_dbed_my.add(activity_c.sortIndex, activity_c);
                }
            }

            data_dbed.myChannel = ChannelNetManager.serializeChannels(data_dbed_my, 0);
            data_dbed.moreChannel = ChannelNetManager.serializeChannels(total_more, 1);
            data_dbed.iconUrl = data.iconUrl;
            data_dbed.subtitle = data.subtitle;
            // mark merged data for upload on next save
            dataDirty = true;
            return data_dbed;
        }
        return data;
    }

    private void checkKey(String key) {
        "ch_readClub".equals(key);
    }

    private ChannelConfig getDataFromDB() {
        // The flag is set before the query, so a null result is cached too and the database is not
        // asked again until clearCache.
        if (!dbLoaded) {
            dbLoaded = true;
            dbConfig = ChannelDbAdapter.getInstance().queryForCurrentUser();
        }
        return dbConfig;
    }

    public static ChannelManager getInstance() {
        return INSTANCE;
    }

    // 释放内存
    private void releaseFragments(ArrayList<Channel> channels) {
        // For each channel with a fragment, removes a web view's scroll listener, then calls the
        // lifecycle methods directly in detach, pause, stop, destroy-view, destroy order and drops
        // the holder. Holders with no fragment stay in place.
        int len = (channels != null ? channels.size() : 0);
        for (int i = 0; i < len; i++) {
            Channel channel = channels.get(i);
            if (channel.mFragmentClient != null) {
                FragmentClient client = channel.mFragmentClient;
                if (client.getFragment() != null
                        && client.getFragment() instanceof WebFragment
                        && ((WebFragment) client.getFragment()).getWebView() != null) {
                    ((WebFragment) client.getFragment()).getWebView().clearScrollContainersListener();
                }
                if (client.getFragment() != null) {
                    client.getFragment().onDetach();
                    client.getFragment().onPause();
                    client.getFragment().onStop();
                    client.getFragment().onDestroyView();
                    client.getFragment().onDestroy();
                    channel.mFragmentClient = null;
                }
            }
        }
    }

    /**
     * Matches key against the ids in "my"; an empty key, an unbuilt map or no match gives 0.
     */
    public synchronized int indexOfChannel(String key) {
        int index = 0;
        checkKey(key);
        if (!TextUtils.isEmpty(key)) {
            if (channelMap != null) {
                ArrayList<Channel> myChannels = channelMap.get(ChannelManager.KEY_MY);
                if (myChannels != null) {
                    int size = myChannels.size();
                    for (int i = 0; i < size; i++) {
                        Channel channel = myChannels.get(i);
                        if (key.equals(channel.id)) {
                            index = i;
                            break;
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * Builds the lists once from the database config, or from the asset file for currentKey if
     * none is stored, and keeps that config in dbConfig. Later calls return the same map until
     * clearCache, though loadAsync may replace its lists.
     */
    public synchronized Map<String, ArrayList<Channel>> getFinalData() {
        if (channelMap == null) {
            dbConfig = getDataFromDB();
            if (dbConfig == null) {
                dbConfig = loadChannelFile(currentKey);
            }
            applyData(dbConfig);
        }
        return channelMap;
    }

    /**
     * The first call rebuilds channelMap through applyData even if getFinalData already built it.
     * Later calls return the stored config's icon list until loadAsync replaces navConfig.
     */
    public synchronized String getNavList() {
        if (navConfig == null) {
            navConfig = getDataFromDB();
            if (navConfig == null) {
                navConfig = loadChannelFile(currentKey);
            }
            applyData(navConfig);
        }
        return navConfig.iconUrl;
    }

    public int getPreferenceIndex() {
        return indexOfChannel(currentKey);
    }

    /**
     * The next read queries the database again because dbLoaded is reset; navConfig is left
     * unchanged.
     */
    public synchronized void clearCache() {
        dbLoaded = false;
        dbConfig = null;
        if (channelMap != null) {
            releaseFragments(channelMap.get(KEY_MY));
            releaseFragments(channelMap.get(KEY_MORE));
            releaseFragments(channelMap.get(KEY_ACTIVITY));
        }
        channelMap = null;
    }

    /**
     * A null config goes to the adapter's delete. Otherwise the config is uploaded when nothing
     * was stored, its "my" list differs from dbConfig's, or a merge marked it dirty, unless
     * updates are disabled or startTime equals endTime. The upload stamps startTime with the
     * current second and clears the flag, and its response is ignored. Every non-null config is
     * inserted into the database.
     */
    public void save(ChannelConfig cc) {
        if (cc == null) {
            ChannelDbAdapter.getInstance().delete(cc);
        } else {
            if (dbConfig == null || !cc.myChannel.equals(dbConfig.myChannel) || dataDirty) {
                if (!updateDisabled && cc.startTime != cc.endTime) {
                    cc.startTime = System.currentTimeMillis() / 1000;
                    dataDirty = false;
                    ChannelNetManager sync = ChannelNetManager.getInstance();
                    sync.saveUserChannelNav(cc, new HttpEventListener() {
                        @Override
                        public void onHttpEvent(HttpChannel sender, int event, Object msg) {
                        }
                    });
                }
            }
            ChannelDbAdapter.getInstance().insert(cc);
        }
    }

    public void load(String key) {
        loadAsync(key, null);
    }

    public void loadAsync(String key, final Runnable task) {
        // key is the channel query fragment (e.g. "&categories=1"); it selects the preferred channel.
        if (!TextUtils.isEmpty(key)) {
            currentKey = categoryToKey(key);
        }
        ChannelNetManager.getInstance().fetchChannelNav(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel sender, int event, Object msg) {
                // Event 5 carries the response text. Parsing runs outside the lock, while merge,
                // save and rebuild run inside it, so they cannot interleave with getFinalData,
                // getNavList or clearCache.
                if (event == 5) {
                    ChannelConfig data = ChannelNetManager.getInstance().parseNavResponse((String) msg);
                    synchronized (ChannelManager.this) {
                        ChannelConfig merged = mergeData(data, getDataFromDB());
                        if (merged != null) {
                            // save runs before dbConfig is reassigned, so a server config that was
                            // not merged is compared against the previously stored one.
                            save(merged);
                            dbConfig = merged;
                            navConfig = merged;
                            applyData(merged);
                        }
                    }
                }
                // The task runs for events 0 and 5, after any rebuild and outside the lock; other
                // events skip it.
                if ((event == 0 || event == 5) && task != null) {
                    task.run();
                }
            }
        }, key);
    }

}
