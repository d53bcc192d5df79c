/*
 * Keeps received praise messages in a per-user cache file until their dialog has been shown.
 * cacheAndShow() validates a message, appends it to the receiver's file and queues a
 * ReceivePraiseDialog through DialogManager. When that dialog's show listener fires,
 * onDialogShown() deletes the matching entries. load() replays every entry still cached for the
 * current account after login, so messages that never showed survive restarts. Entries that fail
 * AccumulatePointCache.isValid are dropped whenever the file is read or pruned.
 */
package com.torbedor.iReader.globalDialog;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.globalDialog.bean.ReceivePraiseData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.nocket.model.InternIten;

import java.util.ArrayList;
import java.util.List;

import app.dialog.AccumulatePointCache;

public class ReceivePraiseCache {
    private static String getCachePath(String name) {
        // The file name is the hash code of a fixed prefix plus the user name, which gives each
        // user a separate file in the cache directory.
        return PATH.getCacheDir() + (("receive_praise_dialog" + name).hashCode());
    }

    private static void addToCache(InternIten iten, String name) {
        if (iten != null) {
            if (AccumulatePointCache.isValid(iten)) {

                // Read-modify-write: the whole list is loaded, extended and rewritten, so the same
                // message cached twice appears twice.
                List<InternIten> listLocalIntern = getInternItensFromFile(name);
                if (listLocalIntern == null)
                    listLocalIntern = new ArrayList<>();
                listLocalIntern.add(iten);
                saveItems(listLocalIntern, name);
            }
        }
    }

    private static void removeFromCache(InternIten iten) {
        if (iten != null) {
            List<InternIten> items = null;
            // Works on the current account's file, the same one load() reads.
            items = getInternItensFromFile();

            String cachePath = "";
            String username = Account.getInstance().getkUser();
            if (items != null && items.size() > 0) {
                // Walks backwards so that removing index i does not shift entries still to be
                // visited. Every entry whose mData equals the shown message's mData is removed,
                // and so is every invalid entry.
                for (int i = items.size() - 1; i >= 0; i--) {
                    InternIten item = items.get(i);
                    if (AccumulatePointCache.isValid(item)) {
                        if (item.mBody.mData.equals(iten.mBody.mData)) {
                            items.remove(i);
                        }
                    } else {
                        items.remove(i);
                    }

                }
            }
            if (items != null && items.size() > 0) {
                saveItems(items, username);
            } else {
                cachePath = getCachePath(username);
                FILE.delete(cachePath);
            }
        }

    }

    public static void cacheAndShow(InternIten iten) {
        try {
            if (!AccumulatePointCache.isValid(iten)) {
                return;
            }
            ReceivePraiseData data = JSON.parseObject(iten.mBody.mData, ReceivePraiseData.class);

            if (data != null) {
                // Messages without a receiver are neither cached nor shown.
                if (!TextUtils.isEmpty(data.receiveUsr)) {
                    addToCache(iten, data.receiveUsr);
                    showDialog(iten);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    private static void saveItems(List<InternIten> items, String name) {
        if (items != null && items.size() != 0) {
            FILE.writeFile(JSON.toJSONString(items).getBytes(), getCachePath(name));
        }
    }

    private static void showDialog(final InternIten iten) {
        try {
            if (!AccumulatePointCache.isValid(iten)) {
                return;
            }
            ReceivePraiseData data = JSON.parseObject(iten.mBody.mData, ReceivePraiseData.class);
            ReceivePraiseDialog dialog = new ReceivePraiseDialog();
            dialog.setData(data);
            // The entry leaves the cache only when the dialog actually appears, so a dialog that
            // never shows stays cached for the next load().
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    onDialogShown(iten);
                }
            });
            DialogManager.getInstance().add(dialog);
        } catch (Throwable e) {
            LOG.e(e);
        }

    }

    private static void showItems(List<InternIten> items) {
        if (items != null && items.size() > 0) {
            // Each entry becomes its own dialog; DialogManager then shows them one after another.
            for (int i = 0; i < items.size(); i++) {
                InternIten iten = items.get(i);
                showDialog(iten);
            }
        }
    }

    private static List<InternIten> getInternItensFromFile() {
        return getInternItensFromFile(Account.getInstance().getkUser());
    }

    private static List<InternIten> getInternItensFromFile(String name) {
        String localPath = getCachePath(name);
        if (!(FILE.isExist(localPath))) {
            return null;
        }
        String strData = FILE.read(localPath);

        if (TextUtils.isEmpty(strData)) {
            return null;
        }

        try {
            // A parse error returns null and leaves the file in place. A list that ends up empty
            // after invalid entries are dropped deletes the file.
            List<InternIten> list = JSON.parseArray(strData, InternIten.class);
            if (list != null && list.size() > 0) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    InternIten iten = list.get(i);
                    if (!AccumulatePointCache.isValid(iten)) {
                        list.remove(i);
                    }
                }
            }
            if (list == null || list.size() == 0) {
                FILE.delete(localPath);
            }
            return list;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true only when at least one valid cached entry was found and queued. It returns
     * false when the user is not logged in or nothing is cached.
     */
    public static boolean load() {
        if (!PluginRely.isLoginSuccess()) {
            return false;
        }
        List<InternIten> list = getInternItensFromFile();
        if (list != null && list.size() > 0) {
            showItems(list);
            return true;
        }
        return false;
    }

    public static void onDialogShown(InternIten remove) {
        removeFromCache(remove);
    }
}
