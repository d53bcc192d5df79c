/*
 * Runs a named HandlerThread that registers itself with the shared NocketContext when built. start
 * launches the thread, binds a Handler to its looper and queues onLoop as the first task, so
 * onLoop and every later message run on this thread. Messages reach dispatchMessage, which does
 * nothing unless overridden. run and start log and swallow any throwable, and shutdown stops the
 * looper.
 */
package com.torbedor.nocket.core;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.core.NocketContext;
import app.core.Logger;

public abstract class BaseThread extends HandlerThread {

	private static final String TAG = BaseThread.class.getSimpleName();

	public Handler handler = null;

	public BaseThread(String name) {
		super(name);
		NocketContext.getInstance().addThread(this);
	}

	public abstract void onLoop();

	public void dispatchMessage(Message msg) { 
		
	};

	private void quitThread() {
		// quitSafely exists only from API 18 on; it lets messages that are already due run before
		// the looper stops, while quit drops pending ones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				quitSafely();
			} catch(Throwable t) {
				Logger.logErrorWithMessage("quitSafely：", t);
			}
		}
		else {
			quit();
		}
	}

	private void ensureHandler() {
		if (this.handler == null) {
			this.handler = new Handler(this.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					BaseThread.this.dispatchMessage(msg);
				}
			};
		}
	}

	@Override
	public final void run() {
		try {
			super.run();
		} catch(Throwable t) {
			Logger.logError(t);
		}
	}

    @Override
    public final synchronized void start() {
    	try {
    		super.start();
    	} catch (Throwable t) {
    		Logger.logError(t);
    	}
    	this.ensureHandler();
    	// run onLoop on this thread's looper
    	this.handler.post(new Runnable() {
			@Override
			public void run() {
				BaseThread.this.onLoop();
			}
		});
    }

    public synchronized void shutdown() {//退出操作调用线程持有锁
    	quitThread();
    }

	public Handler getSocketHandler() {
		return this.handler;
	}
}
