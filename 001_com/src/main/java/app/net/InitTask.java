/*
 * A Callable that runs ConnectionManager.initialize with the given manager and context, so an
 * executor can run initialization and return its integer result.
 */
package app.net;

import android.content.Context;

import java.util.concurrent.Callable;

/**
 * 初始化任务类
 * 负责异步执行连接管理器的初始化操作。
 */
public class InitTask implements Callable<Integer> {

	public final ConnectionManager manager;
	public final Context appContext;

	public InitTask(ConnectionManager manager, Context appContext) {
		this.manager = manager;
		this.appContext = appContext;
	}

	@Override
	public Integer call() throws Exception {

		return ConnectionManager.initialize(this.manager, this.appContext);
	}
}
