/*
 * Requests an order URL and reports the URL it yields. markRunning sends a GET through
 * CacheHttpClient and handles three events. Event 5 stores its string param in resultUrl, and
 * resetTask then notifies observers of success. Event 0 calls restartTask. A redirect whose
 * location contains hybrid is opened through WeixinEntrance. The finished flag is cleared at each
 * markRunning, so only the first restartTask or resetTask of a run takes effect.
 */
package com.torbedor.iReader.core.serializedEpub.task;

import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.Entrance.WeixinEntrance;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.HashMap;

import app.core.HttpEventListener;
import app.core.StringUtil;

class FeeTask extends EpubTask {
	private String orderUrl;
	private CacheHttpClient request;
	public String resultUrl;
	private boolean finished;

	public FeeTask(String orderUrl) {
		// Rejects an empty URL, then keeps the URL.appendURLParam result, which getKey and
		// getBookId read.
		if (StringUtil.isEmpty(orderUrl)) {
			throw new RuntimeException("orderUrl can not be null");
		}
		this.orderUrl = URL.appendURLParam(orderUrl);
	}

	@Override
	public int getBookId() {
		// Reads the digits between bid= and the next &; for ...?bid=123&p=1 it returns 123. It
		// returns 0 when bid= is absent or at index 0, when no & follows it, or when the value
		// doesn't parse.
		int start = orderUrl.indexOf("bid=");
		if (start > 0) {
			start += "bid=".length();
			int end = orderUrl.indexOf("&", start);
			if (end > start) {
				try {
					int bookId = Integer.parseInt(orderUrl.substring(start, end));
					return bookId;
				} catch (Exception e) {
				}
			}
		}
		return 0;
	}

	@Override
	public String getKey() {
		return "FeeTask_" + orderUrl;
	}
	
	@Override
	public void markFinished() {
		super.markFinished();
		if (request != null) {
			request.cancel();
			restartTask();
			request = null;
		}
	}

	@Override
	public void markRunning() {
		// Cleared first so that the end of the previous run doesn't swallow this run's restartTask
		// or resetTask.
		finished = false;
		super.markRunning();
		if (request != null) {
			request.cancel();
		}
		
		// -1: no network available
		if (Device.getNetType() == -1) {
			restartTask();
			return;
		}
		
		request = new CacheHttpClient();
		request.setOnHttpEventListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(HttpChannel httpRequest, int event, Object param) {
				switch (event) {
				case 0:
					restartTask();
					break;

				case 5:
					resultUrl = (String) param;
					resetTask();
					break;

				case 10:
					try {
						if (request != null && request.isRedirect()) {
							HashMap<String, String> map = (HashMap<String, String>) param;
							String url = map.get("location");
							if (!StringUtil.isEmpty(url) && url.toLowerCase().contains("hybrid")) {
								// 重定向到hybrid地址时，直接打开该地址
								Intent intent = new Intent();
								intent.setData(Uri.parse(url));
								WeixinEntrance.handleLaunchIntent(null, intent,LoginEntrySource.ORDER);
								APP.hideProgressDialog();
								restartTask();
								// restartTask has already set finished, so this call only cancels
								// and drops the request.
								markFinished();
							}
						}
					} catch (Exception e) {
						restartTask();
						CrashHandler.throwCustomCrash(e);
						LOG.e(e);
					}
					break;
				}

			}
		});
		request.get2(orderUrl);
	}

	@Override
	public void restartTask() {
		if(finished)return;
		finished = true;
		super.restartTask();
	}

	@Override
	public void resetTask() {
		if(finished)return;
		finished = true;
		setPending();
		notifyObservers(true, resultUrl);
	}

	@Override
	public void pause() {
		super.pause();
		if (request != null) {
			request.cancel();
			restartTask();
			request = null;
		}
	}

}
