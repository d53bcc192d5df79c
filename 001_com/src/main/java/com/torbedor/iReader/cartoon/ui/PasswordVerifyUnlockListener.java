/*
 * Completes the unlock started by PasswordVerifyCallback: success stores a new rest-mind time and
 * keeps the chosen menu index, failure puts the original index back.
 */
package com.torbedor.iReader.cartoon.ui;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.RestMindUnlockDialog;

class PasswordVerifyUnlockListener implements RestMindUnlockDialog.UnlockResultListener {
    public final PasswordVerifyCallback owner;

    public PasswordVerifyUnlockListener(PasswordVerifyCallback passwordVerifyCallback) {
        this.owner = passwordVerifyCallback;
    }

    @Override
    public void onUnlockSuccess() {
        // Maps selectedIndex 0, 1 and 2 to 90, 60 and 30, and any other index to 0, e.g. index 1
        // calls changeRestMindTimeTo(60).
        int i = 0;
        if (this.owner.selectedIndex == 0) {
            i = 90;
        } else if (this.owner.selectedIndex == 1) {
            i = 60;
        } else if (this.owner.selectedIndex == 2) {
            i = 30;
        }
        ConfigMgr.getInstance().getReadConfig().changeRestMindTimeTo(i);
        ActivityCartoon.onUnlockSuccess(this.owner.activity);
        // readMore may be null, so the menu is only updated when it is present.
        if (this.owner.readMore != null) {
            this.owner.readMore.setSelectIndex(this.owner.selectedIndex);
        }
        // Both outcomes clear the dialog reference held by the activity.
        ActivityCartoon.setUnlockDialog(this.owner.activity, null);
    }

    @Override
    public void onUnlockFailed() {
        if (this.owner.readMore != null) {
            this.owner.readMore.setSelectIndex(this.owner.originalIndex);
        }
        ActivityCartoon.setUnlockDialog(this.owner.activity, null);
    }
}
