/*
 * Keeps emoticon packs in step across the server, the local database and the files on disk.
 * checkUpdates loads packs from the database, asks the server for changes since the newest
 * updated_time, stores them, and downloads and unzips pack archives. Separately, it asks the
 * server which paid packs the user owns. The static fields are shared state: packs is rebuilt from
 * the database after each change, downloadingCount lets one result be reported when the last
 * download ends, and requestingPackList blocks a second list request until a result is dispatched.
 * Results reach the listener from tasks posted to the application.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.core.EmotInfoDao;
import app.core.EmotPackDao;
import app.core.HttpEventListener;
import app.core.StringUtil;

public class EmotPackManager {

    /**
     * Downloads are written under this temporary name and renamed only on the finish event, so
     * only a completed file is unzipped.
     */
    private static final String TMP_SUFFIX = ".tmp";

    /**
     * Set to false while an ownership check runs, and to true once ownership is stored or no paid
     * pack needs checking. It stays false if that request fails.
     */
    public static volatile boolean assetsReady;
    /**
     * Soft reference, so the listener may be garbage collected; every call site here checks get()
     * for null first.
     */
    public static SoftReference<EmotPackListener> listenerRef;
    /**
     * Set when a pack list request starts and cleared only when a result is dispatched, so each
     * request needs a notifyUpdateResult call to unblock the next one.
     */
    public static boolean requestingPackList;
    /**
     * Number of pack archives still downloading. It is reset to 0 before each batch and
     * decremented by each failure or finish.
     */
    private static int downloadingCount;

    public static volatile List<EmotPackInfo> packs;

    /**
     * Callbacks for the update result, a pack becoming owned, and packs reloaded after the
     * ownership check.
     */
    public interface EmotPackListener {
        void onUpdateResult(boolean result);

        void onPackOwned(int packid);

        void onPacksLoaded(List<EmotPackInfo> list);
    }

    public static ArrayList loadEmotPacks() {
        ArrayList<EmotPackInfo> lstEmotPackFromDB = getLstEmotPackFromDB();
        return lstEmotPackFromDB;
    }

    /**
     * Attaches each sticker to every pack whose id equals its pack_id. Returns null, not an empty
     * list, when the pack table is empty. Packs left without stickers are removed, so a database
     * with packs but no stickers yields an empty list.
     */
    private static ArrayList<EmotPackInfo> getLstEmotPackFromDB() {
        ArrayList<EmotPackInfo> lstAll = EmotPackDao.getInstance().queryAll();
        if ((lstAll) != null && lstAll.size() > 0) {
            ArrayList<EmotInfo> emotInfoLst = EmotInfoDao.getInstance().queryAll();
            if (emotInfoLst != null && emotInfoLst.size() > 0) {
                for (EmotInfo emotInfo : emotInfoLst) {
                    for (EmotPackInfo packInfo : lstAll) {
                        if (emotInfo.pack_id == packInfo.id) {
                            if (packInfo.sticker_info == null) {
                                packInfo.sticker_info = new ArrayList<>();
                            }
                            packInfo.sticker_info.add(emotInfo);
                        }
                    }
                }
            }
            // packs without any sticker are dropped
            for (int i = lstAll.size() - 1; i >= 0; i--) {
                if (lstAll.get(i).sticker_info == null || lstAll.get(i).sticker_info.size() == 0) {
                    lstAll.remove(i);
                }
            }
            return lstAll;
        }
        return null;
    }

    /**
     * Negative ids and calls made before packs is loaded are ignored. packs is reassigned inside
     * the loop, but the loop keeps walking the list it started with.
     */
    public static void markOwned(int id) {
        if (id > -1 && packs != null) {
            for (EmotPackInfo pack : packs) {
                if (id == pack.id) {
                    pack.own = 1;
                    EmotPackDao.getInstance().update(pack);
                    packs = getLstEmotPackFromDB();
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onPackOwned(id);
                    }
                }
            }
        }
    }

    /**
     * Matches incoming packs to the current in-memory packs by id. It deletes the cached pack icon
     * when the icon URL changed, and each cached sticker image whose sticker_url changed. This
     * must run before the new data is saved, while packs still holds the old URLs.
     */
    private static void deleteOutdatedFiles(final List<EmotPackInfo> list) {
        if (list != null && list.size() > 0 && packs != null && packs.size() > 0) {
            final List<EmotPackInfo> lstAll = packs;
            for (EmotPackInfo update : list) {
                for (EmotPackInfo pack : lstAll) {
                    if (pack.id == update.id) {
                        if (!pack.icon.equals(update.icon)) {
                            FILE.deleteFileSafe(ZyEditorHelper.getPackIconPath(pack.id));
                        }
                        if (update.sticker_info != null && update.sticker_info.size() > 0
                                && pack.sticker_info != null && pack.sticker_info.size() > 0) {
                            for (EmotInfo updateInfo : update.sticker_info) {
                                for (EmotInfo packInfo : pack.sticker_info) {
                                    if (updateInfo.id == packInfo.id && !packInfo.sticker_url.equals(updateInfo.sticker_url)) {
                                        FILE.deleteFileSafe(ZyEditorHelper.getEmotIconPath(packInfo.id));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static void checkUpdates() {
        // Runs as a posted task; packs is read from the database here if it is still null.
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (packs == null) {
                    packs = loadEmotPacks();
                }
                // The newest updated_time among local packs becomes the ts parameter. For example,
                // packs at 100 and 250 ask for changes since 250; with no packs the value stays 0.
                long timeStamp = 0;
                if (packs != null && packs.size() > 0) {
                    for (EmotPackInfo pack : packs) {
                        timeStamp = Math.max(timeStamp, pack.updated_time);
                    }
                }
                // The list request and the ownership check run independently; the ownership check
                // is posted and uses whatever packs holds when it runs.
                checkUpdatesSince(timeStamp);
                checkAssetDownloads();
            }
        });
    }

    /**
     * Writes the list to the database, then rebuilds packs from the stored rows, stickers
     * included.
     */
    private static void saveAndReloadPacks(ArrayList<EmotPackInfo> list) {
        if (list != null && list.size() > 0) {
            persistPacks(list);
            packs = getLstEmotPackFromDB();
        }
    }

    private static void downloadAllPacks(List<EmotPackInfo> list) {
        if (list != null && list.size() > 0) {
            for (EmotPackInfo pack : list) {
                downloadPack(pack);
            }
        }
    }

    /**
     * Skips packs with no pack_url and packs already contained in packs.
     */
    private static void downloadPack(final EmotPackInfo packInfo) {
        if (packInfo != null && !StringUtil.isEmpty(packInfo.pack_url)
                && (packs == null || !packs.contains(packInfo))) {
            // The count rises before the request starts, so the batch result waits for every
            // started download.
            downloadingCount++;
            CacheHttpClient client = new CacheHttpClient();
            final String tmpPath = ZyEditorHelper.getPackIconZipPath(packInfo.id) + TMP_SUFFIX;
            client.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel serve, int event, Object ext) {
                    switch (event) {
                        case 0: // request failed
                            decrementDownloading();
                            // Whichever download brings the count below 1 reports the batch, so
                            // the result is that of the download that ends last.
                            if (getDownloadingCount() < 1) {
                                notifyUpdateResult(false);
                            }
                            break;

                        case 7: // download finished
                            decrementDownloading();
                            try {
                                String targetPath = ZyEditorHelper.getPackIconZipPath(packInfo.id);
                                // The finished temp file is moved to the zip path, unzipped into
                                // the emoticon directory, and the zip is then removed. Any
                                // exception counts as a failure.
                                FILE.rename(tmpPath, targetPath);
                                Zip zip = new Zip();
                                zip.unzip(targetPath, PATH.getEmotDir(), true);
                                FILE.delete(targetPath);
                                if (getDownloadingCount() < 1) {
                                    notifyUpdateResult(true);
                                }
                            } catch (Exception e) {
                                if (getDownloadingCount() < 1) {
                                    notifyUpdateResult(false);
                                }
                            }
                            break;
                    }
                }
            });
            client.download(URL.appendURLParam(packInfo.pack_url), tmpPath);
        }
    }

    private static void requestPackUpdates(long oldStamp) {
        // A call made while a list request is outstanding returns at once.
        if (requestingPackList) {
            return;
        }
        requestingPackList = true;
        // For example, ts 250 appends &ts=250 to the emoticon list URL.
        String url = URL.URL_EDITOR_EMOT + "&ts=" + oldStamp;
        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel serve, int event, Object ext) {
                switch (event) {
                    case 0: // request failed
                        notifyUpdateResult(false);
                        break;

                    case 5: // response received
                        try {
                            String string = (String) ext;
                            // The response is decoded and its list array is read as EmotPackInfo
                            // objects. A missing list or bad JSON throws into the catch below,
                            // which reports failure.
                            String body = JsonUtil.decode(string);
                            final List list = JSON.parseArray(new JSONObject(body).optJSONArray("list").toString(), EmotPackInfo.class);
                            deleteOutdatedFiles(list);
                            IreaderApplication.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    // A failure while saving is ignored, and the downloads still
                                    // run.
                                    try {
                                        saveAndReload((ArrayList) list);
                                    } catch (Exception e) {
                                    }
                                    // The count is reset so this batch counts only its own
                                    // downloads. If none start, the result is reported here: true
                                    // for a non-empty list, false otherwise.
                                    setDownloadingCount(0);
                                    downloadPacks(list);
                                    if (getDownloadingCount() <= 0) {
                                        notifyUpdateResult(list != null && list.size() > 0);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            notifyUpdateResult(false);
                        }
                        break;
                }
            }
        });
        client.get2(URL.appendURLParam(url));
    }

    private static void requestOwnStatus(final List<EmotPackInfo> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        // Joins the ids with commas and drops the trailing one; for example, ids 3 and 7 give 3,7,
        // which is appended to the asset URL.
        StringBuilder builder = new StringBuilder();
        for (EmotPackInfo pack : list) {
            builder.append(pack.id);
            builder.append(",");
        }
        String string = builder.toString();
        String packid = string.substring(0, string.length() - 1);
        String url = URL.URL_EDITOR_EMOT_ASSET + packid;
        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel serve, int event, Object ext) {
                switch (event) {
                    case 5: // response received
                        // Any failure here is swallowed without a callback, so assetsReady stays
                        // false.
                        try {
                            String string = (String) ext;
                            String string3 = JsonUtil.decode(string);
                            final JSONObject object = new JSONObject(string3);
                            IreaderApplication.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    for (EmotPackInfo pack : list) {
                                        // The response is keyed by pack id. Packs missing from it
                                        // keep their stored own value, and an entry without own
                                        // sets it to 0.
                                        JSONObject object2 = object.optJSONObject(String.valueOf(pack.id));
                                        if (object2 != null) {
                                            pack.own = object2.optInt("own");
                                            EmotPackDao.getInstance().update(pack);
                                        }
                                    }
                                    // Only after ownership is stored is the asset update marked
                                    // done, packs reloaded and the listener given the requested
                                    // list; assetsReady becomes true last.
                                    ZyEditorHelper.updateAssetFinish();
                                    packs = loadEmotPacks();
                                    if (listenerRef != null && listenerRef.get() != null) {
                                        listenerRef.get().onPacksLoaded(list);
                                    }
                                    assetsReady = true;
                                }
                            });
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        });
        client.get2(URL.appendURLParam(url));
    }

    /**
     * Stores the packs, then stamps each sticker with its pack id so getLstEmotPackFromDB can join
     * them, and stores all stickers in one insert.
     */
    private static void persistPacks(ArrayList<EmotPackInfo> list) {
        if (list != null && list.size() > 0) {
            EmotPackDao.getInstance().insert(list);
            ArrayList<EmotInfo> updateInfoLst = new ArrayList<>();
            for (EmotPackInfo pack : list) {
                if (pack.sticker_info != null && pack.sticker_info.size() > 0) {
                    for (EmotInfo info : pack.sticker_info) {
                        info.pack_id = pack.id;
                    }
                    updateInfoLst.addAll(pack.sticker_info);
                }
            }
            EmotInfoDao.getInstance().insert(updateInfoLst);
        }
    }

    public static void checkUpdatesSince(long timeStamp) {
        requestPackUpdates(timeStamp);
    }

    public static void checkAssetDownloads() {
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Reset first so that readers see false until this check completes.
                assetsReady = false;
                List<EmotPackInfo> lstNeedRequest = null;
                if (packs != null && packs.size() > 0) {
                    // last_need_update is the inverse of getNeedUpdateAsset. When an asset update
                    // is needed, every paid pack (is_free 0) is queried; otherwise only paid packs
                    // whose own is not 1 are. Packs with any other is_free value are not queried.
                    boolean last_need_update = !ZyEditorHelper.getNeedUpdateAsset();
                    for (EmotPackInfo packInfo : packs) {
                        if (packInfo.is_free == 0) {
                            if (!last_need_update) {//assets need an update, ask the server for every paid pack
                                if (lstNeedRequest == null) {
                                    lstNeedRequest = new ArrayList<EmotPackInfo>();
                                }
                                lstNeedRequest.add(packInfo);
                            } else {
                                if (packInfo.own != 1) { //only ask for packs not yet owned
                                    if (lstNeedRequest == null) {
                                        lstNeedRequest = new ArrayList<EmotPackInfo>();
                                    }
                                    lstNeedRequest.add(packInfo);
                                }
                            }
                        }
                    }
                }

                // With nothing to query, the asset update is finished at once.
                if (lstNeedRequest == null) {
                    ZyEditorHelper.updateAssetFinish();
                    assetsReady = true;
                } else {
                    fetchOwnStatus(lstNeedRequest);
                }
            }
        });
    }

    private static void dispatchUpdateResult(final boolean result) {
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Cleared in the posted task just before the listener runs, which allows the next
                // pack list request.
                requestingPackList = false;
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onUpdateResult(result);
                }
            }
        });
    }

    public static void cleanOutdatedFiles(List list) {
        deleteOutdatedFiles(list);
    }

    public static void saveAndReload(ArrayList list) {
        saveAndReloadPacks(list);
    }

    public static int getDownloadingCount() {
        return downloadingCount;
    }

    public static void fetchOwnStatus(List list) {
        requestOwnStatus(list);
    }

    public static int setDownloadingCount(int i) {
        return downloadingCount = i;
    }

    /**
     * Returns the value from before the decrement; the callers here ignore it.
     */
    public static int decrementDownloading() {
        return downloadingCount--;
    }

    public static void downloadPacks(List list) {
        downloadAllPacks(list);
    }

    public static void notifyUpdateResult(boolean result) {
        dispatchUpdateResult(result);
    }

}
