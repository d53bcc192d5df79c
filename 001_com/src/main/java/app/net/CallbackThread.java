/*
 * A thread that, once started, passes its stored message to the callback's onResult on that new
 * thread.
 */
package app.net;

/**
 * 回调线程类
 * 用于在后台线程中执行连接回调。
 */
public final class CallbackThread extends Thread {

	public final ConnectionManager.ConnectionCallback callback;
	public final String message;

	public CallbackThread(ConnectionManager.ConnectionCallback callback, String message) {
		super();
		this.callback = callback;
		this.message = message;
	}

	@Override
	public void run() {
		callback.onResult(message);
	}
}
