/*
 * Replaces the activity's book browser fragment: closes any existing one, creates a new one, sets
 * the file path, then hands the response's command object to CatalogHandler.
 */
package com.torbedor.iReader.read.ui;

import catalog.CatalogHandler;

public class ReloadFragmentRunnable implements Runnable {

    public final ApplyThemeRunnable applyTheme;

    public ReloadFragmentRunnable(ApplyThemeRunnable applyTheme) {
        this.applyTheme = applyTheme;
    }

    @Override
    public void run() {
        // The close step runs only when a fragment already exists, so the first load skips it.
        if (applyTheme.downloadCallback.activity.mBookBrowserFragment != null) {
            applyTheme.downloadCallback.activity.getCoverFragmentManager().finishFragment(
                    applyTheme.downloadCallback.activity.mBookBrowserFragment, false);
        }
        applyTheme.downloadCallback.activity.mBookBrowserFragment = new BookBrowserFragment();
        // Takes the path the DownloadCallback was constructed with, not ApplyThemeRunnable.path.
        applyTheme.downloadCallback.activity.mFilePath = applyTheme.downloadCallback.path;
        CatalogHandler.Companion
                .handle(applyTheme.json, false, false, false);
    }
}
