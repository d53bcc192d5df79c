/*
 * Gives an ImageView drag and pinch-zoom through its image matrix, and reports taps and edge drags
 * to a Handler as message 2. ACTION_DOWN saves the current matrix and starts a drag, and a second
 * finger more than 10 pixels away switches to zoom about the fingers' midpoint. Each move rebuilds
 * matrix from savedMatrix, so offsets and scales are relative to the start of the gesture.
 * Dragging the first finger within 10 pixels of the left edge makes the image translucent with a
 * red backing, and lifting there sends the message.
 */
package com.torbedor.iReader.read.ui;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import app.core.MotionEventReflection;

public class ImageTouchListener implements OnTouchListener
{
    public static final int MODE_NONE = 0;
    public static final int MODE_DRAG = 1;
    public static final int MODE_ZOOM = 2;

    private Handler handler;
    private GestureDetector gestureDetector;
    private ImageView imageView;

    public Matrix matrix = new Matrix();
    public Matrix savedMatrix = new Matrix();

    /**
     * Becomes MODE_NONE when any finger lifts, so a zoom that loses one finger does not turn into
     * a drag until a new ACTION_DOWN.
     */
    public int mode = MODE_NONE;

    public PointF startPoint = new PointF();
    public PointF midPoint = new PointF();
    public float initialSpacing = 1f;
    private float currentScale = 1f;

    public int alpha;
    public boolean edgeHighlight;

    public ImageTouchListener(Handler handler)
    {
        super();
        this.handler = handler;

        this.gestureDetector = new GestureDetector(new TapListener());

        MotionEventReflection.loadMethods();
    }

    /**
     * Distance between the first two pointers: (0,0) and (30,40) give 50. It is called only on a
     * second pointer's down event or while zooming, when two pointers exist.
     */
    private float spacing(MotionEvent event)
    {
        float x = MotionEventReflection.getX(event, 0)
                - MotionEventReflection.getX(event, 1);
        float y = MotionEventReflection.getY(event, 0)
                - MotionEventReflection.getY(event, 1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void calcMidPoint(PointF point, MotionEvent event)
    {
        float x = MotionEventReflection.getX(event, 0)
                + MotionEventReflection.getX(event, 1);
        float y = MotionEventReflection.getY(event, 0)
                + MotionEventReflection.getY(event, 1);
        point.set(x / 2, y / 2);
    }

    public boolean onTouch(View v, MotionEvent event)
    {

        // Alpha resets to opaque on every event, so translucency lasts only while moves keep the
        // finger at the edge.
        alpha = 255;
        imageView = (ImageView) v;
        // The MATRIX scale type is required for setImageMatrix to take effect.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        // An event the gesture detector reports as handled skips the matrix update below.
        if (gestureDetector.onTouchEvent(event))
        {
            return true;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                matrix.set(imageView.getImageMatrix());
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = MODE_DRAG;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mode = MODE_NONE;
                if (edgeHighlight)
                {
                    handler.sendEmptyMessage(2);
                    edgeHighlight = false;
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                initialSpacing = spacing(event);
                // Fingers 10 pixels or less apart don't start a zoom, which keeps the later
                // divisor away from zero.
                if (initialSpacing > 10f)
                {
                    savedMatrix.set(matrix);
                    calcMidPoint(midPoint, event);
                    mode = MODE_ZOOM;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG)
                {
                    // Example: a drag from (100,200) to (130,180) translates the saved matrix by
                    // (30,-20).
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY()
                            - startPoint.y);

                    if (event.getX() < 10f)
                    {
                        edgeHighlight = true;
                        alpha = 120; // 半透明
                    } else
                    {
                        edgeHighlight = false;
                    }

                } else if (mode == MODE_ZOOM)
                {
                    float newSpacing = spacing(event);

                    if (newSpacing > 10f)
                    {
                        matrix.set(savedMatrix);
                        // Example: fingers 100 pixels apart that move to 150 scale the saved
                        // matrix by 1.5 about the midpoint fixed when the second finger went down.
                        float scale = newSpacing / initialSpacing;
                        currentScale = scale;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;

        }

        imageView.setImageMatrix(matrix);
        imageView.setAlpha(alpha);

        if (edgeHighlight)
        {
            // DST_OVER paints red beneath the image, where it shows through the translucent
            // pixels.
            imageView.setColorFilter(Color.RED, PorterDuff.Mode.DST_OVER);
        } else
        {
            imageView.setColorFilter(null);
        }

        // Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this listener.
        return true;
    }

    public class TapListener extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // Double taps send the message at any scale.
            handler.sendEmptyMessage(2);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // currentScale is the last pinch ratio and starts at 1, so single taps send the
            // message only while no pinch has left a ratio other than 1.
            if (currentScale == 1f)
            {
                handler.sendEmptyMessage(2);
            }

            return true;
        }

    }
}
