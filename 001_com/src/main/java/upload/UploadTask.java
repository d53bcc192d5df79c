/*
 * Runs an upload by starting its entity and then calling doUpload. An IOException from doUpload
 * goes to onError, and the entity's listener is notified afterwards.
 */
package upload;

import java.io.IOException;

public abstract class UploadTask {
    public UploadEntity entity;

    public UploadTask(UploadEntity entity) {
        this.entity = entity;
    }

    public final void startUpload() {
        try {
            this.entity.start();
            this.doUpload();
        } catch (IOException ioe) {
            onError(ioe);
        }
        // Also reached after onError. Any other exception skips this notification.
        entity.notifyListener();
    }

    public abstract void doUpload() throws IOException;

    public abstract void onError(IOException ioe);
}
