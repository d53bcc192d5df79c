/*
 * Broadcast receiver that keeps the ad schedule current: one action asks AdManager to request a
 * new schedule, and the updated action, sent by AdService after saving a schedule, makes AdManager
 * load it and start resource downloads. Both paths first set up device info and refresh the
 * account when no user name is known, since the schedule is requested and loaded per user name.
 * Failures are caught and logged.
 */
package com.torbedor.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import app.ad.AdManager;
import app.core.GuideConfig;

public class DaemonReceiver extends BroadcastReceiver{

	/**
	 * Each construction initializes app data, but only when every phone-state permission is
	 * granted and GuideConfig is enabled; errors are only logged.
	 */
	public DaemonReceiver() {
		try {
			// 权限都已授予且条件满足时初始化App数据
			String[] ret = PermissionUtils.filterUngrantedPermissions(PermissionUtils.PHONE_STATE_PERMISSIONS);
			if ((ret == null || ret.length == 0) && GuideConfig.isEnabled()) {
				APP.initAPPData();
			}
		} catch (Throwable e) {
			LOG.e(e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		LOG.D("DaemonReceiver", "DaemonReceiver receiver action: " + action);
		if (TextUtils.isEmpty(action)) {
			return;
		}
		if ("com.torbedor.read.educom.torbedor.ad.schedule.update".equals(action)) {
			LOG.E("LOG", "Receiver update adSchedule broadcast");
			try {
				if(TextUtils.isEmpty(Account.getInstance().getUserName())){
					Device.initDeviceInfo();
					Account.getInstance().refreshAccount(context, null);
				}
				AdManager.getInstance().requestScheduleUpdate(context, Account.getInstance().getUserName());
			} catch (Throwable e) {
				LOG.e(e);
			}
		} else if ("com.torbedor.read.educom.torbedor.ad.schedule.updated".equals(action)) {
			LOG.E("LOG", "AdSchedule is updated");
			try{
				if(TextUtils.isEmpty(Account.getInstance().getUserName())){
					Device.initDeviceInfo();
					Account.getInstance().refreshAccount(context, null);
				}
				AdManager.getInstance().loadSchedule(context, Account.getInstance().getUserName());
				AdManager.getInstance().startDownloads(context);
			}catch(Throwable e){
				LOG.e(e);
			}
		}
	}
}
