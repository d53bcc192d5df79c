/*
 * Callback invoked with the upload entity when its task finishes.
 */
package upload;

public interface UploadListener {
    void onFinished(UploadEntity entity);
}
