/*
 * Keeps a cloud-loaded host configuration and a domain-to-IP map, and rewrites URLs with them.
 * startCheck, only in the app's main process, starts a thread that requests the configuration from
 * a randomly chosen built-in config domain, moving to the next domain on failure. A successful
 * response replaces backupBean and rebuilds resolvedIpMap with one random IP per domain whose
 * status is 0. Until then both are null and the rewrite methods return their input unchanged.
 */
package com.torbedor.iReader.dns;

import android.app.ActivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpDnsResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.DnsBackupBean;
import app.core.DnsConfigParser;
import app.core.HttpEventListener;

public class DnsManager {

	private static DnsManager instance;
	private static final String HTTP_PREFIX = "http://";
	/**
	 * 配置请求失败后最多重试3次
	 */
	private static final int MAX_RETRY_COUNT = 3;

	/**
	 * Maps each domain to its chosen IP. It is null until the first configuration loads and is
	 * replaced by a new map on each load.
	 */
	private ConcurrentHashMap<String, String> resolvedIpMap;

	public static final String TAG = "DnsManager";

	private ArrayList<String> domainList = new ArrayList<String>();

	/**
	 * Shared by the whole retry chain of one check.
	 */
	private int failCount = 0;//失败次数

	private DnsBackupBean backupBean;

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Creates the single instance lazily, taking the class lock only while instance is still null.
	 */
	public static DnsManager getInstance() {
		if (instance == null) {
			synchronized (DnsManager.class) {
				if (instance == null) {
					instance = new DnsManager();
				}
			}
		}
		return instance;
	}

	/**
	 * The ten config domains are passed, in this order, to HttpDnsResolver.setV4UrlList.
	 */
	private DnsManager() {
		//静态域名
		domainList.add("domain01.cdn01.example");
		domainList.add("domain02.cdn01.example");
		domainList.add("domain01.cdn02.example");
		domainList.add("domain01.cdn03.example");
		domainList.add("domain03.cdn01.example");
		domainList.add("domain02.cdn02.example");
		domainList.add("domain02.cdn03.example");
		domainList.add("domain03.cdn03.example");
		domainList.add("domain03.cdn02.example");
		domainList.add("domain04.cdn01.example");
		//设置静态静态域名
		HttpDnsResolver.setV4UrlList(domainList);
	}


	/**
	 * 获取备用地址配置
	 * 如果还没有加载 该方法会返回null
	 */
	public DnsBackupBean getBackupBean() {
		return backupBean;
	}

	/**
	 * 获取备用地址url
	 * 可以通过设置NIndex 来获取 第几组ip 从0开始
	 * category 特指地址 分类
	 */
	public String getBackupHostUrl(String url, String category, int NIndex) {
		// Only indexes 0 to 2 are served. A larger NIndex, an empty URL or category, or no loaded
		// config returns url unchanged.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(category) || NIndex > 2) {
			return url;
		}
		if (backupBean == null) {
			return url;
		}

		ConcurrentHashMap<String, ConcurrentHashMap<String, CopyOnWriteArrayList<String>>> DnsBackupMap = backupBean.backupHostMap;
		if (DnsBackupMap == null || DnsBackupMap.size() == 0) {
			return url;
		}
		String result = null;
		Uri uri = Uri.parse(url);
		String oldhost = uri.getHost();
		int p1 = uri.getPort();
		if (p1 != -1) {
			oldhost += ":" + p1;
		}
		if (!TextUtils.isEmpty(oldhost)) {
			if (backupBean.backupHostMap.containsKey(category)) {
				ConcurrentHashMap<String, CopyOnWriteArrayList<String>> configMap = backupBean.backupHostMap.get(category);
				if (configMap != null) {
					if (configMap.containsKey(oldhost)) {
						CopyOnWriteArrayList<String> containersip = configMap.get(oldhost);
						if (containersip != null && containersip.size() >= NIndex + 1) {
							String ip = containersip.get(NIndex);
							if (!TextUtils.isEmpty(ip)) {
								result = url.replace(oldhost, ip);
							}
						}
					}
				}
			}
		}
		return TextUtils.isEmpty(result) ? url : result;
	}


	/**
	 * 把url中的域名替换为解析得到的ip
	 * 不使用InetAddress自带的api
	 */
	public String replaceHostWithResolvedIp(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		if (resolvedIpMap == null || resolvedIpMap.size() == 0) {
			return url;
		}
		String result = null;
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if (!TextUtils.isEmpty(host)) {
			if (resolvedIpMap.containsKey(host)) {
				String ip = (String) resolvedIpMap.get(host);
				if (!TextUtils.isEmpty(ip)) {
					result = url.replace(host, ip);
					LOG.e(result);
				}
			}
		}
		return TextUtils.isEmpty(result) ? url : result;
	}

	public String getHostPort(String url) {
		try {
			Uri uri = Uri.parse(url);
			// Uri.getPort returns -1 when no port is given, so only an explicit port is appended.
			int p = uri.getPort();
			if (p > 0) {
				return uri.getHost() + ":" + p;
			} else {
				return uri.getHost();
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		return null;
	}

	/**
	 * 根据分类-把到域名等价于ip的url，转化为对应ip为域名的url
	 */
	public String replaceHostByCategory(String url, String category) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(category)) {
			return url;
		}
		if (backupBean == null) {
			return url;
		}

		ConcurrentHashMap<String, ConcurrentHashMap<String, CopyOnWriteArrayList<String>>> DnsBackupMap = backupBean.backupHostMap;
		if (DnsBackupMap == null || DnsBackupMap.size() == 0) {
			return url;
		}

		// Reverse of getBackupHostUrl: it finds the category list holding the URL's bare host and
		// puts that entry's key back in. If the host appears in several lists, map iteration order
		// decides which key wins.
		Uri uri = Uri.parse(url);
		String oldhost = uri.getHost();

		if (oldhost != null && backupBean.backupHostMap.containsKey(category)) {
			ConcurrentHashMap<String, CopyOnWriteArrayList<String>> configMap = backupBean.backupHostMap.get(category);
			for (Map.Entry<String, CopyOnWriteArrayList<String>> entry : configMap.entrySet()) {
				CopyOnWriteArrayList<String> valueItem = entry.getValue();
				if (valueItem != null) {
					for (int i = 0; i < valueItem.size(); i++) {
						if (oldhost.equals(valueItem.get(i))) {
							return url.replace(oldhost, entry.getKey());
						}
					}
				}
			}
		}
		return url;
	}


	/**
	 * Returns the domain whose chosen IP equals ip. If none does, or no config has loaded, ip
	 * itself is returned.
	 */
	public String restoreOriginalHost(String ip) {
		if (TextUtils.isEmpty(ip)) {
			return ip;
		}

		if (resolvedIpMap == null) {
			return ip;
		}

		if (resolvedIpMap.containsValue(ip)) {
			Iterator localIterator = resolvedIpMap.keySet().iterator();

			while (localIterator.hasNext()) {
				String str = (String) localIterator.next();
				if (ip.equalsIgnoreCase((String) resolvedIpMap.get(str))) {
					return str;
				}
			}
		}

		return ip;
	}

	/**
	 * True when the URL's host is one of the chosen IPs, as after replaceHostWithResolvedIp.
	 */
	public boolean isResolvedHost(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}

		if (resolvedIpMap == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		return !(TextUtils.isEmpty(host)) && resolvedIpMap.containsValue(host);
	}


	/**
	 * The private constructor means only DnsManager creates this task.
	 */
	public class StartCheckTask implements Runnable {
		private StartCheckTask() {
		}

		@Override
		public void run() {
			LOG.v("startCheck");
			// Each check starts with a fresh retry budget.
			failCount = 0;
			int index = randomIndexOf(domainList.size());
			requestConfigWithRetry(index);
		}
	}

	/**
	 * Math.random is in [0, 1), so the result runs from 0 to size-1, e.g. size 10 and 0.37 give 3.
	 */
	private int randomIndexOf(int size) {
		return (int) (Math.random() * size);
	}

	/**
	 * Sends one config request. On failure it calls itself with the next index until
	 * MAX_RETRY_COUNT retries are spent, so a check makes at most four requests.
	 */
	private void requestConfigWithRetry(final int indexOfDomain) {
		final String tempId = UUID.randomUUID().toString();
		CacheHttpClient httpClient = new CacheHttpClient();
		httpClient.setOnHttpEventListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(com.torbedor.net.HttpChannel httpTask, int eventType, Object param) {
				switch (eventType) {
					case 5: { // 请求完成，返回配置内容
						if (param instanceof String) {
							String data = (String) param;
							DnsBackupBean bean = DnsConfigParser.parse(data);
							if (bean != null) {
								backupBean = bean;
								// A new map replaces the old one rather than being cleared in
								// place.
								resolvedIpMap = new ConcurrentHashMap<String, String>();
								for (String domain : backupBean.domainMap.keySet()) {
									DnsBackupBean.DomainItem domainItem = backupBean.domainMap.get(domain);
									if (domainItem != null && domainItem.status == 0) {
										if (domainItem.ipList != null && domainItem.ipList.size() > 0) {

											String finalIp = domainItem.ipList.get(randomIndexOf(domainItem.ipList.size()));

											if (!TextUtils.isEmpty(finalIp)) {
												resolvedIpMap.put(domain, finalIp);
											}
										}
									}
								}
							}
						}
						break;
					}
					case 0: { // 请求失败，换下一个域名重试
						if (failCount < MAX_RETRY_COUNT) {
							failCount++;
							// The index may pass the list end; the modulo below wraps it, so 9 + 1
							// becomes 0 with ten domains.
							requestConfigWithRetry(indexOfDomain + 1);
						}
						break;
					}
				}
			}
		});
		// The random UUID makes each request URL distinct; channel and app version go as p2 and
		// p3.
		String url = buildConfigUrl(indexOfDomain % domainList.size()) + "?random=" + tempId + "&p2=" + Device.channel + "&p3=" + Device.APP_UPDATE_VERSION;
		// Client retries are set to 0, so retrying happens only through the domain rotation above.
		httpClient.setMaxRetryCount(0);
		httpClient.get2(url);
	}

	/**
	 * 拼接云配置地址，下标越界时返回null
	 */
	private String buildConfigUrl(int indexOfDomain) {

		// requestConfigWithRetry passes an index already reduced modulo the list size, so this
		// null is not reached from there.
		if (indexOfDomain >= domainList.size()) {
			return null;
		}
		String urlString = "https://" + domainList.get(indexOfDomain) + "/cloudconf/confs";
		return urlString;
	}


	public void startCheck() {
		try {
			// Finds this process in the running list and returns early when its name differs from
			// the package name, as in a secondary process. If the lookup throws, the check still
			// runs.
			ActivityManager localActivityManager = (ActivityManager) (IreaderApplication.getInstance().getSystemService("activity"));
			List<ActivityManager.RunningAppProcessInfo> infos = localActivityManager.getRunningAppProcesses();
			String appName = IreaderApplication.getInstance().getPackageName();
			int pid = android.os.Process.myPid();
			for (ActivityManager.RunningAppProcessInfo i : infos) {
				if (i.pid == pid) {
					if (!i.processName.equals(appName)) {
						LOG.d("not UI or nocket process... " + appName);
						return;
					}
				}
			}
		} catch (Throwable e) {
			LOG.e(" get process info::", e);
		}
		// The request chain runs on a new thread, so startCheck returns right away.
		Thread localThread = new Thread(new DnsManager.StartCheckTask());

		CrashHandler.getInstance().wrapIgnoreThread(localThread);
		localThread.start();
	}
}
