/*
 * Paints decorations behind a linear layout's children: an optional translucent blurred image,
 * tiled strips along the left, right, top and bottom edges, and a flower image near the top-right
 * corner. initBorders decodes the bitmaps once at construction, onLayout sizes every drawable and
 * records the content width and height, and drawContent, called from onDraw, paints them in that
 * order. The blurred image view is never added as a child; it is created lazily, laid out and
 * drawn by hand, and setBlurBitmap only fills it, so setImageVisible(true) is also needed for it
 * to appear. Each layout pass reports its height to the measure listener.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ShareLayout extends NightShadowLinearLayout {

    /**
     * Drawn by drawContent rather than attached as a child view; null until setImageVisible(true),
     * setBlurBitmap or createImageViewOf creates it.
     */
    private ImageView blurImageView;
    /**
     * Area of the left strip, also used as its clip; set in onLayout.
     */
    private Rect leftRect;
    /**
     * Area of the top strip, running between the two vertical strips; set in onLayout.
     */
    private Rect rightRect;
    private boolean canDrawBorder = true;
    private boolean imageVisible;
    private boolean supportFlower;
    /**
     * Layout width minus one vertical strip width; together with the 1-pixel shift in drawContent
     * it puts the right strip against the right edge.
     */
    private int contentWidth;
    private int contentHeight;
    private int verticalBorderWidth;
    private int horizontalBorderHeight;
    private BitmapDrawable verticalBorderA;
    private BitmapDrawable horizontalBorderA;
    private BitmapDrawable verticalBorderB;
    private BitmapDrawable horizontalBorderB;
    private BitmapDrawable flowerDrawable;
    /**
     * Flower width used on displays up to 1080 pixels wide.
     */
    private int flowerWidth;
    private MeasureListener measureListener;


    /**
     * Lets the host learn the laid-out height of this layout.
     */
    public interface MeasureListener {
        void onMeasured(int height);
    }

    public ShareLayout(Context context) {
        super(context);
        initBorders();
    }

    public ShareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBorders();
    }

    public ShareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBorders();
    }

    public void setCanDrawBorder(boolean drawBorder) {
        canDrawBorder = drawBorder;
        invalidate();
    }

    /**
     * Returns a new bitmap turned 90 degrees clockwise, so its width and height swap; filtering is
     * on to smooth the result.
     */
    private Bitmap rotateBitmap90(Bitmap orgBitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90f);

        return Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(),
                matrix, true);
    }


    private void initBorders() {
        // A third of the display width left after 30 dp; if 30 dp converts to 90 px on a 1080 px
        // display, (1080 - 90) * 0.33 = 326.7, truncated to 326.
        flowerWidth = (int) ((DeviceInfor.DisplayWidth() - Util.dipToPixel(getContext(), 30)) * 0.33F);
        Bitmap verticalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_style0_border_icon);
        Bitmap horizontalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_style0_border_icon_horiz);

        // Strip thickness comes from the bitmaps themselves, so different artwork changes both
        // border thickness and the content size computed in onLayout.
        verticalBorderWidth = verticalBitmap.getWidth();
        horizontalBorderHeight = horizontalBitmap.getHeight();
        leftRect = new Rect();
        rightRect = new Rect();

        verticalBorderA = new BitmapDrawable(getResources(), verticalBitmap);
        horizontalBorderA = new BitmapDrawable(getResources(), horizontalBitmap);

        // The A and B drawables wrap the same decoded bitmap objects.
        verticalBorderB = new BitmapDrawable(getResources(), verticalBitmap);
        horizontalBorderB = new BitmapDrawable(getResources(), horizontalBitmap);
        // Repeating along the strip's length lets a small bitmap fill a strip of any length;
        // across the strip the bitmap keeps its own size.
        verticalBorderA.setTileModeY(Shader.TileMode.REPEAT);
        verticalBorderB.setTileModeY(Shader.TileMode.REPEAT);
        horizontalBorderA.setTileModeX(Shader.TileMode.REPEAT);
        horizontalBorderB.setTileModeX(Shader.TileMode.REPEAT);

        flowerDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.share_icon_bg_flower));
    }

    public void setImageVisible(boolean visible) {
        imageVisible = visible;
        if (visible) {
            createImageView();
        }
    }

    private void createImageView() {
        if (blurImageView == null) {
            blurImageView = new ImageView(getContext());
            blurImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawContent(canvas);
    }

    public void drawContent(Canvas canvas) {
        // Needs both the flag and an existing view, so a bitmap given to setBlurBitmap stays
        // hidden until setImageVisible(true).
        if (imageVisible && blurImageView != null) {
            blurImageView.draw(canvas);
        }
        if (canDrawBorder) {
            canvas.save();
            // Shifts all four strips 1 pixel right and down.
            canvas.translate(1, 1);

            canvas.save();
            canvas.clipRect(leftRect);
            verticalBorderA.draw(canvas);
            canvas.restore();

            canvas.save();
            // With the outer shift the right strip starts at x = contentWidth; for a 300 px wide
            // layout with 10 px strips that is 290, covering x 290 to 300.
            canvas.translate(contentWidth - 1, 1);
            verticalBorderA.draw(canvas);
            canvas.restore();

            canvas.save();
            // Clipping to rightRect keeps the top strip between the two vertical strips.
            canvas.clipRect(rightRect);
            horizontalBorderA.draw(canvas);
            canvas.restore();

            canvas.save();
            // The bottom strip starts at y = 1 + contentHeight; for a 500 px tall layout with 10
            // px vertical strips, at y 491.
            canvas.translate(1, contentHeight);
            horizontalBorderA.draw(canvas);
            canvas.restore();

            canvas.restore();
        }

        if (supportFlower) {
            flowerDrawable.draw(canvas);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (blurImageView != null) {
            // The image view receives the same coordinates this layout got from its parent.
            blurImageView.layout(left, top, right, bottom);
        }
        // Up to 1080 px the flower is flowerWidth plus half of 30 dp wide and flowerWidth / 1.98
        // tall; wider displays use a fixed 53 dp height and 53 dp * 1.98 width.
        if (DeviceInfor.DisplayWidth() <= 1080) {
            flowerDrawable.setBounds(right - flowerWidth - Util.dipToPixel(getContext(), 30) / 2, top, right, (int) (flowerWidth / 1.98f) + top);
        } else {
            flowerDrawable.setBounds((int) (right - Util.dipToPixel(getContext(), 53) * 1.98f), top, right, Util.dipToPixel(getContext(), 53) + top);
        }
        leftRect.set(0, 0, verticalBorderWidth, getMeasuredHeight());
        rightRect.set(verticalBorderWidth, 0, getMeasuredWidth() - verticalBorderWidth, horizontalBorderHeight);

        verticalBorderA.setBounds(leftRect);
        verticalBorderB.setBounds(leftRect);
        horizontalBorderA.setBounds(rightRect);
        horizontalBorderB.setBounds(rightRect);

        // Both values subtract the vertical strip width, the height included.
        contentWidth = right - left - verticalBorderWidth;
        contentHeight = bottom - top - verticalBorderWidth;

        if (measureListener != null) {
            // Called on every layout pass, not only when the size changes.
            measureListener.onMeasured(bottom - top);
        }
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        boolean result = false;
        if (blurImageView != null) {
            Drawable blurDrawable = blurImageView.getDrawable();
            if (blurDrawable != null && who == blurDrawable) {
                return true;
            }
        }
        result = super.verifyDrawable(who) ||
                verticalBorderA == who ||
                horizontalBorderA == who ||
                verticalBorderB == who ||
                horizontalBorderB == who ||
                flowerDrawable == who;
        return result;
    }

    public void setBlurBitmap(Bitmap bitmap) {
        // The bitmap is applied inside a Runnable handed to the application's post method, so the
        // image view is created and filled there rather than during this call.
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                createImageView();
                // A null bitmap keeps any earlier image and only redraws.
                if (bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    // 77 of 255 is roughly 30 percent opacity.
                    drawable.setAlpha(77);
                    blurImageView.setImageDrawable(drawable);
                }
                invalidate();
            }
        });

    }

    public void setMeasureListener(MeasureListener measureListener) {
        this.measureListener = measureListener;
    }

    public void setSupportFlower(boolean supportFlower) {
        this.supportFlower = supportFlower;
        invalidate();
    }

    /**
     * Static accessors expose the private image view and its lazy creation to other code.
     */
    public static ImageView getBlurImageView(ShareLayout layout) {
        return layout.blurImageView;
    }

    public static void createImageViewOf(ShareLayout layout) {
        layout.createImageView();
    }
}
