/*
 * Forwards camera preview frames to a Handler as messages. Each frame's raw bytes travel in the
 * message object, with the camera resolution from CameraManager as arg1 (x) and arg2 (y) and the
 * configured what code. After one delivery the handler is cleared, so setHandler must be called
 * again before each frame that should be forwarded. With keepCallback false, the callback also
 * unregisters itself from the camera on the first frame.
 */
package app.core;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torbedor.iReader.thirdplatform.barcode.CameraManager;

public class CameraPreviewCallback implements Camera.PreviewCallback {
    private Handler handler;
    private int messageWhat;

    private boolean keepCallback;

    public CameraPreviewCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        CameraManager instance = CameraManager.getInstance();
        Point cameraResolution = instance.getCameraResolution();
        // Clearing the preview callback here stops the camera from sending further frames, so a
        // one-shot callback delivers at most one frame.
        if (!keepCallback && camera != null) {
            camera.setPreviewCallback(null);
        }

        if (handler != null && cameraResolution != null) {
            Message message = handler.obtainMessage(messageWhat, cameraResolution.x, cameraResolution.y, data);
            message.sendToTarget();

            // Dropping the handler makes later frames fall into the log branch until setHandler
            // supplies a new target.
            handler = null;
        } else {
            Log.e("mingTest", "Got preview callback, but no handler for it");
        }
    }

    /**
     * Pairs the target handler with the message what code that the next frame will carry.
     */
    public void setHandler(Handler handler, int message) {
        this.handler = handler;
        this.messageWhat = message;
    }
}
