/*
 * Shows an image view's picture cut to a circle, with an optional ring border. Each path that
 * changes the picture or the size leads to setup, which builds a masked ARGB_8888 copy in mBitmap.
 * onDraw draws that copy stretched over the whole view, falling back to ImageView's own drawing
 * when there is no usable copy, then strokes the border. Calls to setup made before init has run
 * only set mSetupPending, and init replays them once mReady is true. Only CENTER_CROP is accepted
 * as scale type.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.LOG;

/**
 * 圆形图片控件
 */
public class CircleImageView extends android.widget.ImageView {
    private static final int DEFAULT_BORDER_WIDTH = 0;
    private static final int DEFAULT_BORDER_COLOR = Color.BLACK;
    public final RectF mDrawableRect = new RectF();
    public final RectF mBorderRect = new RectF();
    public final Paint mBorderPaint = new Paint();
    public int mBorderColor = DEFAULT_BORDER_COLOR;
    public float mBorderWidth = DEFAULT_BORDER_WIDTH;
    public float mDrawableRadius;
    public float mBorderRadius;
    private static final ScaleType DEFAULT_SCALE_TYPE = ScaleType.CENTER_CROP;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    private static final int COLORDRAWABLE_DIMENSION = 1;

    public Bitmap mBitmap;
    public boolean mReady;
    public boolean mSetupPending;
    
    public int mBitmapWidth;
    public int mBitmapHeight;
    public final RectF mRect = new RectF();

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.C, defStyle, 0);

        mBorderWidth = a.getDimensionPixelSize(R.styleable.C_borderWidth,
                DEFAULT_BORDER_WIDTH);
        // A nonzero radius attribute overrides the borderWidth attribute with a half-pixel border.
        if (a.getDimensionPixelSize(R.styleable.C_radius,
                DEFAULT_BORDER_WIDTH) != 0) {
            mBorderWidth = 0.5f;
        }
        
        mBorderColor = a.getColor(R.styleable.C_borderColor,
                DEFAULT_BORDER_COLOR);

        a.recycle();
        init();
    }

    public void init() {
        super.setScaleType(DEFAULT_SCALE_TYPE);
        mReady = true;

        if (mSetupPending) {
            setup(getBitmapFromDrawable(getDrawable()));
            mSetupPending = false;
        }
    }

    @Override
    public ScaleType getScaleType() {
        return DEFAULT_SCALE_TYPE;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Any other scale type throws, and the getter always reports CENTER_CROP whatever the
        // superclass holds.
        if (DEFAULT_SCALE_TYPE != scaleType) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }
    
    public boolean shouldDrawBorder() {
        return true;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        // Falls back when there is no drawable or no live masked bitmap; errors from the default
        // drawing are logged, not thrown.
        if (!drawImage(canvas)) {
            try {
                super.onDraw(canvas);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        
        if (mBorderWidth != 0) {
            if (shouldDrawBorder()) {
                // The stroke is centered on mBorderRadius, which generateBorderRect places half a
                // border width inside the edge so the whole stroke fits in the view.
                canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, mBorderRadius, mBorderPaint);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The border geometry and the image rect both depend on the new width and height.
        setup(getBitmapFromDrawable(getDrawable()));
    }
    
    /**
     * 
     * @param color 边框颜色，只支持单色
     * @param width 边框尺寸
     */
    public void setBorder(int color, float width) {
        // mBorderPaint and mBorderRadius are refreshed here, so the new color and width take
        // effect on the next draw.
        mBorderWidth = width;
        mBorderColor = color;
        setBorderPaint();
        generateBorderRect();
        invalidate();
    }
    
    public Bitmap getBitmapFromDrawable(Drawable drawable) {
        // Returns null when there is no drawable or no bitmap can be made; a BitmapDrawable's own
        // bitmap is returned as it is rather than redrawn.
        if (drawable == null) {
            return null;
        }
        
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        try {
            if (drawable instanceof ColorDrawable) {
                // A color has no intrinsic size, so a 1x1 bitmap is enough to hold it.
                bitmap = Bitmap.createBitmap(COLORDRAWABLE_DIMENSION, COLORDRAWABLE_DIMENSION, BITMAP_CONFIG);
            } else {
                // A drawable that reports a non-positive intrinsic size makes createBitmap throw
                // IllegalArgumentException, which the catch turns into null.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }
            
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
        
        return bitmap;
    }
    
    public void setBorderPaint() {
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }
    
    public void generateBorderRect() {
        mBorderRect.set(0, 0, getWidth(), getHeight());
        // Example: a 100x80 view with a 4px border gives a radius of min(38, 48) = 38, so the
        // stroke spans 36 to 40 from the center and touches the top and bottom edges.
        mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2.0f, (mBorderRect.width() - mBorderWidth) / 2.0f);

        // The inset rect only feeds mDrawableRadius, which getRadius returns; the image itself is
        // drawn into mRect.
        mDrawableRect.set(mBorderWidth, mBorderWidth, mBorderRect.width() - mBorderWidth, mBorderRect.height() - mBorderWidth);
        mDrawableRadius = Math.min(mDrawableRect.height() / 2.0f, mDrawableRect.width() / 2.0f);
    }
    
    public void generateImageRect() {
        mRect.set(0, 0, getWidth(), getHeight());
    }
    
    public boolean isRecycled(Bitmap bitmap) {
        // Null counts as recycled, so callers need only one check.
        if (bitmap == null || bitmap.isRecycled()) {
            return true;
        }

        return false;
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // The bitmap goes straight to setup here, while the resource and URI paths go through
        // getBitmapFromDrawable.
        setup(bm);
    }
    
    public boolean drawImage(Canvas canvas) {
        if (getDrawable() == null) {
            return false;
        }
        
        if (!isRecycled(mBitmap)) {
            canvas.drawBitmap(mBitmap, null, mRect, null);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        setup(getBitmapFromDrawable(getDrawable()));
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setup(getBitmapFromDrawable(getDrawable()));
    }
    
    public void setup(Bitmap bitmap) {
        // Before init the call is only recorded; init later runs setup again with the current
        // drawable, not with the bitmap passed here.
        if (!mReady) {
            mSetupPending = true;
            return;
        }
        
        setBorderPaint();
        generateBorderRect();
        
        try {
            // A null bitmap throws here before the old mBitmap is touched, and the catch then
            // stores null, so drawImage falls back to ImageView's drawing.
            mBitmapHeight = bitmap.getHeight();
            mBitmapWidth = bitmap.getWidth();
            
            // The previous masked copy is recycled before it is replaced.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            
            mBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
            
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            
            Canvas canvas = new Canvas(mBitmap);
            // The opaque circle is the mask: it is centered, with a diameter equal to the shorter
            // side. For example, 120x80 gives center (60, 40) and radius 40.
            canvas.drawCircle((mBitmapWidth) / 2, (mBitmapHeight) / 2, Math.min(mBitmapWidth, mBitmapHeight) / 2, paint);
            
            // SRC_IN keeps the source only where the circle already has pixels, so the corners
            // stay transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, null, new RectF(0, 0, mBitmapWidth, mBitmapHeight), paint);
            
            generateImageRect();
        } catch (Throwable e) {
            generateImageRect();
            // On any failure the unmasked input is drawn instead, so the picture still appears,
            // but square.
            mBitmap = bitmap;
        }
        
        // The redraw is posted for the next animation frame rather than done at once.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Radius of the area inside the border, as last computed by generateBorderRect.
     */
    public float getRadius() {
        return mDrawableRadius;
    }
}
