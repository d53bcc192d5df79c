/*
 * Two callbacks, start and done, each passed the same DownloadData type.
 */
package app.core;

import com.torbedor.iReader.batch.model.DownloadData;

public interface DownloadListener {
    void onDownloadStart(DownloadData mDownloadData);
    void onDownloadDone(DownloadData mDownloadData);
}
