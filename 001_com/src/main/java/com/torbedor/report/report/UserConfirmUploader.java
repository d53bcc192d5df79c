/*
 * Asks the user before uploading a report. handle shows a dialog one second later on the app
 * handler and blocks the calling thread until a button is pressed. A confirm with network shows an
 * ongoing upload notification and then uploads on the blocked thread. The listener callbacks
 * cancel the notification when the upload ends either way.
 */
package com.torbedor.report.report;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import app.core.NotificationChannels;
import app.core.ReportPacker;

public class UserConfirmUploader extends LogFileUploader implements LogFileUploader.UploadListener {
	public static final int NOTIFICATION_ID = 777;
	private static final String DEFAULT_TIP;
	static {
		// Read once, when the class is loaded, and appended to every dialog message.
		DEFAULT_TIP = APP.getString(R.string.report_error_default_tip);
	}

	public static String getDefaultTip(){
		return DEFAULT_TIP;
	}

	private Object lock = new Object();
	private boolean uploadConfirmed;
	private NotificationManager notificationManager;

	@Override
	public void onUploadFailed() {
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	@Override
	public void onUploadSucceeded() {
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	@Override
	public void handle(final ReportPacker report) {
		// Registers itself so that both upload outcomes cancel notification 777.
		setUploadListener(this);

		// The caller must not run on the app handler's thread: it blocks in wait below, and the
		// dialog task could then never run.
		IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				APP.showDialog(APP.getString(R.string.upload_file), report.getShowUserMessage() + getDefaultTip(),
						R.array.upload_error_btn, new IDefaultFooterListener() {
							@Override
							@SuppressLint("InlinedApi")
							public void onEvent(int index, Object obj) {
								// Only index 11 confirms. With no network it shows a toast and
								// leaves uploadConfirmed unchanged, which is false on a fresh
								// instance.
								if (index == 11) {
									if (-1 != Device.getNetType()) {
										uploadConfirmed = true;
										try {
											notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
											NotificationCompat.Builder builder = new NotificationCompat.Builder(APP.getAppContext());
											builder.setContentTitle(APP.getString(R.string.report_error_upload_tip))
													.setSmallIcon(R.drawable.upload_to_cloud)
													.setPriority(Notification.PRIORITY_MIN)
													.setProgress(0, 0, true)
													.setAutoCancel(true)
													.setTicker(APP.getString(R.string.report_error_upload_tick))
													.setChannelId(NotificationChannels.getChannelId(3));
											notificationManager.notify(NOTIFICATION_ID, builder.build());
										} catch (Exception e) {
											LOG.E("log", e.getMessage());
										}

									} else {
										APP.showToast(APP.getString(R.string.report_upload_no_net));
									}
								} else {
									uploadConfirmed = false;
								}
								// Every button path wakes the waiting thread. uploadConfirmed is
								// written before the lock is taken for notifyAll, so the woken
								// thread sees the new value.
								synchronized (lock) {
									lock.notifyAll();
								}
							}

						}, false);
			}
		}, 1000);
		// 等待用户在弹框中做出选择
		synchronized (lock) {
			try {
				lock.wait();
			} catch (InterruptedException e) {
				LOG.E("log", e.getMessage());
			}
		}
		// An interrupted wait also ends here, acting on whatever uploadConfirmed holds.
		if (uploadConfirmed) {
			sendReport(report);
		}
	}
}
