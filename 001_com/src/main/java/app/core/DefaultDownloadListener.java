package app.core;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.ServiceDownloadNC;
import com.torbedor.iReader.protocol.ProtocolHandler;
import com.torbedor.iReader.tools.LOG;

/** FileDownloadManager's listener: tells web pages and the shown download screen (message 99999) of the item's state and keeps the download notification up to date. */
public class DefaultDownloadListener implements FileDownloadStatusCallback {

    public static Intent getServiceIntent(Context context) {
        return new Intent(context, ServiceDownloadNC.class);
    }

    @Override
    public void onResult(ThemeItem item, int code) {
        if (item == null) {
            return;
        }
        ProtocolHandler.sendDownloadItemBroadcast(item, code);
        APP.sendMessage(99999, item);
        Context context = APP.getAppContext();
        if (context == null || item.downloadInfo == null) {
            return;
        }
        try {
            context.startService(getServiceIntent(context));
        } catch (Exception e) {
            LOG.e(e);
        }
        Intent intent = new Intent(ServiceDownloadNC.ACTION_DOWNLOAD_ADD);
        intent.putExtra("filePath", item.downloadInfo.filePathName);
        context.sendBroadcast(intent);
    }

    /** The item's downloadStatus changed outside a download (e.g. plugin install). */
    public static void notifyStatusChanged(ThemeItem item) {
        new DefaultDownloadListener().onResult(item, FileDownloadStatusCallback.STATUS_CHANGED);
    }
}
