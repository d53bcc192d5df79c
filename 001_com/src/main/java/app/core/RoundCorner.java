/*
 * Clips a view's drawing to a rounded rectangle or circle and can draw a stroke border around it.
 * init reads styled attributes and allocates bounds, path, region and paint, so it must run before
 * applyStyle, attachView or any drawing call. applyStyle stores the view size in bounds and
 * rebuilds the path inset by the view's padding. For drawing, beginLayer opens an offscreen layer,
 * the caller draws content, and drawRoundBorder strokes the border, masks the content to the path
 * and restores the layer. clipCanvas and draw form a simpler save-clip-restore pair.
 */
package app.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.iReaderFree.R;

public class RoundCorner implements RadiusStyler {
    public RectF bounds;
    public Paint paint;
    /**
     * Eight values, an x and y radius for each of the four corners, the layout Path.addRoundRect
     * expects.
     */
    public float[] radii = new float[8];
    public Path path;
    public Region clipRegion;
    /**
     * When true, attachView builds a circle and the radii are ignored.
     */
    public boolean circle = false;

    public int strokeWidth;
    public ColorStateList strokeColorList;
    public int defaultStrokeColor;
    public int strokeColor;

    @Override
    public void applyStyle(View host, int size, int taregetSize) {
        // Width comes from size and height from taregetSize; attachView then derives the path from
        // these bounds.
        bounds.set(0, 0, size, taregetSize);
        attachView(host);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        // Indexes 1 to 4 of this styleable give the stroke color list, stroke width, circle flag
        // and corner radius.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.s1);
        circle = a.getBoolean(3, false);
        strokeColorList = a.getColorStateList(1);
        if (strokeColorList != null) {
            strokeColor = strokeColorList.getDefaultColor();
            defaultStrokeColor = strokeColorList.getDefaultColor();
        } else {
            // Without a color list both the current and default stroke colors are opaque white.
            strokeColor = 0xFFFFFFFF;
            defaultStrokeColor = 0xFFFFFFFF;
        }

        strokeWidth = a.getDimensionPixelSize(2, 0);

        int roundCorner = a.getDimensionPixelSize(4, 0);
        // Values are already copied out, since the TypedArray must not be read after recycle.
        a.recycle();

        // A single radius is used for every corner.
        radii[0] = roundCorner;
        radii[1] = roundCorner;
        radii[2] = roundCorner;
        radii[3] = roundCorner;
        radii[4] = roundCorner;
        radii[5] = roundCorner;
        radii[6] = roundCorner;
        radii[7] = roundCorner;

        bounds = new RectF();
        path = new Path();
        clipRegion = new Region();

        paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setAntiAlias(true);
    }


    public void drawRoundBorder(Canvas c) {
        if (strokeWidth > 0) {
            // DST_OUT first clears the content under the stroke so the stroke color does not blend
            // with what was drawn beneath it.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setColor(0xFFFFFFFF);
            // The stroke is centered on the path, so doubling the width leaves strokeWidth pixels
            // inside the shape after the DST_IN mask below; e.g. 3 gives a 6 px stroke with 3 px
            // kept.
            paint.setStrokeWidth(strokeWidth * 2);
            paint.setStyle(Paint.Style.STROKE);
            c.drawPath(path, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            c.drawPath(path, paint);
        }

        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        // DST_IN keeps only layer pixels under the filled path, erasing the corners outside it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawPath(path, paint);

        // Pops the layer opened by beginLayer and composites it, so each call must follow one
        // beginLayer.
        c.restore();
    }


    @Override
    public void attachView(View host) {
        int w = (int) bounds.width();
        int h = (int) bounds.height();
        RectF rectF = new RectF();
        rectF.left = (float) host.getPaddingLeft();
        rectF.top = (float) host.getPaddingTop();
        rectF.right = (float) (w - host.getPaddingRight());
        rectF.bottom = (float) (h - host.getPaddingBottom());
        path.reset();
        float r;
        if (circle) {
            // Radius is half the smaller side of the padded rectangle; e.g. 100x60 with no padding
            // gives r = 30.
            r = rectF.width() >= rectF.height() ? rectF.height() / 2 : rectF.width() / 2;
            // The center uses the full width and height with integer division, not the padded
            // rectangle; e.g. w = 101 gives x = 50.
            PointF center = new PointF((float) (w / 2), (float) (h / 2));
            if (Build.VERSION.SDK_INT <= 27) {
                path.addCircle(center.x, center.y, r, Path.Direction.CW);
                path.moveTo(0F, 0F);
                path.moveTo((float) w, (float) h);
            } else {
                path.moveTo(rectF.left, center.y - r);
                // center.y - r + r equals center.y, so the circle is centered as in the branch
                // above.
                path.addCircle(center.x, center.y - r + r, r, Path.Direction.CW);
            }
        } else {
            path.addRoundRect(rectF, radii, Path.Direction.CW);
        }
        // The region is limited to the padded rectangle, so clipRegion covers only the part of the
        // path inside it.
        Region clip = new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        clipRegion.setPath(path, clip);
    }

    public void draw(Canvas canvas) {
        canvas.restore();
    }

    public void clipCanvas(Canvas canvas) {
        // The save here is undone by draw, so clipCanvas and draw must be called in pairs.
        canvas.save();
        canvas.clipPath(path);
    }


    public void beginLayer(Canvas c) {
        // The layer spans the full bounds; drawRoundBorder later restores it.
        c.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
    }


    /**
     * Only the radii change; the path keeps its old shape until attachView runs again.
     */
    @Override
    public void setRadius(float radius) {
        radii[0] = radius;
        radii[1] = radius;
        radii[2] = radius;
        radii[3] = radius;
        radii[4] = radius;
        radii[5] = radius;
        radii[6] = radius;
        radii[7] = radius;
    }
}
