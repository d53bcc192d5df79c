/*
 * Adds an optional response cache and query-string GET on top of HttpsChannel. Every event goes
 * through one EventForwarder, which relays it to the caller's callback. When caching is on, the
 * forwarder also saves string results of code 5 into a ProtoCacheStore and closes the store on
 * code 0. requestWithCache first replays any cached text as code 12 and then starts the real
 * request, so a caller can receive both a cached and a fresh result.
 */
package com.torbedor.net;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

import app.core.CacheFile;
import app.core.LogHandler;
import app.core.NetCallback;
import app.core.NetworkTypeProvider;
import app.core.ProtoCacheStore;
import app.core.UrlSchemeUpgrader;

/**
 * 已废弃
 * @deprecated
 */
@Deprecated
public final class HttpsClient extends HttpsChannel {
	
	public HttpsClient(NetCallback listener) {
		// The eventForwarder field initializer runs after super returns, so it is ready here; it
		// replaces the listener the superclass installed.
		super(listener);
		eventForwarder.setOriginalHttpEvent(listener);
		setOnHttpsEventListener(eventForwarder);
	}
	
	@Override
	public NetworkTypeProvider getNetWorkHandler() {
		// A new provider is built on each call, and it reads Device.getNetType when asked rather
		// than once.
		NetworkTypeProvider networkHandler = new NetworkTypeProvider() {
			@Override
			public int getNetWorkType() {
				return Device.getNetType();
			}
		};
		return networkHandler;
	}
	
	private CacheFile loader;
	private boolean cacheEnabled = false;

	/** 是否开启缓存 取服务器数据前先用缓存 */
	public void requestWithCache(String url, HashMap<String, String> map, boolean cache, int errorNumber) {
		cacheEnabled = cache;
		if (cacheEnabled) {
			// The cache key joins the url without per-user params, then errorNumber, then the
			// flattened params. For example, "h/a?id=3&usr=9" with errorNumber 2 and {k=v} gives
			// "h/a?id=3&" + account params + "2kv".
			loader = new ProtoCacheStore(stripAuthParams(url) + errorNumber + joinParams(map));
			String data = loader.load();
			if (!TextUtils.isEmpty(data))
				this.eventForwarder.onResult(12, data);
		}
		super.postFormResolved(url, map);
	}

	/** GET with the params as the query string. */
	public void get(String url, Map<String, String> params) {
		okhttp3.HttpUrl httpUrl = okhttp3.HttpUrl.parse(url);
		// Falls back to the plain url when okhttp cannot parse it or there are no params;
		// otherwise each param is added through the builder's query encoding.
		if (httpUrl == null || params == null || params.isEmpty()) {
			get2(url);
			return;
		}
		okhttp3.HttpUrl.Builder builder = httpUrl.newBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			builder.addQueryParameter(param.getKey(), param.getValue());
		}
		get2(builder.build().toString());
	}

	/** 请求参数拼接 */
	private String joinParams(Map<String, String> params) {
		// Keys and values are concatenated with no separators, so {a=1, b=2} becomes "a1b2" in the
		// map's iteration order.
		if (params == null || params.size() <= 0)
			return "";
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet())
			sb.append(entry.getKey()).append(entry.getValue());
		return sb.toString();
	}

	/** 移除 url 中用户验证信息 仅请求地址做cache */
	private String stripAuthParams(String url) {
		// Keeps the url up to '?', drops query items whose names start with the listed prefixes,
		// and appends the current account params. A url with no '?' makes substring throw, and the
		// catch then returns the url unchanged.
		StringBuilder sb = new StringBuilder();
		try {
			int startIndex = url.indexOf("?");
			int lastIndex = url.length();
			sb.append(url.substring(0, startIndex)).append("?");
			if (startIndex > 0) {
				String params = url.substring(startIndex + 1, lastIndex);
				String[] temp = params.split("&");
				for (String item : temp)
					if (!item.startsWith("usr") && !item.startsWith("rgt") && !item.startsWith("zysid") && !item.startsWith("zyeid") && !item.startsWith("p1=") && !item.startsWith("p3=") && !item.startsWith("p21="))
						sb.append(item).append("&");
			}
			sb.append(Account.getInstance().getUrlParam());
		} catch (Exception e) {
			sb.setLength(0);
			sb.append(url);
		}
		return sb.toString();
	}

	public class EventForwarder implements NetCallback {

		public NetCallback originalHttpEvent;

		@Override
		public void onResult(int actionType, Object obj) {
			// With no original callback set, every event is dropped, including the cache side
			// effects below.
			if (originalHttpEvent != null) {
				originalHttpEvent.onResult(actionType, obj);

				switch (actionType) {
				case 12: /*cache*/
					break;

				case 5: /*更新缓存*/
					if (HttpsClient.this.cacheEnabled && loader != null && obj instanceof String)
						loader.save((String) obj);
					break;

				case 0:
					if (cacheEnabled && loader != null)
						loader.close();
					break;

				default:

					break;
				}
			}
		}
		
		public void setOriginalHttpEvent(NetCallback originalHttpEvent) {
			this.originalHttpEvent = originalHttpEvent;
		}
		
	}

	/** 事件转发 */
	private HttpsClient.EventForwarder eventForwarder = new HttpsClient.EventForwarder();

	
	@Override
	public LogHandler getLogHandler() {
		LogHandler logHandler = new LogHandler() {

			@Override
			public void info(String tag, String msg) {
				LOG.I(tag, msg);
			}

			@Override
			public void error(String tag, String msg) {
				LOG.E(tag, msg);
			}
			
		};
		
		return logHandler;
	}

	@Override
	public String resolveUrl(String url) {
		return UrlSchemeUpgrader.upgradeToHttps(url);
	}

}
