/*
 * Posts a request for three resource types ("star", "word" and "dict.utf8.xdb", each at version 0)
 * to the global file download URL, tagged with the user ID. It then queues the files from the
 * first usable entry of the reply with the shared FileDownloadManager. fetchDictionaryList is the
 * entry point. Its listener reacts only to event 6: it decodes the bytes as UTF-8 JSON and, when
 * code is 0, hands the first entry's "data" string to downloadFiles. downloadFiles skips files
 * already on disk, recording their version in preferences. Otherwise it reuses or creates a
 * ThemeItem keyed by local path and starts it.
 */
package com.torbedor.iReader.english;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.StringUtil;
import app.core.ThemeItem;
import app.core.HttpEventListener;

public class EnglishDictDownloader {
	public static final int DATA_TYPE_KEY = 2;

	/**
	 * Builds
	 * {"2":[{"type":"star","version":0},{"type":"word","version":0},{"type":"dict.utf8.xdb","version":0}]}.
	 * Each element has its own try, so a failing put drops only that element; any other failure
	 * returns an empty string.
	 */
	private static String getDataJson() {
		try {
			JSONArray is = new JSONArray();
			JSONObject dataObj1 = new JSONObject();
			try {
				dataObj1.put("type", "star");
				dataObj1.put("version", 0);
				is.put(dataObj1);
			} catch (Throwable e) {
				LOG.e(e);
			}

			JSONObject dataObj2 = new JSONObject();
			try {
				dataObj2.put("type", "word");
				dataObj2.put("version", 0);
				is.put(dataObj2);
			} catch (Throwable e) {
				LOG.e(e);
			}

            JSONObject dataObj3 = new JSONObject();
            try {
                dataObj3.put("type", "dict.utf8.xdb");
                dataObj3.put("version", 0);
                is.put(dataObj3);
            } catch (Throwable e) {
                LOG.e(e);
            }

			JSONObject dataJson = new JSONObject();
			// The outer key is DATA_TYPE_KEY turned into a string, so the body reads
			// data={"2":[...]}.
			dataJson.put(String.valueOf(DATA_TYPE_KEY), is);
			return dataJson.toString();
		} catch (Throwable e) {
			LOG.e(e);
			return "";
		}
	}

	private static byte[] getPostData() {
		// The JSON is appended as is, and the bytes come from getBytes() with the platform default
		// charset.
		return ("data=" + getDataJson()).getBytes();
	}

	/**
	 * Expects a JSON array of objects with type, version, downloadUrl and showName. Empty input
	 * does nothing, and a parse error on any element is logged and stops the rest of the loop.
	 */
	public static void downloadFiles(String data) {
		try {
			if (StringUtil.isEmpty(data))
				return;

			JSONArray dataArray = new JSONArray(data);
			int dataLen = dataArray.length();

			for (int i = 0; i < dataLen; i++) {
				JSONObject json = dataArray.getJSONObject(i);
				String type = json.optString("type", "");
				int version = json.optInt("version", 0);
				String downUrl = json.optString("downloadUrl", "");
				String showName = json.optString("showName", "");
				// The local name is the sanitized type followed by the version, so type "word" at
				// version 3 maps to the market dir plus the legal form of "word" plus "3", and
				// each new version gets its own file.
				String localPath = PATH.getMarketDir()
						+ Util.getLegalFileName(type) + version;

				// An existing file counts as done: its version is stored under "FileVers" + type
				// and no download starts.
				if (FILE.isExist(localPath)) {
					SPHelper.getInstance().setInt("FileVers" + type, version);
					continue;
				}

				// Reusing a task already registered for this path keeps a repeated fetch from
				// adding a duplicate. Otherwise a new ThemeItem is built from the server's URL,
				// type, version and show name.
				ThemeItem fp = FileDownloadManager.getInstance().getProperty(
						localPath);

				if (fp == null) {
					fp = new ThemeItem(16, localPath, 0,
							downUrl, "", type, "", "", "", "", version,
							showName, true, null);

					FileDownloadManager.getInstance().add(fp);
				}
				
				
				// autoStart is set on reused items too, and then the manager is asked to start the
				// task by its local path.
				fp.autoStart = true;
				FileDownloadManager.getInstance().start(localPath);
			}
		} catch (Throwable e) {
			LOG.e(e);
		}
	}

	/**
	 * Returns nothing; all results are handled inside the listener, and its errors are only
	 * logged.
	 */
	public static void fetchDictionaryList() {
		CacheHttpClient chc = new CacheHttpClient();

		HttpEventListener hel = new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpChannel channel, int EventIndex,
					Object ev) {
				switch (EventIndex) {
				case 6:
					try {
						String respose = new String((byte[]) ev, "UTF-8");
						JSONObject res = new JSONObject(respose);

						// optInt yields 0 when "code" is missing, so a reply without a code is
						// also treated as success.
						boolean success = res.optInt("code") == 0;
						if (success) {
							JSONArray list = res.optJSONArray("body");
							// A missing "body" array means zero iterations.
							int listCount = (list == null) ? 0 : list.length();

							for (int i = 0; i < listCount; i++) {
								JSONObject dictObj = list.optJSONObject(i);

								// Null entries or entries with an empty "data" are skipped, so the
								// first entry that carries data is the one downloaded.
								if (dictObj == null
										|| TextUtils.isEmpty(dictObj
												.optString("data")))
									continue;

								downloadFiles(dictObj.optString("data", ""));
								/* only the first dictionary entry is downloaded. */
								return;
							}
						}
					} catch (Throwable e) {
						LOG.e(e);
					}

					break;
				default:
					break;
				}
			}
		};

		chc.setOnHttpEventListener(hel);

		// The user ID is added as the sn parameter before the whole URL passes through
		// URL.appendURLParam.
		String url = URL.appendURLParam(URL.URL_GLOBAL_FILEDOWNLOAD + "&sn="
				+ Account.getInstance().getUserID());

		chc.postBytes(url, getPostData());
	}
}
