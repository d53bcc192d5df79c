/*
 * Handles the result of the login screen that LoginJumpTask opens for a fee order. After a
 * successful login a non-batch order is queued again. A failed login, or any batch order, is
 * cancelled by its key.
 */
package com.torbedor.iReader.voice.fee;

import com.torbedor.iReader.account.LoginLauncher;

class LoginJumpCallback implements LoginLauncher.LoginResultCallback {

    private final LoginJumpTask owner;

    LoginJumpCallback(LoginJumpTask owner) {
        this.owner = owner;
    }

    @Override 
    public void onLoginFinished(boolean status) {
        if (status) {
            // Batch orders are not queued again after login; they go through handleCancel exactly
            // as a failed login does.
            if (owner.task.isBatch){
                VoiceFeeManager.getInstance().handleCancel(owner.task.key);
            } else {
                // Passing 0 as chapterId keeps enqueue from adding a preview order.
                owner.owner.enqueue(owner.task.bookType, owner.task.bookId,
                        owner.task.chapterIds, owner.task.extra, owner.task.taskType,
                        owner.task.isBatch, 0, owner.task.callback);
            }
        } else {
            VoiceFeeManager.getInstance().handleCancel(owner.task.key);
        }
    }
}
