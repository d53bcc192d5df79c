/*
 * Keeps a per-user JSON file of received praise push items and turns each item into a
 * ReceivePraiseDialog queued with DialogManager. onPraiseReceived reads the receiving user from
 * the item's body, appends the item to that user's file and queues a dialog right away.
 * showCachedPraise replays the cached items for the logged-in account. Each dialog's show listener
 * deletes its item from the file, so an item stays cached until its dialog is actually shown.
 * Every load filters items through AccumulatePointCache.isValid and deletes the file once no valid
 * item remains.
 */
package app.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.globalDialog.bean.ReceivePraiseData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.nocket.model.InternIten;

import java.util.ArrayList;
import java.util.List;

public class ReceivePraiseCache {

	/**
	 * Called from each dialog's show listener, so an item leaves the cache when it is displayed
	 * rather than when it is dismissed.
	 */
	public static void remove(InternIten praiseItem) {
		removeFromCache(praiseItem);
	}

	public static boolean showCachedPraise(){
		if (!PluginRely.isLoginSuccess()) {
			return false;
		}

		List<InternIten> cachedList = loadCachedList();
		if(cachedList != null && cachedList.size() > 0){
			showDialogs(cachedList);
			return true;
		}

		return false;
	}

	public static void onPraiseReceived(InternIten praiseItem) {
		try {
			if (!AccumulatePointCache.isValid(praiseItem)) {
				return;
			}
			// receiveUsr from the parsed body is the cache key, so the item is stored in the
			// recipient's file, which is not necessarily the logged-in user's.
			ReceivePraiseData data = JSON.parseObject(praiseItem.mBody.mData, ReceivePraiseData.class);
			if(data == null || TextUtils.isEmpty(data.receiveUsr)){
				return;
			}
			
			addToCache(praiseItem,data.receiveUsr);
			// The dialog is queued even though the item was just cached; if it never shows,
			// showCachedPraise can replay it later from the file.
			showDialog(praiseItem);
		} catch (Throwable e) {
			LOG.e(e);
		}
	}

	// 缓存文件名取自用户key拼接后的哈希值
	public static String getCacheFilePath(String userKey) {
		String fileName = "receive_praise_dialog" + userKey;
		// The hash goes straight after the cache directory path with no extension, and the same
		// user key always maps to the same file.
		return PATH.getCacheDir() + fileName.hashCode();
	}

	public static List<InternIten> loadCachedList() {
		return loadCachedList(Account.getInstance().getUserKey());
	}

	/**
	 * Returns null when the file is missing, empty or unparseable, and otherwise the filtered
	 * list, which can be empty once every entry is pruned.
	 */
	private static List<InternIten> loadCachedList(String userKey) {
		String filePath = getCacheFilePath(userKey);
		if (!FILE.isExist(filePath)) {
			return null;
		}

		String result = FILE.read(filePath);
		if (TextUtils.isEmpty(result)) {
			return null;
		}
		try {
			List<InternIten> cachedList = JSON.parseArray(result, InternIten.class);

			// 剔除无效项，全部无效时删除缓存文件
			int count = (cachedList != null) ? cachedList.size() : 0;
			if (count > 0) {
				// Walks backwards so that remove(i) never shifts an index not yet visited; with
				// three items where indices 2 and 0 are invalid, index 2 goes first, then index 0,
				// leaving the original item 1.
				for (int i = count - 1; i >= 0; i--) {
					if (!AccumulatePointCache.isValid(cachedList.get(i))) {
						cachedList.remove(i);
					}
				}
			}
			if(cachedList == null || cachedList.size() == 0){
				FILE.delete(filePath);
			}
			return cachedList;
		} catch (Exception e) {
			// A parse failure returns null and leaves the file on disk.
			return null;
		}
	}

	public static void removeFromCache(InternIten praiseItem) {

		if (praiseItem == null) {
			return;
		}

		// Uses the current account's key, while addToCache writes under the recipient key taken
		// from the push body.
		List<InternIten> cachedList = loadCachedList();

		int count = (cachedList != null) ? cachedList.size() : 0;
		if (count > 0) {
			for (int i = count - 1; i >= 0; i--) {
				InternIten item = cachedList.get(i);
				 // Matches by equal body data strings, so every cached copy with the same data is
				 // dropped, and invalid entries are pruned in the same pass.
				 if (!AccumulatePointCache.isValid(item) || item.mBody.mData.equals(praiseItem.mBody.mData)) {
					cachedList.remove(i);
				}
			}
		}

		String userKey = Account.getInstance().getUserKey();
		if (cachedList != null && cachedList.size() > 0) {
			writeCache(cachedList, userKey);
		} else {
			// writeCache ignores empty lists, so clearing the cache has to delete the file here.
			FILE.delete(getCacheFilePath(userKey));
		}
	}

	public static void addToCache(InternIten praiseItem,String userKey) {

		if (praiseItem == null || !AccumulatePointCache.isValid(praiseItem)) {
			return;
		}

		// Loading also prunes invalid entries before the new item is appended.
		List<InternIten> cachedList = loadCachedList(userKey);

		if (cachedList == null) {
			cachedList = new ArrayList<>();
		}

		// No duplicate check is made, so an item received twice is stored twice.
		cachedList.add(praiseItem);

		writeCache(cachedList, userKey);
	}

	public static void writeCache(List<InternIten> cachedList, String userKey) {

		if (cachedList == null || cachedList.size() == 0) {
			return;
		}

		String result = JSON.toJSONString(cachedList);


		FILE.writeFile(result.getBytes(), getCacheFilePath(userKey));
	}

	public static void showDialog(final InternIten praiseItem) {
		try {
			if (!AccumulatePointCache.isValid(praiseItem)) {
				return;
			}

			// The dialog's canShow later checks this data's receiveUsr against the current
			// account.
			ReceivePraiseData data = JSON.parseObject(praiseItem.mBody.mData, ReceivePraiseData.class);
			ReceivePraiseDialog mDialog = new ReceivePraiseDialog();
			mDialog.setData(data);
			mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					ReceivePraiseCache.remove(praiseItem);
				}
			});
			// Handed to DialogManager rather than shown here; the dialog's ICustomDialog methods
			// (canShow, showDialog, getPriority) decide whether and how it appears.
			DialogManager.getInstance().add(mDialog);
		} catch (Throwable e) {
			LOG.e(e);
		}
	}

	public static void showDialogs(List<InternIten> cachedList) {

		if (cachedList == null || cachedList.size() <= 0) {
			return;
		}
		for (InternIten item : cachedList) {
			showDialog(item);
		}
	}
}
