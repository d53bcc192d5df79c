/*
 * Base class for one upload. It holds the status, title, progress, target url, request params and
 * headers, and the listener that is told when the upload finishes. Subclasses supply init, start,
 * cancel, progress handling and a type name.
 */
package upload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class UploadEntity {
    public String status;
    public String title;
    public int progress;
    public String url;
    public UploadListener listener;
    public Map<String, String> params;
    public Map<String, List<String>> headers;
    public String filePath;

    /**
     * Status starts as WAIT. The subclass's init runs before params and headers are assigned, so
     * both maps are still null inside it.
     */
    public UploadEntity(UploadListener listener) {
        this.status = "WAIT";
        this.listener = listener;
        System.out.println("mara startUPload File Aentity construtor");
        init();
        this.params = new HashMap();
        this.headers = new HashMap();
    }

    public final void notifyListener() {
        // The listener may be null, and then nobody is notified.
        UploadListener l = this.listener;
        if (l != null) {
            l.onFinished(this);
        }
    }

    public abstract void init();

    public abstract void start();

    public abstract void cancel();

    public abstract void onProgress(int progress);

    public abstract String getTypeName();
}
