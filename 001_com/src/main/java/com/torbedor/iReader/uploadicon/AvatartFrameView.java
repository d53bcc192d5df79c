/*
 * Shows a circular avatar inset from the view edges, with a decorative frame bitmap drawn over the
 * full view bounds. The inset, borderUnit, is width/2 times 16/106; it feeds both the circle
 * geometry and the image rect. It is set on the first layout with a nonzero width, or forced when
 * geometry is needed first. The frame starts as a bundled default and can be replaced by a bitmap
 * loaded from a URL. The view tag acts as a token, so only the latest request may swap the bitmap
 * in.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.ui.extension.view.CircleImageView;
import com.torbedor.read.edu.R;

import app.core.RequestDataManager;
import app.core.ThrottleState;

public class AvatartFrameView extends CircleImageView {
    
    /**
     * A frame 106 units across has a 16-unit edge; this ratio sets how far the avatar is inset.
     */
    private static final float frameSize = 106;
    private static final float frameEdgeSize = 16;
    
    public Paint mPaint;
    
    public Bitmap mFrameBitmap;
    
    private Rect frameRect;
    
    /**
     * Gates both drawFrame and the frame lookup in updateFrameRect. It is set by the constructors,
     * the XML attribute or setShowFrame.
     */
    private boolean showFrame = false;
    
    /**
     * 头像框在四周留出的边距
     */
    private float borderUnit;
    
    private boolean borderInitialized;
    
    public AvatartFrameView(Context context) {
        super(context);
    }
    
    private boolean hasWidth() {
        return getWidth() != 0;
    }
    
    private void loadDefaultFrame() {
        mFrameBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.avatar_frame_default);
        postInvalidate();
    }
    
    private void updateFrameRect() {
        if (!hasWidth()) {
            return;
        }
        frameRect.set(0, 0, getWidth(), getHeight());
        if (showFrame) {
            setSelfFrame();
        }
    }
    
    private void initBorder(boolean force) {
        // Runs once, after the first layout with a width, unless force is set; ensureBorderUnit
        // forces it when borderUnit is still 0.
        if (force || (!borderInitialized && hasWidth())) {
            // Example: a 212 px wide view gives 106*16/106 = 16 px inset and a 4 px border width.
            borderUnit = getWidth() / 2f * (frameEdgeSize / frameSize);
            mBorderWidth = borderUnit / 4;
            mBorderColor = Color.WHITE;
            setBorderPaint();
            borderInitialized = true;
        }
    }
    
    private void ensureBorderUnit() {
        if (borderUnit == 0) {
            initBorder(true);
        }
    }
    
    public void drawFrame(Canvas canvas) {
        if (!showFrame || mFrameBitmap == null) {
            return;
        }
        // A null source rect draws the whole bitmap scaled into frameRect, which spans the full
        // view.
        canvas.drawBitmap(mFrameBitmap, null, frameRect, mPaint);
    }
    
    @Override
    public void generateBorderRect() {
        if (!hasWidth()) {
            return;
        }
        ensureBorderUnit();
        // The circle shrinks by the inset on both sides. With width 212, the offset of 32 gives a
        // 180 px square, a border radius of (180-4)/2 = 88 and a drawable radius of 90.
        float offset = borderUnit * 2;
        mBorderRect.set(0, 0, getWidth() - offset, getHeight() - offset);
        mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2, (mBorderRect.width() - mBorderWidth) / 2);
        
        mDrawableRect.set(0, 0, getWidth() - offset, getHeight() - offset);
        mDrawableRadius = Math.min(mDrawableRect.height() / 2, mDrawableRect.width() / 2);
    }
    
    @Override
    public void generateImageRect() {
        if (!hasWidth()) {
            return;
        }
        ensureBorderUnit();
        // Inset image area; for width 212 this is (16,16)-(196,196).
        mRect.set(borderUnit, borderUnit, getWidth() - borderUnit, getHeight() - borderUnit);
    }
    
    @Override
    public void init() {
        super.init();
        // The default frame is ready before any URL is set, so there is always something to draw.
        loadDefaultFrame();
        frameRect = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas);
    }
    
    @Override
    public void onLayout(boolean changed,
            int left,
            int top,
            int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        initBorder(false);
    }
    
    /**
     * set avatar frame image
     */
    public void setFrame(String url) {
        loadDefaultFrame();
        
        // setSelfFrame builds the key the same way so it can look up an already cached bitmap
        // before requesting.
        final String key = PATH.getCacheDir() + MD5.getMD5(url + APP.getPackageName().hashCode());

        // The tag marks the latest request. Callbacks from earlier setFrame calls see a different
        // tag and leave the bitmap alone.
        this.setTag(R.id.bitmap_str_key, key);
        VolleyLoader.getInstance().get(url, key, new ImageListener() {

            @Override
            public void onErrorResponse(ErrorVolley error) {
                if (key.equals(getTag(R.id.bitmap_str_key))) {
                    reloadDefaultFrame(AvatartFrameView.this);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // Invalid bitmaps are dropped without touching the current frame; errors fall back
                // to the default only for the current request.
                if (BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                    return;
                }
                Object codeObj = getTag(R.id.bitmap_str_key);
                if (response.mCacheKey.equals(codeObj)) {
                    mFrameBitmap = response.mBitmap;
                    postInvalidate();
                }
            }

        });
    }

    @Override
    public void setup(Bitmap bitmap) {
        super.setup(bitmap);
        // The frame bounds follow the view size each time a new bitmap is set up.
        updateFrameRect();
    }

    /**
     * 设置头像框数据
     */
    public void setSelfFrame() {
        ThrottleState state = RequestDataManager.getInstance().getData();
        // Only a non-null, blocked state supplies a frame URL; otherwise the default frame is
        // shown.
        if (state != null && state.isBlocked()) {
            String key = PATH.getCacheDir() +  MD5.getMD5(state.frameUrl + APP.getPackageName().hashCode());
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), key);
            // setFrame resets to the default first, so the cached bitmap is applied afterwards. It
            // shows at once while the network request is pending.
            setFrame(state.frameUrl);
            if (bitmap != null) {
                mFrameBitmap = bitmap;
                postInvalidate();
            }
        } else {
            loadDefaultFrame();
        }
    }
    
    public void setShowFrame(boolean show) {
        showFrame = show;
    }
    
    @Override
    public boolean shouldDrawBorder() {
        return false;
    }
    
    public AvatartFrameView(Context context, boolean isShow) {
        super(context);
        showFrame = isShow;
    }
    
    public AvatartFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AvatartFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.AvatartFrameView, 0, 0);
        
        // Attribute index 0 of the styleable, defaulting to false; the array is recycled once
        // read.
        showFrame = array.getBoolean(0, false);
        array.recycle();
    }
    
    public static void reloadDefaultFrame(AvatartFrameView view) {
        view.loadDefaultFrame();
    }
}
