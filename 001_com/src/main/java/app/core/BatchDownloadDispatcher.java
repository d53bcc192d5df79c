package app.core;

import com.torbedor.iReader.protocol.ProtocolHandler;

import org.json.JSONObject;

/**
 * Hands a web page's batch download on: each command of its "commands" list becomes a download of
 * its own. Batch mode holds while a batch is being handed on.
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

    public synchronized void dispatchBatch(JSONObject json) {
        batchMode = true;
        try {
            ProtocolHandler.webHandler.batchDownload(json);
        } finally {
            batchMode = false;
        }
    }
}
