/*
 * Static Android helpers for an ad module: unit conversion, ad resource and schedule file paths,
 * query-string building, date formatting, and device, locale and network lookups. User agent,
 * device id, MAC address and Android id are read once and kept in static fields. Only non-empty
 * results are kept, so a failed lookup is retried on the next call. The device-identifier lookups
 * run only when WelcomeDialogHelper.isNetWarnEnabled() returns true; otherwise they yield an empty
 * or null result. The file helpers build their paths from AdStorage.getAdResDir() or the
 * app-private "k12_ad" directory.
 */
package com.torbedor.ad.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellelor.iReader.ui.activity.WelcomeDialogHelper;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AdStorage;
import app.core.Md5Util;

public class AdUtil {
	/**
	 * Process-wide caches shared by all callers. An empty string means the value has not been
	 * found yet.
	 */
	private static String userAgent = "";
	private static String deviceId = "";
	private static String macAddress = "";
	public final static String DATE_PATTERN_DAY = "yyyy-MM-dd";
	public final static String DATE_PATTERN_TIME = "yyyy-MM-dd HH:mm:ss";
	private static String androidIdCache = "";

	/**
	 * The cell fields are static, so every CellInfo instance serializes the same shared values.
	 */
	public static class CellInfo {
		public static int cellId, locationAreaCode;
		public static String mobileCountryCode, mobileNetworkCode;
		public final static String KEY_CID = "cid";
		public final static String KEY_LAC = "lac";
		public final static String KEY_MCC = "mcc";
		public final static String KEY_MNC = "mnc";

		public String toJsonString() {
			JSONObject jo = toJsonObject();
			if (jo != null)
				return jo.toString();
			else
				return "";
		}

		/**
		 * Returns null on JSONException, which toJsonString turns into "". JSONObject.put with a
		 * null value removes the key, so a null country or network code is left out of the JSON.
		 */
		public JSONObject toJsonObject() {
			try {
				JSONObject jo = new JSONObject();
				jo.put(KEY_CID, cellId);
				jo.put(KEY_LAC, locationAreaCode);
				jo.put(KEY_MCC, mobileCountryCode);
				jo.put(KEY_MNC, mobileNetworkCode);
				return jo;
			} catch (JSONException e) {
				return null;
			}
		}
	}

	/**
	 * Adds 1 before truncating, so the result rounds up. At density 1.5, 10 dp gives 15.0 + 1,
	 * which is 16 px, even though the exact value is whole.
	 */
	public static final int dpToPx(Context context, float dp) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 1.0F);
	}

	public static final int dpToPxInt(Context context, int dp) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 1.0F);
	}

	/**
	 * Same +1 rounding as dpToPx, but takes Resources directly for callers without a Context.
	 */
	public static final int resourceDpToPx(Resources resources, int dp) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()) + 1.0F);
	}

	/**
	 * Returns null both when the file is absent and when getAdResPath returned "", since new
	 * File("") does not exist.
	 */
	public static File getAdResFile(String filePrefix, int fileType) {
		String filePath = getAdResPath(filePrefix, fileType);
		File adResFile = new File(filePath);
		if (adResFile.exists()) {
			return adResFile;
		}
		return null;
	}
	/**
	 * The file name is the prefix's String.hashCode plus a type suffix. For prefix "abc" with type
	 * 1 this is "<dir>/96354.gif". A negative hash keeps its minus sign, and a null prefix leaves
	 * just the suffix.
	 */
	public static String getAdResPath(String filePrefix, int fileType) {
		String fileSuffix = "";

		// Type 0 maps to .jpeg and 1 to .gif. Every other value, including negatives, falls to
		// .zip.
		if (fileType == 0) {
			fileSuffix = ".jpeg";
		} else if (fileType == 1) {
			fileSuffix = ".gif";
		} else {
			fileSuffix = ".zip";
		}

		File adResDir = AdStorage.getAdResDir();
		String adResPath = "";
		// With no resource directory the empty path is returned, and callers must treat it as "no
		// file".
		if (adResDir == null) {
			return adResPath;
		}
		adResPath = adResDir.getAbsolutePath() + File.separator + ((filePrefix != null ? filePrefix.hashCode() : "")) + fileSuffix;
		return adResPath;
	}


	public static final String formatDay(Date date) {
		if (date == null) {
			return null;
		}
		return formatDate(date, DATE_PATTERN_DAY);
	}

	public static String getAndroidId(Context context) {
		// Only a non-empty id is cached. While WelcomeDialogHelper is disabled this returns "" and
		// queries again on the next call.
		if (!TextUtils.isEmpty(androidIdCache)) {
            return androidIdCache;
        }
        if (context == null) {
            return "";
        }
        if (WelcomeDialogHelper.isNetWarnEnabled()) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                androidIdCache = androidId;
            }
        }
        return androidIdCache;
	}

	public static String getProductModel() {
		return android.os.Build.MODEL;
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Unlike getScheduleFile, this returns null when the file does not yet exist on disk.
	 */
	public static File getExistingScheduleFile(Context context, String ownerCode) {
		File file = getScheduleFile(context, ownerCode);
		if ((file != null) && (file.exists())) {
			return file;
		}
		return null;
	}

	/**
	 * A null context counts as success. A missing file makes File.delete return false, so that
	 * case reports false.
	 */
	public static boolean deleteScheduleFile(Context context, String ownerCode) {
		File file = getScheduleFile(context, ownerCode);
		if ((file == null) || (file.delete())) {
			return true;
		}
		return false;
	}

	/**
	 * The telephony result is cached as returned. A null result still fails the isEmpty check, so
	 * the next call queries again. An exception such as a missing permission leaves "" and is also
	 * retried.
	 */
	public static String getDeviceId(Context context) {
		if (!TextUtils.isEmpty(deviceId)) {
			return deviceId;
		}
		if (context != null)
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if ((tm != null) && (WelcomeDialogHelper.isNetWarnEnabled()))
					deviceId = tm.getDeviceId();
			} catch (Exception e) {
				deviceId = "";
			}
		return deviceId;
	}

	/**
	 * Not cached: each call queries TelephonyManager and returns null when there is no context,
	 * the gate is off, or the query throws.
	 */
	public static String getSubscriberId(Context context) {
		String SubscriberId = null;
		if (context != null) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if ((tm != null) && (WelcomeDialogHelper.isNetWarnEnabled())) {
					SubscriberId = tm.getSubscriberId();
				}
			} catch (Exception ex) {
			}
		}
		return SubscriberId;
	}

	/**
	 * Builds language_country with the country lowercased, e.g. "en_us". A locale without a
	 * country gives "en_".
	 */
	public static String getLocale(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getLanguage() + "_" + locale.getCountry().toLowerCase();
	}

	/**
	 * Returns -1 for no context, a lookup failure, or no connected network. Otherwise it returns a
	 * code chosen from the connection type and the mobile APN name.
	 */
	public static int getNetworkType(Context context) {
		if (context == null) {
			return -1;
		}
		ConnectivityManager cm;
		NetworkInfo networkInfo;
		try {
			cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = cm.getActiveNetworkInfo();
		} catch (Exception e) {
			LOG.e(e);
			return -1;
		}
		if (networkInfo == null) {
			return -1;
		}
		if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
			// Wi-Fi always maps to 3, and mobile is mapped by APN name below. Any other connected
			// type yields 1.
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return 3;
			}
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				// The APN name is compared case-insensitively. For example, "CMNET" is lowered and
				// returns 1, and an unknown name also falls back to 1.
				String extraInfo = networkInfo.getExtraInfo();
				if (TextUtils.isEmpty(extraInfo)) {
					return 1;
				}
				extraInfo = extraInfo.toLowerCase();
				if (extraInfo.equals("cmwap"))
					return 0;
				if (extraInfo.equals("cmnet"))
					return 1;
				if (extraInfo.equals("3gwap"))
					return 4;
				if (extraInfo.equals("3gnet"))
					return 5;
				if (extraInfo.equals("uniwap"))
					return 2;
				if (extraInfo.equals("uninet"))
					return 8;
				if (extraInfo.equals("ctwap"))
					return 9;
				if ((extraInfo.equals("ctnet")) || (extraInfo.equals("#777")))
					return 10;
				return 1;
			}
			return 1;
		}

		// Reached when the active network is not connected. It scans all networks and uses the
		// first connected mobile one, with the same APN mapping.
		NetworkInfo[] nis = cm.getAllNetworkInfo();
		if (nis == null) {
			return -1;
		}
		int count = nis.length;
		for (int i = 0; i < count; i++) {
			if ((nis[i].getState() == NetworkInfo.State.CONNECTED) && (nis[i].getType() == ConnectivityManager.TYPE_MOBILE)) {
				String extraInfo = nis[i].getExtraInfo();
				if (TextUtils.isEmpty(extraInfo)) {
					return 1;
				}
				extraInfo = extraInfo.toLowerCase();
				if (extraInfo.equals("cmwap"))
					return 0;
				if (extraInfo.equals("cmnet"))
					return 1;
				if (extraInfo.equals("3gwap"))
					return 4;
				if (extraInfo.equals("3gnet"))
					return 5;
				if (extraInfo.equals("uniwap"))
					return 2;
				if (extraInfo.equals("uninet"))
					return 8;
				if (extraInfo.equals("ctwap"))
					return 9;
				if ((extraInfo.equals("ctnet")) || (extraInfo.equals("#777")))
					return 10;
				return 1;
			}
		}
		return -1;
	}

	/**
	 * Hashes only the first signing certificate's bytes through Md5Util. It returns null when the
	 * package is not installed.
	 */
	public static final String getSignatureHash(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			return Md5Util.md5HexOfBytes(packageInfo.signatures[0].toByteArray());
		} catch (PackageManager.NameNotFoundException e) {
			LOG.e(e);
		}
		return null;
	}

	public static File getScheduleFile(Context context, String ownerCode) {
		if (context == null) {
			return null;
		}
		// Mode 0 is Context.MODE_PRIVATE. getDir creates the directory when it is absent.
		File dir = context.getDir("k12_ad", 0);
		if (dir == null) {
			return null;
		}
		// If the path exists but is not a directory, it is deleted and getDir is called again to
		// recreate it as a directory.
		if (!dir.isDirectory()) {
			dir.delete();
			dir = context.getDir("k12_ad", 0);
		}
		// The owner code is appended as-is, so a null code gives the name "schedulenull".
		return new File(dir, "schedule" + ownerCode);
	}

	public static String getSchedulePath(Context context, String ownerCode) {
		File file = getScheduleFile(context, ownerCode);
		if (file != null) {
			return file.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Puts the separator only between elements: [1, 2, 3] with ',' gives "1,2,3". A null or empty
	 * array gives "".
	 */
	public static final String joinInts(int[] arr, char spliter) {
		if ((arr != null) && (arr.length > 0)) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < arr.length - 1; i++) {
				sb.append(String.valueOf(arr[i]));
				sb.append(spliter);
			}
			sb.append(String.valueOf(arr[(arr.length - 1)]));
			return sb.toString();
		}
		return "";
	}

	public static final String joinStrings(String[] arr, char spliter) {
		if ((arr != null) && (arr.length > 0)) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < arr.length - 1; i++) {
				sb.append(arr[i]);
				sb.append(spliter);
			}
			// Null elements become the text "null", both here and in the loop's append.
			sb.append(String.valueOf(arr[(arr.length - 1)]));
			return sb.toString();
		}
		return "";
	}

	/**
	 * params must be non-null. Entries with a null key or value are skipped. Only values are
	 * URL-encoded, and order follows the map's iteration order.
	 */
	public static final String buildEncodedQuery(Map<String, String> params) {
		StringBuilder sb = new StringBuilder(10);
		sb.setLength(0);
		Set<Map.Entry<String, String>> sets = params.entrySet();
		for (Map.Entry<String, String> entry : sets) {
			if (entry == null) {
				continue;
			}
			String key = entry.getKey();
			String val = entry.getValue();
			if ((key == null) || (val == null)) {
				continue;
			}
			// For {"q": "a b"} this appends "q=a+b&"; the trailing '&' is cut off after the loop.
			sb.append((String) entry.getKey() + "=" + urlEncode((String) entry.getValue()) + "&");
		}
		String ret = sb.toString();
		if (ret.isEmpty()) {
			return ret;
		}
		return ret.substring(0, ret.length() - 1);
	}

	/**
	 * Keys are sorted, entries with an empty key or value are dropped, and nothing is encoded. For
	 * example, {b:"2", a:"1", c:""} gives "a=1&b=2".
	 */
	public static final String buildQueryString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		boolean hasParam = false;

		ArrayList keys = new ArrayList();
		for (String key : params.keySet()) {
			if (TextUtils.isEmpty(key)) {
				continue;
			}
			keys.add(key);
		}
		Collections.sort(keys);
		int keysSize = keys.size();
		for (int idx = 0; idx < keysSize; idx++) {
			String key = (String) keys.get(idx);
			String value = (String) params.get(key);
			if (TextUtils.isEmpty(value)) {
				continue;
			}
			// The first kept pair sets the flag, and every later pair is preceded by '&'.
			if (!hasParam)
				hasParam = true;
			else {
				sb.append("&");
			}
			sb.append(key);
			sb.append("=");
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * A new formatter is built on each call, using the default locale, so no SimpleDateFormat
	 * instance is shared between threads.
	 */
	public static final String formatDate(Date date, String datePattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
		return sdf.format(date);
	}

	/**
	 * Reads the default user agent from a short-lived WebView and caches it once non-empty. A
	 * failure leaves "" and is retried on the next call.
	 */
	public static String getUserAgent(Context gContext) {
		if (!TextUtils.isEmpty(userAgent)) {
			return userAgent;
		}
		WebView webView = null;
		try {
			webView = new WebView(gContext);
			setupWebViewCrashHandler(webView);
			userAgent = webView.getSettings().getUserAgentString();
		} catch (Exception e) {
			userAgent = "";
		} finally {
			// The temporary WebView is always destroyed, even after a failure, and any error from
			// destroy is ignored.
			if (webView != null)
				try {
					webView.destroy();
				} catch (Exception e) {
				}
		}
		return userAgent;
	}

	/**
	 * onRenderProcessGone exists only from API 26, so older versions and a null view are left
	 * unchanged.
	 */
	private static void setupWebViewCrashHandler(final WebView webView) {
		if (Build.VERSION.SDK_INT < 26 || webView == null) {
			return;
		}
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
				try {
					if (!detail.didCrash()) {
						Log.e("AdUtil", "WebView render process was killed by system to reclaim memory");
					} else {
						Log.e("AdUtil", "WebView render process crashed due to internal error");
					}
					
					
					// Returning true tells the system the loss was handled, so it does not kill
					// the app process along with the renderer.
					return true;
				} catch (Exception e) {
					Log.e("AdUtil", "Error handling render process gone: ", e);
					return true;
				}
			}
		});
	}

	/**
	 * Cached only when a real address is found. When the gate is off or WifiInfo is null, this
	 * returns "" and the next call asks again.
	 */
	public static String getMacAddress(Context context) {
		if (!TextUtils.isEmpty(macAddress)) {
			return macAddress;
		}
		if (context == null) {
			return macAddress;
		}
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi = wm.getConnectionInfo();
		// Acts as a not-found marker: it is never stored in the cache.
		String mac = "00-00-00-00-00-00";
		if (wifi != null)
			if (WelcomeDialogHelper.isNetWarnEnabled()) {
				String m = wifi.getMacAddress();
				if (!TextUtils.isEmpty(m))
					mac = m;
			}
		if ((mac != null) && (!"00-00-00-00-00-00".equals(mac)))
			macAddress = mac;
		return macAddress;
	}

	/**
	 * Compares the display's usable size with its full size from getRealSize, found by reflection.
	 * A difference means a navigation bar takes space. Before API 19 it returns false.
	 */
	public static boolean hasNavigationBar(Context context) {
		if (Build.VERSION.SDK_INT >= 19) {
			WindowManager windowManager = (WindowManager) context.getSystemService("window");
			Display d = windowManager.getDefaultDisplay();
			if (d != null) {
				int height = 0;
				int width = 0;
				height = d.getHeight();
				width = d.getWidth();
				try {
					Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
					Point realSize = new Point();
					getRealSize.setAccessible(true);
					getRealSize.invoke(d, realSize);
					int realHeight = realSize.y;
					int realWidth = realSize.x;
					return (realHeight != height) || (realWidth != width);
				} catch (Exception e) {
					LOG.e(e);
				}
				// A reflection failure or a null display is treated as having a bar.
				return true;
			}
			return true;
		}
		return false;
	}

	/**
	 * The flags are applied only when hasNavigationBar reports a bar.
	 */
	public static void setNavVisibility(Activity activity) {
		if (hasNavigationBar(activity)) {
			activity.getWindow().getDecorView().setSystemUiVisibility(5894);
		}
	}

	/**
	 * True only when all three build values match at once.
	 */
	public static boolean isEmulator() {
		return ("unknown".equals(android.os.Build.BOARD)) &&
				("generic".equals(android.os.Build.DEVICE)) &&
				("generic".equals(android.os.Build.BRAND));
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone. Any failure, including null input, is
	 * logged and gives 0.
	 */
	public static long parseDateToMillis(String date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AdUtil.DATE_PATTERN_TIME);
		Date startDate = new Date();
		try {
			startDate = simpleDateFormat.parse(date);
			return startDate.getTime();
		} catch (Throwable e) {
			LOG.e(e);
		}
		return 0;
	}

	/**
	 * Encodes as form data, so a space becomes "+". A null input is returned unchanged as null.
	 */
	public static String urlEncode(String str) {
		try {
			return URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
		} catch (NullPointerException e) {
		}
		return str;
	}

	/**
	 * Rounds to the nearest pixel using scaledDensity, so the user's font scale counts. For
	 * example, 14 sp at 2.0 gives 28.0 + 0.5, which truncates to 28.
	 */
	public static int spToPx(Context context, float sp) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scale + 0.5f);
	}
}
