/*
 * Adds request helpers to HttpChannel that mostly rewrite the url host through DnsManager before
 * handing off to HttpChannel's form, body and sync posting calls. It also adapts a NetCallback
 * into the HttpEventListener that HttpChannel expects. The constructor builds the log handler
 * through the overridable getLogHandler, then installs the callback adapter.
 */
package com.torbedor.net;

import com.torbedor.iReader.dns.DnsManager;

import java.util.Map;

import app.core.HttpEventListener;
import app.core.NetCallback;

/**
 * @deprecated
 */
@Deprecated
public abstract class HttpsChannel extends HttpChannel {

	private static final String TAG = "httpschannel";

	private NetCallback httpsEventListener;

	public void postFormResolved(String url, Map<String, String> params) {
		url = DnsManager.getInstance().replaceHostWithResolvedIp(url);
		postForm(url, params);
	}

	public void postParams(String url, Map<String, String> params) {
		postFormResolved(url, params);
	}

	/**
	 * Despite the name, this sets the given headers as request properties and then sends the
	 * params through postForm.
	 */
	public void getWithHeaders(String url, Map<String, String> header, Map<String, String> params) {
		url = DnsManager.getInstance().replaceHostWithResolvedIp(url);
		setRequestProperty(header);
		postForm(url, params);
	}

	/**
	 * post body
	 */
	public void postBody(String url, String body, Map<String, String> map) {
		// Unlike postBodyOption, this leaves the url host unresolved and always passes true.
		postFormDownload(url, map, body, true);
	}

	public void postBodyOption(String url, String body, Map<String, String> map, boolean postAndDownload) {
		this.postFormDownload(DnsManager.getInstance().replaceHostWithResolvedIp(url), map, body, postAndDownload);
	}

	public void request(String url, Map<String, String> params) {
		url = DnsManager.getInstance().replaceHostWithResolvedIp(url);
		postFormSync(url, params);
	}

	/**
	 * 设置HttpsEventListener
	 */
	public void setOnHttpsEventListener(final NetCallback listener) {
		httpsEventListener = listener;
		// The adapter drops the task argument and forwards only the event code and payload. It
		// reads the callback from the field at event time, so that field must be non-null when an
		// event arrives.
		setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpChannel task, int what, Object msg) {
				getHttpsEventListener().onResult(what, msg);
			}
		});
	}

	private NetCallback getHttpsEventListener() {
		return httpsEventListener;
	}
	
	public HttpsChannel(NetCallback httpsEventListener) {
		// This runs before any subclass field initializers, so overrides of getLogHandler must not
		// rely on subclass fields.
		logHandler = getLogHandler();
		setOnHttpsEventListener(httpsEventListener);
	}


}
