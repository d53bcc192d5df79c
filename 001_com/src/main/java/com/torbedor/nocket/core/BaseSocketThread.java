package com.torbedor.nocket.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.core.Logger;

/**
 * Looper thread of the push socket: start() creates socketHandler on its looper, passes its messages
 * to handleMessage and then runs doSocketRun on it.
 */
public abstract class BaseSocketThread extends HandlerThread {

	public Handler socketHandler;

	public BaseSocketThread(String name) {
		super(name);
	}

	/** Work run once on this thread after it starts; the default has none. */
	public void doSocketRun() {
	}

	/** Messages sent to socketHandler; the default ignores them. */
	public void handleMessage(Message msg) {
	}

	@Override
	public synchronized void start() {
		super.start();
		this.socketHandler = new Handler(this.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				BaseSocketThread.this.handleMessage(msg);
			}
		};
		this.socketHandler.post(new Runnable() {
			@Override
			public void run() {
				doSocketRun();
			}
		});
	}

	public Handler getSocketHandler() {
		return this.socketHandler;
	}

	public synchronized void shutdown() {
		try {
			quitSafely();
		} catch (Throwable t) {
			Logger.logErrorWithMessage("quitSafely：", t);
		}
	}
}
