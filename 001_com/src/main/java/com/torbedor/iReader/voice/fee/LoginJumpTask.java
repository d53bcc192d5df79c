/*
 * Acts on the main thread for a fee order that needs a login. If isBlocked says its result would
 * no longer be delivered, the order is dropped, and for type 4 every type 4 order goes with it. If
 * allowsPlayback asks to wait, the jump is stored in the manager's pendingBundle so
 * resumeFromBundle or onLogin can replay it. Otherwise the login screen opens with a
 * LoginJumpCallback.
 */
package com.torbedor.iReader.voice.fee;

import android.os.Bundle;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.ActivityFee;

import app.core.VoiceFeeOrder;

class LoginJumpTask implements Runnable {

    public final VoiceFeeOrder task;

    public final VoiceFeeManager owner;

    LoginJumpTask(VoiceFeeManager owner, VoiceFeeOrder task) {
        this.owner = owner;
        this.task = task;
    }

    @Override 
    public void run() {
        if (!VoiceFeeManager.isBlocked(owner, task)) {
            VoiceFeeManager.removeOrder(owner, task.key);
            if (task.taskType == 4) {
                VoiceFeeManager.clearDownloadOrders(owner);
            }
        } else {
            if (VoiceFeeManager.allowsPlayback(owner, task)) {
                // While the login screen is already showing, nothing is stored and no second login
                // is started.
                if (!(APP.getCurrActivity() instanceof LoginActivity)) {
                    // On the fee page nothing is stored, so the order stays queued but no jump is
                    // replayed.
                    if (APP.getCurrActivity() instanceof ActivityFee) return;
                    owner.pendingBundle = new Bundle();
                    owner.pendingBundle.putString("function", "jumpLogin");
                    owner.pendingBundle.putString("key", task.key);
                    owner.pendingBundle.putBoolean("needPlayerReusme", task.taskType == 8);
                    // resumeFromBundle compares this chapter with the position the player reports.
                    owner.pendingBundle.putInt("chapterId", task.getFirstChapterId());
                }
                return;
            }
            LoginLauncher.startLoginForResult(APP.getCurrActivity(), 0, new LoginJumpCallback(this));
        }
    }
}
