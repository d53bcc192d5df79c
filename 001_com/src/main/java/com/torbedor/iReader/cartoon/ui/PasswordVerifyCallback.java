/*
 * Receives the parent phone lookup result and, while the activity is still alive, builds a new
 * RestMindUnlockDialog for it. The dialog checks input with FamilyPasswordChecker, shows the
 * returned phone number and result toasts, and reports to a PasswordVerifyUnlockListener that
 * reads this object's indexes.
 */
package com.torbedor.iReader.cartoon.ui;

import androidx.annotation.NonNull;

import com.torbedor.iReader.read.ui.RestMindUnlockDialog;
import com.torbedor.iReader.ui.window.WindowCartoonReadMore;

import app.core.FamilyPasswordChecker;
import app.core.ParentPhoneLoader;

class PasswordVerifyCallback implements ParentPhoneLoader.Callback {
    public final ActivityCartoon activity;
    public final int originalIndex;
    public final WindowCartoonReadMore readMore;
    public final int selectedIndex;

    public PasswordVerifyCallback(ActivityCartoon activityCartoon, int i, WindowCartoonReadMore windowCartoonReadMore, int i2) {
        this.activity = activityCartoon;
        this.selectedIndex = i;
        this.readMore = windowCartoonReadMore;
        this.originalIndex = i2;
    }

    @Override
    public void onResult(boolean z, @NonNull String str) {
        // Nothing is shown when the activity is finishing or destroyed.
        if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
            // The dialog is stored on the activity first; each later step fetches it back through
            // getUnlockDialog, and the listener clears it after either outcome.
            ActivityCartoon.setUnlockDialog(this.activity, new RestMindUnlockDialog(this.activity));
            ActivityCartoon.getUnlockDialog(this.activity).setPasswordVerifier(new FamilyPasswordChecker());
            ActivityCartoon.getUnlockDialog(this.activity).setParentPhoneNumber(str);
            ActivityCartoon.getUnlockDialog(this.activity).setShowResultToast(true);
            ActivityCartoon.getUnlockDialog(this.activity).setUnlockResultListener(new PasswordVerifyUnlockListener(this));
            // The loader's boolean is passed on to updateOptions.
            ActivityCartoon.getUnlockDialog(this.activity).updateOptions(z);
            ActivityCartoon.getUnlockDialog(this.activity).show();
        }
    }
}
