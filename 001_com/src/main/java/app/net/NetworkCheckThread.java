/*
 * A background thread that checks the network through ConnectionManager, then either reports a
 * failure to the manager's listener or starts probing. An app in the background fails with
 * BACKGROUND ACTIVITY whatever the network status. Status 2 installs a fresh concurrent result map
 * and a latch of 21, then starts a ProbeTask. Statuses 1 and 0 report distinct failures, and any
 * other value does nothing.
 */
package app.net;

import anet.channel.GlobalAppRuntimeInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * 网络检测线程
 * 负责在后台检测网络连接状态。
 */
public final class NetworkCheckThread extends Thread {

	public final ConnectionManager runtime;

	public NetworkCheckThread(ConnectionManager runtime) {
		super();
		this.runtime = runtime;
	}

	@Override
	public void run() {
		// 获取当前网络状态
		int networkStatus = ConnectionManager.checkNetwork(this.runtime, ConnectionManager.getContext(this.runtime));
		
		// 判断应用是否在后台
		if (GlobalAppRuntimeInfo.isAppBackground()) {
			ConnectionManager.notifyFailure(ConnectionManager.getListener(this.runtime), "BACKGROUND ACTIVITY");
		} else if (networkStatus == 2) {
			// 创建新的结果映射表
			ConnectionManager.setResultMap(this.runtime, (new ConcurrentHashMap<>()));
			
			// 创建计数器用于等待所有探测完成
			CountDownLatch latch = new CountDownLatch(21);
			// The manager and the ProbeTask receive the same latch object, so both share one
			// countdown.
			ConnectionManager.setLatch(this.runtime, latch);
			
			// 启动探测任务
			ConnectionManager.ProbeTask probeTask = new ConnectionManager.ProbeTask(ConnectionManager.getListener(this.runtime), latch);
			probeTask.start();
		} else if (networkStatus == 1) {
			ConnectionManager.notifyFailure(ConnectionManager.getListener(this.runtime), "NETWORK_UNAUTHROIZED");
		} else if (networkStatus == 0) {
			ConnectionManager.notifyFailure(ConnectionManager.getListener(this.runtime), "NETWORK_UNCONNECTED");
		}
	}
}
