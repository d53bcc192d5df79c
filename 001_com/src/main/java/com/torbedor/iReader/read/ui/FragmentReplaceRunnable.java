/*
 * The last step of the downloadBook chain: it closes any current reader fragment, prepares a fresh
 * one and starts the book download for the stored command.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.protocol.ProtocolHandler;

class FragmentReplaceRunnable implements Runnable {

    public final DownloadSuccessRunnable owner;

    public FragmentReplaceRunnable(DownloadSuccessRunnable downloadSuccessRunnable) {
        owner = downloadSuccessRunnable;
    }

    @Override
    public void run() {
        Activity_BookBrowser_TXT activity = owner.listener.activity;
        if (activity.bookBrowserFragment != null) {
            activity.getCoverFragmentManager().finishFragment(activity.bookBrowserFragment, false);
        }
        activity.bookBrowserFragment = new BookBrowserFragment();
        // Set before the download starts, so that Activity_BookBrowser_TXT.handleMessage case 123
        // accepts the finished file and opens this new fragment.
        activity.downloadFilePath = owner.filePath;
        ProtocolHandler.webHandler.downloadBook(owner.command, false, false, false);
    }
}
