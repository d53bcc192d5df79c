/*
 * Runs on the listener's handler after BookDetailListener finds a pack book: it asks
 * ReadOrderDispatcher to download the chapter pack described by feeInfo, then marks the listener's
 * shelf book as shelved and reports its file path through onFileReady.
 */
package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;

import app.core.CloudBookItem;

class BookDetailDownloadTask implements Runnable {

    public final CloudBookItem cloudItem;

    public final ChapPackFeeInfo feeInfo;

    public final BookDetailListener detailListener;

    public BookDetailDownloadTask(BookDetailListener detailListener, CloudBookItem item, ChapPackFeeInfo chapPackFeeInfo) {
        this.detailListener = detailListener;
        this.cloudItem = item;
        this.feeInfo = chapPackFeeInfo;
    }

    @Override
    public void run() {
        // Download failures only reach ChapPackCallback; onFileReady below runs without checking
        // the download result.
        ReadOrderDispatcher.getInstance().downloadChapPackWithCallback(cloudItem.bookCatalog,
                4, feeInfo, new ChapPackCallback(this), null);
        detailListener.bookItem.mIsInBookShelf = true;
        detailListener.callback.onFileReady(detailListener.bookItem.getFilePath(), false);
    }
}
