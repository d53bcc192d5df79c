package com.torbedor.iReader.thirdplatform.barcode;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.torbedor.iReader.app.APP;

import java.io.IOException;

import app.core.AutoFocusHandler;
import app.core.CameraPreviewCallback;

/**
 * The back camera of the scan page: preview on the holder, one preview frame or one auto-focus
 * result per request, the torch, and the scan frame on the screen and in the preview.
 */
public final class CameraManager {

    private static CameraManager instance;

    private Camera camera;
    private boolean previewing;
    private Point screenResolution;
    private Point cameraResolution;
    private Rect framingRect;
    private final CameraPreviewCallback previewCallback = new CameraPreviewCallback(false);
    private final AutoFocusHandler autoFocusHandler = new AutoFocusHandler();

    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    private CameraManager() {
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
        }
        camera.setPreviewDisplay(holder);
        Context context = APP.getAppContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
        if (isPortrait(context)) {
            camera.setDisplayOrientation(90);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        cameraResolution = size == null ? null : new Point(size.width, size.height);
        framingRect = null;
    }

    private static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public synchronized void setErrorCallback(Camera.ErrorCallback callback) {
        if (camera != null) {
            camera.setErrorCallback(callback);
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewCallback.setHandler(null, 0);
            autoFocusHandler.init(null, 0);
            previewing = false;
        }
    }

    public synchronized void release() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    /** The next preview frame goes to handler as message what (arg1/arg2 = size, obj = data). */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, what);
            camera.setPreviewCallback(previewCallback);
        }
    }

    public synchronized void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            autoFocusHandler.init(handler, what);
            try {
                camera.autoFocus(autoFocusHandler);
            } catch (RuntimeException e) {
                autoFocusHandler.init(null, 0);
            }
        }
    }

    public synchronized void openFlashLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public synchronized void closeFlashLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }

    /** The centred square the user aims at, 5/8 of the shorter screen side; null before openDriver. */
    public synchronized Rect getFramingRect() {
        if (framingRect == null && screenResolution != null) {
            int side = Math.min(screenResolution.x, screenResolution.y) * 5 / 8;
            int left = (screenResolution.x - side) / 2;
            int top = (screenResolution.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /** The scan frame in preview-frame coordinates (the preview is landscape). */
    public synchronized Rect getFramingRectInPreview() {
        Rect frame = getFramingRect();
        if (frame == null || cameraResolution == null) {
            return null;
        }
        boolean portrait = screenResolution.y > screenResolution.x;
        int screenW = portrait ? screenResolution.y : screenResolution.x;
        int screenH = portrait ? screenResolution.x : screenResolution.y;
        Rect rect = portrait ? new Rect(frame.top, frame.left, frame.bottom, frame.right) : new Rect(frame);
        rect.left = rect.left * cameraResolution.x / screenW;
        rect.right = rect.right * cameraResolution.x / screenW;
        rect.top = rect.top * cameraResolution.y / screenH;
        rect.bottom = rect.bottom * cameraResolution.y / screenH;
        return rect;
    }
}
