/*
 * Sends two kinds of start-up requests to URLs the caller supplies. The first is a launch report,
 * posted as a form carrying a small JSON datapoint. The second is a system-init GET, which is
 * skipped when the date stored under SYS_INIT_DATE_KEY counts as today. Both return early when
 * Device.getNetType() is -1. The launch listener reacts to failure text mentioning SSL problems,
 * and to event 10, by flagging the backup DNS config as unverified and showing the phone-time
 * dialog when the clock looks wrong.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.dns.DnsManager;
import com.torbedor.iReader.globalDialog.PhoneTimeTipDialog;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.HashMap;

import org.json.JSONObject;

import app.core.DnsBackupBean;
import app.core.HttpEventListener;
import app.core.TelephonyUtil;

public class AppLaunchReporter {
	/**
	 * RSA public key used only to encrypt the phone number that requestSysInit appends.
	 */
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyfydO3AeznV8gJlS14todEm+tOoXwCK/Nc9zTLHWWgIzfp2L3etUCoBw6CGn4asgR1Das1WpG6Z9rVvYlQ4IyKcTsa+eDXmRdEj0tYuIeH7X1uDQ9O7i15QaJEGovP6hfHOGvNnUj2EdTVu8hWLPBkFmZchZdfQfZZWaF4XkOsQIDAQAB";

	/**
	 * Preference key holding the date written on event 5 of the init request; requestSysInit reads
	 * it back through Util.isToday to skip repeat requests.
	 */
	private static final String SYS_INIT_DATE_KEY = "SYS_INIT_DATE";

	public static void postLaunchReport(final String url) {
		// The report is dropped rather than queued when getNetType gives -1; otherwise the handler
		// runs it 2000 ms later, so this call returns at once.
		if (Device.getNetType() == -1) {
			return;
		}
		IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				sendLaunchReport(url);
			}
		}, 2000);
	}

	public static void requestSysInit(final String url) {
		// A missing key reads as 0, which is handed to Util.isToday like any stored date.
		int isFetched = SPHelperTemp.getInstance().getInt(SYS_INIT_DATE_KEY, 0);
		if (Util.isToday(isFetched)) {
			return;
		}
		if (Device.getNetType() == -1) {
			return;
		}
		CacheHttpClient httpclient = new CacheHttpClient();
		httpclient.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpChannel httpRequest, int evt_type, Object objData) {
				switch (evt_type) {
					case 5:
						// Only event 5 stores the date; any other outcome leaves the key
						// unchanged, so the next call sends the request again.
						SPHelperTemp.getInstance().setInt(SYS_INIT_DATE_KEY, Util.getCurrDate());
						break;

					default:
						break;
				}
			}
		});
		String modifiedUrl = URL.appendURLParam(url) + "&package=" + Device.getApkPackage();
		String phoneNum = TelephonyUtil.getLine1Number(IreaderApplication.getInstance());
		// The phone number is added only when it is non-empty and encryption yields a non-empty
		// string; otherwise the request goes out without it.
		if (!TextUtils.isEmpty(phoneNum)) {
			String encryPhoneNum = RsaUtil.encrypt(phoneNum, PUBLIC_KEY);
			if (!TextUtils.isEmpty(encryPhoneNum)) {
				modifiedUrl += "&mobile_phone=" + encryPhoneNum;
			}
		}
		httpclient.get2(modifiedUrl);
	}

	private static void sendLaunchRequest(final String url) {
		CacheHttpClient httpclient = new CacheHttpClient();
		httpclient.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpChannel httpRequest, int evt_type, Object objData) {
				switch (evt_type) {
					case 0:
						try {
							// The cast sits inside the try, so a payload that is not a String ends
							// in the catch and is only logged.
							String content = (String) objData;
							// Only failure text containing SSLHandshakeException leads to the DNS
							// flag change and the clock and certificate checks below.
							if (!TextUtils.isEmpty(content) && content.contains("SSLHandshakeException")) {
								DnsBackupBean backupBean = DnsManager.getInstance().getBackupBean();
								if (backupBean != null && backupBean.config != null) {
									backupBean.config.verified = false;
								}

								// 手机时间与服务器时间相差过大时提示
								long diff = Math.abs(Util.getServerTimeOrPhoneTime() - System.currentTimeMillis()) / 1000L;
								// diff is in seconds, so 8640000 s is 100 days; for example, a
								// phone clock 101 days off passes the test.
								final long PHONE_ERROR_TIP_INTERVAL = 8640000L;
								if (diff > PHONE_ERROR_TIP_INTERVAL || content.contains("ExtCertPathValidatorException") || content.contains("Unacceptable certificate")) {
									PhoneTimeTipDialog.eligible = true;
									PhoneTimeTipDialog.showIfEligible(null);
								}
							}
						} catch (Throwable e) {
							LOG.W("StatisticsAppStart", objData == null ? "" : objData.toString());
						}
						break;
					case 5:
						// Event 5 resets the phone_time_tip_never preference to false.
						SPHelperTemp.getInstance().setBoolean("phone_time_tip_never", false);
						break;
					// Event 10 runs the clock check alone, without the SSL text test or the DNS
					// flag change.
					case 10: {
						long diff = Math.abs(Util.getServerTimeOrPhoneTime() - System.currentTimeMillis()) / 1000L;
						final long PHONE_ERROR_TIP_INTERVAL = 8640000L;
						if (diff > PHONE_ERROR_TIP_INTERVAL) {
							PhoneTimeTipDialog.eligible = true;
							PhoneTimeTipDialog.showIfEligible(null);
						}
						break;
					}
					default:
						break;
				}
			}
		});
		String modifiedUrl = URL.appendURLParam(url);
		HashMap<String, String> postValue = new HashMap<String, String>();

		// The datapoint is the JSON {"action_type":"launch"}; if building it fails, datapoint
		// stays empty and the form is posted without that field.
		String datapoint = "";
		try {
			JSONObject info = new JSONObject();
			info.put("action_type", "launch");
			datapoint = info.toString();
		} catch (Exception e) {

		}
		if (!TextUtils.isEmpty(datapoint)) {
			postValue.put("datapoint", datapoint);
		}
		httpclient.postForm(modifiedUrl, postValue);
	}

	/**
	 * Sends the report at once, without the network check or the 2000 ms delay of
	 * postLaunchReport.
	 */
	public static void sendLaunchReport(final String url) {
		sendLaunchRequest(url);

	}
}
