/*
 * Registers a permission-guarded receiver in onCreate and maps its actions onto NoticeManager: add
 * by id with a HostEntry, remove by id, or clear all. The start action schedules a delayed handler
 * message that calls executeNotice on the NoticeNotifier. The notifier is created in onCreate,
 * which then starts its next fetch, and it is recreated by the handler if found null.
 */
package com.torbedor.iReader.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;

import java.util.Random;

import app.core.HostEntry;
import app.core.NoticeManager;

/**
 * Background service that receives notice broadcasts and drives NoticeNotifier to fetch
 * and post notices.
 */
public class NotificationService extends Service {

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private NoticeReceiver	receiver;
	private NoticeNotifier	searcher;

	public NotificationService() {
	}
	public static final String		ACTION_NOTIFY_START		   = "action_notify_start";
	private final int MSG_UPDATE = 1;

	/**
	 * Sets up crash handling and device info, then builds the notifier with the application
	 * context and the system notification manager. It is called from onCreate and, if needed, from
	 * the handler.
	 */
	private void initNotificationController() {
		CrashHandler.getInstance().init(this, true);
		Device.initDeviceInfo();		
		searcher = new NoticeNotifier(this.getApplicationContext());
		searcher.setNotificationManager((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
	}

	private IntentFilter createReceiverFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torbedor.iReader.service.notice.add");
		filter.addAction("com.torbedor.iReader.service.notice.remove");
		filter.addAction("com.torbedor.iReader.service.notice.clear");
		filter.addAction("INTENT_NOTICE_ITEM");
		filter.addAction(ACTION_NOTIFY_START);
		return filter;
	}
	
	public class NoticeReceiver extends BroadcastReceiver {
		private Random random;

		private NoticeReceiver() {
		}
		
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			// The add action needs extras holding an int "Action" id and a serializable HostEntry.
			if (action.equals("com.torbedor.iReader.service.notice.add")) {
				Bundle extras = intent.getExtras();
				int id = extras.getInt("Action");
				HostEntry host = (HostEntry)extras.getSerializable("Serializable");
				NoticeManager.getInstance().addNotice(id, host);
			} else if (action.equals("com.torbedor.iReader.service.notice.clear")) {
				NoticeManager.getInstance().clearNotices();
			} else if (action.equals("com.torbedor.iReader.service.notice.remove")) {
				Bundle extras = intent.getExtras();
				int extra = extras.getInt("Action");
				NoticeManager.getInstance().removeNotice(extra);
			} else if(action.equals(ACTION_NOTIFY_START)){
				if (random == null) {
					random = new Random();
				}
				// nextInt(58) yields 0 to 57, so the delay is 1 to 58 seconds; a draw of 29 gives
				// 30000 ms.
				getHandler(NotificationService.this).sendEmptyMessageDelayed(MSG_UPDATE,(random.nextInt(58)+1)*1000);
			}
		}
	}

	public static void initService(NotificationService instance) {
		instance.initNotificationController();
	}

	public static Handler getHandler(NotificationService instance) {
		return instance.handler;
	}

	public static NoticeNotifier getSearcher(NotificationService instance) {
		return instance.searcher;
	}

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that creates the
	 * service.
	 */
	private Handler	handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {			
			case MSG_UPDATE:
				// Rebuilds the notifier if it is missing before running the notice step.
				if (getSearcher(NotificationService.this) == null) {
					initService(NotificationService.this);
				}
				getSearcher(NotificationService.this).executeNotice();
				break;
			default:
				break;
			}
		}

	};

	public void onCreate() {
		super.onCreate();
		receiver = new NoticeReceiver();
		IntentFilter filter = createReceiverFilter();
		// Only broadcasts from senders holding CONSTANT.PERMISSION_BROADCAST reach the receiver.
		registerReceiver(receiver, filter, CONSTANT.PERMISSION_BROADCAST, null);
		initNotificationController();		
		// Must come after initNotificationController, which creates searcher.
		searcher.startNextFetcher();
	}

	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
		LOG.I("LOG","---------onDestroy----------");
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent,startId);
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

}
