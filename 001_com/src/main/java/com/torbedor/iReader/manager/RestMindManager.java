/*
 * Shows a rest-reminder screen at a repeating interval set in the reading config, in minutes. A
 * main-thread handler posts one delayed check. When it fires, the screen opens over the current
 * foreground activity, or a ten-minute lock deadline is stored if the app is not in front. Each
 * firing then queues the next check. restoreRestMind and showRestMindIfLocked read that stored
 * deadline later and open the screen with the time that remains.
 */
package com.torbedor.iReader.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_RestMinder;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class RestMindManager {
    /**
     * Only message code the handler acts on. scheduleRestMind removes any queued copy before
     * posting a new one, so at most one check waits at a time.
     */
    private static final int MSG_CHECK_REST_MIND = 0x1c3;
    /**
     * Preference key for the absolute deadline, in milliseconds from
     * Util.getServerTimeOrPhoneTime, until which the rest screen counts as locked.
     */
    private static final String KEY_REST_REMIND_LOCK_TS = "key_rest_remind_lock_time";

    /**
     * Bound to the main looper so the check, which starts activities, runs on the UI thread
     * whatever thread scheduled it.
     */
    private Handler restMindHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_REST_MIND) {
                // The reminder is shown or recorded first and the next check queued after it, so
                // reminders repeat for as long as the interval stays positive.
                showRestMindActivity();
                scheduleRestMind();
            }
            super.handleMessage(msg);
        }
    };

    private RestMindManager() {
    }

    public static final RestMindManager getInstance() {
        return RestMindManager.SingletonHolder.get();
    }

    public void scheduleRestMind() {
        restMindHandler.removeMessages(MSG_CHECK_REST_MIND);
        // The interval is in minutes; e.g. 30 gives 30 * 60 * 1000 = 1,800,000 ms.
        long restMindTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        // Zero or a negative value posts nothing, and the old message was already removed, so
        // reminders stop.
        if (restMindTime > 0) {
            restMindHandler.sendEmptyMessageDelayed(MSG_CHECK_REST_MIND, restMindTime * 60 * 1000);
        }
    }

    public static class SingletonHolder {

        private static final RestMindManager INSTANCE = new RestMindManager();

        private SingletonHolder() {
        }

        public static RestMindManager get() {
            return RestMindManager.SingletonHolder.INSTANCE;
        }
    }

    private void showRestMindActivity() {
        LOG.e("showRestMindActivity APP.sIsFontground:" + APP.sIsFontground + " APP.getCurrActivity():" + APP.getCurrActivity());
        // With no tracked visible activity nothing is launched now. A deadline 600000 ms (ten
        // minutes) ahead is stored instead, so the countdown can be shown later.
        if (APP.getCurrActivity() != null && APP.sIsFontground) {
            Intent intent = new Intent();
            intent.setClass(APP.getAppContext(), Activity_RestMinder.class);
            APP.getCurrActivity().startActivity(intent);
            Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
        } else {
            // 不在前台时记录锁定截止时间（10分钟后）
            long lockLimitTs = Util.getServerTimeOrPhoneTime() + 600000L;
            SPHelper.getInstance().setLong(KEY_REST_REMIND_LOCK_TS, lockLimitTs);
        }
    }

    public void restoreRestMind(Activity activity) {
        long lockTs = SPHelper.getInstance().getLong(KEY_REST_REMIND_LOCK_TS, 0);
        if (lockTs > 0) {
            long nowTs = Util.getServerTimeOrPhoneTime();
            // Only a deadline still in the future and less than ten minutes away counts; e.g.
            // lockTs = now + 240000 passes 240000 ms as countDownTime. A passed deadline, or one
            // further out than the window, leads to a fresh schedule.
            if (lockTs > nowTs && (lockTs - nowTs) < 600000L) {
                Intent intent = new Intent();
                intent.putExtra("countDownTime", lockTs - nowTs);
                intent.setClass(APP.getAppContext(), Activity_RestMinder.class);
                // Prefers the app's tracked current activity and falls back to the caller's
                // activity when none is tracked. This branch does not queue the next check.
                if(APP.getCurrActivity() != null) {
                    APP.getCurrActivity().startActivity(intent);
                    Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
                }else {
                    activity.startActivity(intent);
                    Util.overridePendingTransition(activity, 0, 0);
                }
            } else {
                scheduleRestMind();
            }
        } else {
            scheduleRestMind();
        }
    }

    /**
     * Same window check as restoreRestMind, but it never schedules, and it does nothing when no
     * current activity is tracked.
     */
    public void showRestMindIfLocked() {
        long lockTs = SPHelper.getInstance().getLong(KEY_REST_REMIND_LOCK_TS, 0);
        if (lockTs > 0) {
            long nowTs = Util.getServerTimeOrPhoneTime();
            if (lockTs > nowTs && (lockTs - nowTs) < 600000L) {
                Intent intent = new Intent();
                intent.putExtra("countDownTime", lockTs - nowTs);
                intent.setClass(APP.getAppContext(), Activity_RestMinder.class);
                if (APP.getCurrActivity() != null) {
                    APP.getCurrActivity().startActivity(intent);
                    Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
                }
            }
        }
    }
}
