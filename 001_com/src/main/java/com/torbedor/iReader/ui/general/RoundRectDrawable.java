/*
 * Draws a filled rounded rectangle over the whole bounds, then can stroke a frame on all sides or
 * on chosen sides. draw() reads the shared paint, the radii, the two colors, the frame bit mask
 * and drawAlpha. Each setter changes one of these fields and calls invalidateSelf(), so the next
 * draw uses the new value. When the frame is FRAME_ALL and a radius is nonzero, the outline is
 * built from four shortened lines and four quarter arcs. Partial frames are always full-length
 * straight lines that ignore the radii.
 */
package com.torbedor.iReader.ui.general;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class RoundRectDrawable extends ShapeDrawable {

    /**
     * Bit flags combined in frameFlags; FRAME_ALL is the OR of the four sides, 1|2|4|8 = 0x0F.
     */
    private static final int FRAME_NONE = 0x00;
    private static final int FRAME_BOTTOM = 0x01;
    private static final int FRAME_RIGHT = 0x02;
    private static final int FRAME_TOP = 0x04;
    private static final int FRAME_LEFT = 0x08;
    private static final int FRAME_ALL = 0x0F;

    /**
     * One paint serves both the fill pass and the stroke pass, so draw() resets its color, alpha
     * and style before each pass.
     */
    private Paint paint = new Paint();

    // Alpha set through setAlpha(), applied on top of each color's own alpha
    private int drawAlpha = 255;

    // 角的圆弧半径
    private float cornerRadiusX;
    private float cornerRadiusY;

    // 边框显示标记
    private int frameFlags = FRAME_ALL;
    // 边框颜色
    private int frameColor = Color.rgb(223, 223, 223);

    // 背景颜色
    private int backgroundColor = Color.BLACK;

    /**
     * 创建四个角有弧度的矩形，该矩形会填充矩形空间，drawable的大小即为矩形的大小，无法设定一个大的drawable，其中只有一部分内容是这个矩形的内容，其余部分为透明
     */
    public RoundRectDrawable(float cornerRadiusX, float cornerRadiusY, int backgroundColor) {
        super(new RectShape());
        this.cornerRadiusX = cornerRadiusX;
        this.cornerRadiusY = cornerRadiusY;
        this.backgroundColor = backgroundColor;
        paint.setAntiAlias(true);
        // A stroke width of 0 is Android's hairline, which is one pixel wide whatever the canvas
        // scale.
        paint.setStrokeWidth(0);
    }

    public RoundRectDrawable(int backgroundColor) {
        // Zero radii give a square-cornered fill, and a full frame is then drawn in the plain-line
        // branch.
        this(0, 0, backgroundColor);
    }

    @Override
    public void draw(Canvas canvas) {
        // 背景
        paint.setColor(backgroundColor);
        // setColor also replaces the paint alpha, so the alpha is set afterwards. For example, a
        // color alpha of 128 with drawAlpha 128 gives 128*128/255 = 64 after integer division.
        paint.setAlpha(Color.alpha(backgroundColor) * drawAlpha / 255);
        paint.setStyle(Paint.Style.FILL);

        RectF roundRect = new RectF();
        roundRect.set(getBounds());
        canvas.drawRoundRect(roundRect, cornerRadiusX, cornerRadiusY, paint);

        // 边框
        if (frameFlags != FRAME_NONE) {
            paint.setColor(frameColor);
            paint.setAlpha(Color.alpha(frameColor) * drawAlpha / 255);
            paint.setStyle(Paint.Style.STROKE);

            // 边框矩形
            Rect frame = new Rect();
            frame.set(getBounds());

            // Only the exact value FRAME_ALL takes this path. Any subset, even three sides, uses
            // the straight-line branch below.
            if (frameFlags == FRAME_ALL) {
                // 全边显示边框

                if (cornerRadiusX == 0 && cornerRadiusY == 0) {
                    // 无圆角，绘制直线即可
                    canvas.drawLine(frame.left, frame.top, frame.left, frame.bottom, paint); // 左边线
                    canvas.drawLine(frame.left, frame.top, frame.right, frame.top, paint); // 上边线
                    // Rect right and bottom are exclusive, so the last pixel column and row inside
                    // the bounds are right - 1 and bottom - 1.
                    canvas.drawLine(frame.right - 1, frame.top, frame.right - 1, frame.bottom, paint); // 右边线，右偏移一像素
                    canvas.drawLine(frame.left, frame.bottom - 1, frame.right, frame.bottom - 1, paint); // 下边线，下偏移一像素
                } else {
                    // 有圆角，绘制直线和弧
                    float WidthRadius = cornerRadiusX * 2.0f;
                    float HeightRadius = cornerRadiusY * 2.0f;

                    RectF arcRect = new RectF();

                    // Straight segments are shortened by the radius at each end so they meet the
                    // arcs. With radius 8, top 0 and bottom 100, the left line runs from y = 8 to
                    // y = 92.
                    canvas.drawLine(frame.left, frame.top + cornerRadiusY, frame.left, frame.bottom - cornerRadiusY,
                            paint); // 左边线

                    arcRect.set(frame.left, frame.top, frame.left + WidthRadius, frame.top + HeightRadius);
                    // Canvas angles start at 3 o'clock and grow clockwise, so 180 to 270 covers
                    // the top-left quarter.
                    canvas.drawArc(arcRect, 180, 90, false, paint); // 左上角

                    canvas.drawLine(frame.left + cornerRadiusX, frame.top, frame.right - cornerRadiusX, frame.top,
                            paint); // 上边线

                    arcRect.set(frame.right - WidthRadius, frame.top, frame.right, frame.top + HeightRadius);
                    canvas.drawArc(arcRect, 270, 90, false, paint); // 右上角

                    canvas.drawLine(frame.right - 1, frame.top + cornerRadiusY, frame.right - 1, frame.bottom
                            - cornerRadiusY, paint); // 右边线，右偏移一像素

                    arcRect.set(frame.right - WidthRadius, frame.bottom - HeightRadius, frame.right, frame.bottom);
                    canvas.drawArc(arcRect, 0, 90, false, paint); // 右下角

                    canvas.drawLine(frame.left + cornerRadiusX, frame.bottom - 1, frame.right - cornerRadiusX,
                            frame.bottom - 1, paint); // 下边线，下偏移一像素

                    arcRect.set(frame.left, frame.bottom - HeightRadius, frame.left + WidthRadius, frame.bottom);
                    canvas.drawArc(arcRect, 90, 90, false, paint); // 左下角
                }
            } else {
                // Each set bit draws one full-length side, and adjoining sides share their corner
                // pixel.
                if ((frameFlags & FRAME_LEFT) == FRAME_LEFT) {
                    // 左边显示边框
                    canvas.drawLine(frame.left, frame.top, frame.left, frame.bottom, paint);
                }

                if ((frameFlags & FRAME_TOP) == FRAME_TOP) {
                    // 上面显示边框
                    canvas.drawLine(frame.left, frame.top, frame.right, frame.top, paint);
                }

                if ((frameFlags & FRAME_RIGHT) == FRAME_RIGHT) {
                    // 右边显示边框
                    canvas.drawLine(frame.right - 1, frame.top, frame.right - 1, frame.bottom, paint);
                }

                if ((frameFlags & FRAME_BOTTOM) == FRAME_BOTTOM) {
                    // 底部显示边框
                    canvas.drawLine(frame.left, frame.bottom - 1, frame.right, frame.bottom - 1, paint);
                }
            }
        }
    }

    @Override
    public Drawable mutate() {
        // The new instance copies only the radii and the background color. Frame flags, frame
        // color and drawAlpha return to their field defaults.
        return new RoundRectDrawable(cornerRadiusX, cornerRadiusY, backgroundColor);
    }

    @Override
    public void setAlpha(int alpha) {
        // draw() works from drawAlpha and overwrites the paint alpha before each pass.
        drawAlpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // 不支持颜色过滤
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the rounded corners and the color alpha can leave pixels
        // uncovered or partly see-through.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * 设定背景颜色
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        invalidateSelf();
    }

    /**
     * 设定边框的颜色
     */
    public void setFrameColor(int frameColor) {
        this.frameColor = frameColor;
        invalidateSelf();
    }

    /**
     * 设定是否有边框
     */
    public void setHasFrame(boolean hasFrame) {
        if (hasFrame) {
            frameFlags = FRAME_ALL;
        } else {
            frameFlags = FRAME_NONE;
        }
        invalidateSelf();
    }

    /**
     * 设定各个方向有无边框
     */
    public void setHasFrame(boolean left, boolean top, boolean right, boolean bottom) {
        // Starts from none so bits from an earlier call don't remain. All four false gives
        // FRAME_NONE and skips the stroke pass; all four true gives FRAME_ALL and the rounded
        // outline.
        frameFlags = FRAME_NONE;

        if (left) {
            // 左边显示边框
            frameFlags |= FRAME_LEFT;
        }

        if (top) {
            // 上面显示边框
            frameFlags |= FRAME_TOP;
        }

        if (right) {
            // 右边显示边框
            frameFlags |= FRAME_RIGHT;
        }

        if (bottom) {
            // 底部显示边框
            frameFlags |= FRAME_BOTTOM;
        }

        invalidateSelf();
    }

}
