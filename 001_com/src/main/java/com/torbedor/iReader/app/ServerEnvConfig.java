/*
 * Picks the server addresses and reporting topics the app uses by writing static fields of URL,
 * TopicConfig, BID and Device. init runs applyConfig only when the PREFS_NAME preferences hold any
 * entry. applyConfig reads the saved type, topic mode, preset index, custom host, channel and
 * version, then applies test, gray or release addresses. It may switch to test topics, then reads
 * a dg.dg file from storage, and finally lets a custom host replace the app's own bases. Each step
 * overwrites fields set by earlier ones, so their order decides the result. The preset host table
 * is filled once, in the static initializer.
 */
package com.torbedor.iReader.app;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;

import java.io.File;

import org.json.JSONObject;

import app.core.TopicConfig;

public class ServerEnvConfig {
	public static final String PREFS_NAME = "com.torbedor.iReader.dg.SP";
	public static final String KEY_CONFIGURE = "com.torbedor.iReader.configure";
	public static final String KEY_URL_TYPE = "com.torbedor.iReader.UrlType";
	public static final String KEY_TOPIC = "com.torbedor.iReader.topic";
	public static final String KEY_CUSTOM_HOST = "com.torbedor.iReader.custom_host";
	public static final String KEY_CHANNEL = "com.torbedor.iReader.channel";
	public static final String KEY_INNER_VERSION = "com.torbedor.iReader.innerversion";

	/**
	 * The values run 1 to 3, and isValidMode accepts exactly that range.
	 */
	public static class UrlType {
		public static final int TEST = 1; // 测试
		public static final int GRAY = 2; // 灰度
		public static final int RELEASE = 3; // 发布
	}

	/**
	 * Empty means no custom host; most steps of applyConfig branch on this.
	 */
	public static String customHost = "";
	public static SparseArray<String> presetHosts = new SparseArray<>();

	/**
	 * Only the value 1 (TEST) switches applyConfig to the test topics.
	 */
	public static int topicMode = 3; // 默认正式

	public static final int DEFAULT_URL_TYPE = UrlType.RELEASE;
	public static final int DEFAULT_CONFIGURE = 0;

	/**
	 * Read from KEY_CONFIGURE and passed to useHostPreset only for the gray type.
	 */
	public static int presetHostIndex = DEFAULT_CONFIGURE; // 预制的地址
	public static int urlType = DEFAULT_URL_TYPE;


	static {
		initPresetHosts();
	}

	/** Applies the saved debug environment (hosts, topics, channel, version) to URL and the rest. */
	public static void applyConfig() {
		// Resets urlType before it becomes the default in getSavedConfig, so a missing saved type
		// yields RELEASE rather than a value left by an earlier call.
		if (isValidMode(UrlType.RELEASE)) {
			urlType = UrlType.RELEASE;
		}

		getSavedConfig();
		if (TextUtils.isEmpty(customHost)) {
			// The test and gray presets name fixed addresses: only a custom host moves the app off the release hosts.
			urlType = UrlType.RELEASE;
		}

		// Past the check above, TEST and GRAY are reached only with a non-empty customHost.
		switch (urlType) {
		case UrlType.TEST:
			/** 测试环境 **/
			useTestUrls();
			break;
		case UrlType.GRAY:
			/** 灰度环境 **/
			useReleaseUrls();
			useHostPreset(presetHostIndex);
			break;
		case UrlType.RELEASE:
			/** 发布环境 **/
			useReleaseUrls();
			break;
		default:
			break;
		}
		if (topicMode == 1) {
			applyBehaviorTopics();
		}

		// useCustomHost runs last, so a set custom host replaces URL_BASE_PHP even when the dg.dg
		// file supplied a "base".
		applyDebugFileConfig();
		useCustomHost();
	}

	/** A custom host, when set, stands for every base of the app's own server. */
	private static void useCustomHost() {
		if (!TextUtils.isEmpty(customHost)) {
			URL.URL_BASE_PHP = URL.URL_BASE_R = URL.URL_MSG_BASE = URL.URL_SYS_BASE = URL.URL_BASE_CLOUD = customHost;
			URL.URL_UC_BASE = URL.URL_UC_HTTPS_BASE = URL.URL_BASE_CPS = URL.URL_CHAP_BASE = URL.URL_MSG_CENTER_BASE = customHost;
			URL.URL_BASE_PUSH = URL.URL_BASE_EXP = URL.URL_BASE_DESK = URL.URL_LOG_BASE = URL.URL_UC_REPORT = customHost;
			// the network check tests the same server: its hosts and pages move with the bases
			URL.URL_DIAGNOSE_LINK_BASE = URL.URL_DIGNOSE_CDN_BASE = Uri.parse(customHost).getHost();
			URL.URL_DIAGNOSE_LINK = customHost + Uri.parse(URL.URL_DIAGNOSE_LINK).getPath();
			URL.URL_DIAGNOSE_CDN = customHost + Uri.parse(URL.URL_DIAGNOSE_CDN).getPath();
		}
	}

	/**
	 * Sets only the release bases listed here; URL_CHAP_BASE, URL_UC_REPORT and BID.TOPIC_REALTIME
	 * keep whatever value they already had.
	 */
	private static void useReleaseUrls() {
		URL.URL_BASE_PHP = "https://api.service.example";
		URL.URL_BASE_R = "https://api.service.example";
		URL.URL_MSG_BASE = "https://api.service.example";
		URL.URL_SYS_BASE = "https://api.service.example";
		URL.URL_BASE_CLOUD = "https://api.service.example";
		URL.URL_BASE_PUSH = "https://notify.service.example";
		URL.URL_BASE_EXP = "https://metrics.service.example";
		URL.URL_UC_BASE = "https://api.service.example";
		URL.URL_UC_HTTPS_BASE = "https://api.service.example";
		URL.URL_BASE_CPS = "https://api.service.example";

		URL.URL_LOG_BASE = "https://logs.collector.example";
		URL.URL_AD_API_BASE = "https://ads.service.example";
		URL.URL_SHARE_BASE = "https://mobile.service.example";

		// With a custom host, the PHP and R bases take it instead of the release address set just
		// above.
		if (TextUtils.isEmpty(customHost)) {
			URL.URL_BASE_PHP = "https://api.service.example";
			URL.URL_BASE_R = "https://api.service.example";
		} else {
			URL.URL_BASE_PHP = customHost;
			URL.URL_BASE_R = customHost;
		}
	}

	/**
	 * Also changes URL_CHAP_BASE, URL_UC_REPORT and BID.TOPIC_REALTIME, which useReleaseUrls never
	 * resets.
	 */
	private static void useTestUrls() {
		URL.URL_BASE_PHP = "http://api.staging.example";
		URL.URL_BASE_R = "http://api.staging.example";
		URL.URL_MSG_BASE = "http://api.staging.example";
		URL.URL_SYS_BASE = "http://api.staging.example";
		URL.URL_BASE_CLOUD = "http://api.staging.example";
		URL.URL_BASE_PUSH = "http://account.staging.example:8080";
		URL.URL_BASE_EXP = "http://account.staging.example:24000";
		URL.URL_UC_BASE = "http://api.staging.example";
		URL.URL_UC_HTTPS_BASE = "https://api.staging.example";
		URL.URL_BASE_CPS = "http://api.staging.example";

		URL.URL_LOG_BASE = "http://203.0.113.16:7779";
		URL.URL_AD_API_BASE = "http://ads.staging.example";
		URL.URL_CHAP_BASE = "http://203.0.113.132:12345";
		URL.URL_SHARE_BASE = "http://mobile.staging.example";
		BID.TOPIC_REALTIME = "test.android.ireader.user.readtime";
		URL.URL_UC_REPORT = "https://account.staging.example";

		if (!TextUtils.isEmpty(customHost)) {
			URL.URL_BASE_PHP = customHost;
			URL.URL_BASE_R = customHost;
		}
	}

	/**
	 * Swaps every reporting topic listed here for its test name; no step in this class switches
	 * them back.
	 */
	private static void applyBehaviorTopics() {
		TopicConfig.TOPIC_BEHAVIOR = "test.android.ireader.user.behaviorv2";
		TopicConfig.TOPIC_EXCEPTION = "test.android.ireader.exception";
		TopicConfig.TOPIC_FEEDBACK = "test.android.ireader.user.feedback";
		TopicConfig.TOPIC_NETWORK_EXCEPTION = "test.android.ireader.networking.exception";
		TopicConfig.TOPIC_TREADER_BEHAVIOR = "test.android.treader.user.behavior";
		TopicConfig.TOPIC_TREADER_EXCEPTION = "test.android.treader.exception";
		TopicConfig.TOPIC_CLIENT_DATA = "test.android.ireader.user.clientdata";
	}

	private static boolean isValidMode(int mode) {
		return mode >= UrlType.TEST && mode <= UrlType.RELEASE;
	}

	public static String getSavedChannel() {
		SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences(PREFS_NAME,
				APP.getPreferenceMode());
		// Without a saved channel, the current Device.channel is returned.
		return sp.getString(KEY_CHANNEL, Device.channel);
	}

	private static void getSavedConfig() {
		SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences(PREFS_NAME,
				APP.getPreferenceMode());
		// Out-of-range saved values are ignored and the current value kept.
		int typeValue = sp.getInt(KEY_URL_TYPE, urlType);
		if (isValidMode(typeValue)) {
			urlType = typeValue;
		}
		// The default here is the url type just read, so with type 1 saved and no topic saved,
		// topicMode becomes 1 and test topics apply.
		typeValue = sp.getInt(KEY_TOPIC, urlType);
		if (isValidMode(typeValue)) {
			topicMode = typeValue;
		}

		// Not range-checked; useHostPreset falls back to key 2 for any index not in the table.
		presetHostIndex = sp.getInt(KEY_CONFIGURE, presetHostIndex);

		customHost = sp.getString(KEY_CUSTOM_HOST, customHost);

		Device.setChannel(sp.getString(KEY_CHANNEL, Device.channel));

		Device.APP_UPDATE_VERSION = sp.getString(KEY_INNER_VERSION, Device.APP_UPDATE_VERSION);
	}

	/**
	 * Fills keys 0 to 25, each a preset base for URL_BASE_PHP.
	 */
	private static void initPresetHosts() {
		presetHosts.put(0, "https://api.preview.example");
		presetHosts.put(1, "https://203.0.113.199:12345");
		presetHosts.put(2, "https://203.0.113.132:12345");
		presetHosts.put(3, "https://203.0.113.199:8810");
		presetHosts.put(4, "https://203.0.113.199:8811");
		presetHosts.put(5, "https://203.0.113.199:8812");
		presetHosts.put(6, "https://203.0.113.199:8813");
		presetHosts.put(7, "https://203.0.113.199:8814");
		presetHosts.put(8, "https://203.0.113.199:8815");
		presetHosts.put(9, "https://203.0.113.199:8816");
		presetHosts.put(10, "https://203.0.113.199:8817");
		presetHosts.put(11, "https://203.0.113.199:8818");
		presetHosts.put(12, "https://203.0.113.199:8819");
		presetHosts.put(13, "https://203.0.113.199:8820");
		presetHosts.put(14, "https://203.0.113.199:8821");
		presetHosts.put(15, "https://203.0.113.199:8822");
		presetHosts.put(16, "https://203.0.113.199:8823");
		presetHosts.put(17, "https://203.0.113.199:8824");
		presetHosts.put(18, "https://203.0.113.199:8825");
		presetHosts.put(19, "https://203.0.113.199:8826");
		presetHosts.put(20, "https://203.0.113.199:8827");
		presetHosts.put(21, "https://203.0.113.199:8828");
		presetHosts.put(22, "https://203.0.113.199:8829");
		presetHosts.put(23, "https://203.0.113.199:8830");
		presetHosts.put(24, "https://203.0.113.132:12311");
		presetHosts.put(25, "https://203.0.113.132:18801");
	}

	private static void useHostPreset(int type) {
		if (TextUtils.isEmpty(customHost)) {
			// indexOfKey returns a negative value for absent keys, so for example index 30 selects
			// the host stored under key 2.
			if (presetHosts.indexOfKey(type) >= 0) {
				URL.URL_BASE_PHP = presetHosts.get(type);
			} else {
				URL.URL_BASE_PHP = presetHosts.get(2);
			}
		} else {
			URL.URL_BASE_PHP = customHost;
		}

		// 分享
		URL.URL_SHARE_BASE = "http://mobile.preview.example";
	}

	private static void applyChannelAndVersion(JSONObject json) {
		// Empty or missing fields leave the Device values unchanged.
		String channelId = json.optString("channelId", "");
		String versionId = json.optString("versionId", "");
		if (!TextUtils.isEmpty(channelId)) {
			Device.setChannel(channelId);
		}
		if (!TextUtils.isEmpty(versionId)) {
			Device.APP_UPDATE_VERSION = versionId;
		}
	}

	@Deprecated
	private static void applyDebugFileConfig() {
		if (new File(SDCARD.getStorageDir() + "dg.dg").exists()) {
			String content = Util.readJson(SDCARD.getStorageDir() + "dg.dg");
			if (TextUtils.isEmpty(content)) {
				return;
			}
			try {
				// Reads the keys "channelId", "versionId", "huidu", "configure" and "base".
				JSONObject json = new JSONObject(content.toString());
				applyChannelAndVersion(json);
				String flg = json.optString("huidu", "");
				int configure = json.optInt("configure", -1);
				// This branch needs "huidu" to be exactly "true" and a custom host. An absent
				// "configure" (-1) picks test addresses, any other value release ones. Since
				// customHost is set, useHostPreset puts it into URL_BASE_PHP, and a non-empty
				// "base" then replaces it.
				if ("true".equals(flg) && !TextUtils.isEmpty(customHost)) {
					if (configure == -1) {
						useTestUrls();
					} else {
						useReleaseUrls();
					}
					useHostPreset(configure);
					String base = json.optString("base", "");
					if (!TextUtils.isEmpty(base)) {
						URL.URL_BASE_PHP = base;
					}
					applyBehaviorTopics();
				} else {
					// Overwrites whatever the type switch chose. For example, a saved TEST type
					// with a dg.dg lacking "huidu" ends on release bases before useCustomHost
					// runs.
					useReleaseUrls();
				}
			} catch (Exception e) {
				// Parse errors are only logged; fields already set before the failure keep their
				// new values.
				LOG.E("DgConfig", e.toString());
			}
		}
	}

	/** At start, before URL builds its addresses: applies the debug environment when one is saved. */
	public static final void init(){
		// An empty preferences file leaves every URL and topic field at its built-in value.
		if (IreaderApplication.getInstance() != null && !IreaderApplication.getInstance()
				.getSharedPreferences(PREFS_NAME, APP.getPreferenceMode()).getAll().isEmpty()) {
			applyConfig();
		}
	}
}
