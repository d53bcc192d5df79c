package app.core;

import com.torbedor.iReader.protocol.ProtocolHandler;

import org.json.JSONObject;

/**
 * Hands a web page's batch download on: each command of its "commands" list becomes a download of
 * its own. Batch mode holds while the reader's batch download runs (from its order page opening to
 * that page's answer).
 */
public class BatchDownloadDispatcher {
    private static final BatchDownloadDispatcher INSTANCE = new BatchDownloadDispatcher();

    private boolean batchMode;

    public static BatchDownloadDispatcher getInstance() {
        return INSTANCE;
    }

    public boolean isBatchMode() {
        return batchMode;
    }

    public void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
    }

    public synchronized void dispatchBatch(JSONObject json) {
        ProtocolHandler.webHandler.batchDownload(json);
    }
}
