/*
 * Progress callbacks; both methods take the same index, offset and file-length values.
 */
package app.core;

public interface ProgressListener {

    void onUpdate(int index, int offset, int fileLength);

    void onComplete(int index, int offset, int fileLength);
}
