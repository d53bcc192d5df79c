/*
 * Shows a book image full-screen in a PopupWindow over the reader, with a pinch-zoom image view
 * and a bar of share and save actions. show opens the image as a stream from the JNI core and
 * reads its bounds. It then decodes the image with a power-of-two sample size fitted to the
 * screen, sets the view to start from the image's on-page rectangle, and shows the popup. When the
 * image view reports dismissal, the caller's listener is told, the popup closes, the bitmaps are
 * recycled and imageView is cleared, after which isImageShown is false and dismiss does nothing.
 * While the image is up, the host routes keys and touches through handleKeyEvent and handleTouch.
 */
package com.torbedor.iReader.read.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.View.box.AliquotLinearLayout_EX;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.read.edu.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.core.SpanInfo;
import app.core.StringUtil;
import app.core.SpanItemClickListener;

public class BookImagePopup
{
    private PopupWindow popupWindow = null;
    private PinchImageView imageView = null;
    private ViewGroup parentView = null;
    /**
     * On-page bounds of the image: the point the show animation starts from, and the width that
     * sets the starting scale.
     */
    private Rect sourceRect = null;
    private Activity activity = null;
    private FrameLayout popupLayout = null;
    /** The image's share (type 1) and save (type 2) actions, shown while the image sits at its fitted size. */
    private AliquotLinearLayout_EX actionBar = null;
    private PinchImageView.onImageViewStateChangeListener stateListener = null;
    private boolean mutilPoint = false;

    /**
     * The three bitmaps are held here until releaseBitmaps recycles them together.
     */
    private Bitmap mainBitmap = null;
    private Bitmap frameBitmap = null;
    private String imagePath = null;
    private long timestamp = 0;
    private Bitmap smallBitmap = null;
    /**
     * When non-empty, this key rather than imagePath names the stream that show opens; the actions
     * always send imagePath.
     */
    private String resKey = null;
    private SpanItemClickListener viewCallback = new SpanItemClickListener()
    {
        @Override
        public void onItemClick(View view, SpanInfo info)
        {
            // Share (type 1) posts message 10102 and save (type 2) posts message 10101 to the
            // app's current handler, each carrying imagePath; any other type, an empty path or a
            // missing handler posts nothing.
            int type = info.type;
            if (type != 1)
            {
                if (type == 2 && !StringUtil.isEmpty(imagePath) && APP.getCurrHandler() != null)
                {
                    // Pending messages with the same code are removed first, so repeated taps
                    // leave a single queued request.
                    APP.getCurrHandler().removeMessages(10101);
                    Message message = APP.getCurrHandler().obtainMessage();
                    message.what = 10101;
                    message.obj = imagePath;
                    APP.getCurrHandler().sendMessage(message);
                }
            } else if (!StringUtil.isEmpty(imagePath) && APP.getCurrHandler() != null)
            {
                APP.getCurrHandler().removeMessages(10102);
                Message message = APP.getCurrHandler().obtainMessage();
                message.what = 10102;
                message.obj = imagePath;
                APP.getCurrHandler().sendMessage(message);
            }
        }
    };
    @SuppressLint("InflateParams")
    public BookImagePopup(Activity act, ViewGroup parentView, Rect sourceRect, PinchImageView.onImageViewStateChangeListener listener)
    {
        this.activity = act;
        this.parentView = parentView;
        this.sourceRect = sourceRect;
        this.stateListener = listener;
        // The layout is inflated without a root because the PopupWindow supplies its container,
        // which is why the inflate lint warning is suppressed.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupLayout = (FrameLayout) inflater.inflate(R.layout.book_image_pop, null);
        imageView = (PinchImageView) popupLayout.findViewById(R.id.book_image);
        actionBar = (AliquotLinearLayout_EX) popupLayout.findViewById(R.id.book_image_actions);
        ArrayList<SpanInfo> actions = new ArrayList<SpanInfo>();
        // Builds the two action items in order, type 1 then type 2, each labelled from its string
        // resource.
        for (int type = 1; type <= 2; type++)
        {
            SpanInfo action = new SpanInfo();
            action.type = type;
            action.text = activity.getString(type == 1 ? R.string.book_image_share : R.string.book_image_save);
            actions.add(action);
        }
        actionBar.setItems(actions, 0, true);
        actionBar.setListener_Module(viewCallback);
        // MATCH_PARENT in both directions makes the popup cover the whole parent area, so the
        // image can zoom across it.
        popupWindow = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Returns the largest power of two not above the smaller rounded ratio of image size to screen
     * size, and returns 1 unless the image is larger than the screen in both dimensions. Example:
     * a 4000x3000 image on a 1080x1920 screen gives ratios round(3.70)=4 and round(1.56)=2, so the
     * minimum is 2; the loop doubles 1 to 2 and stops because 4 > 2, giving 2.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // A zero requested size would divide by zero below, so it means no subsampling.
        if (reqHeight == 0 || reqWidth == 0)
            return 1;

        if (height > reqHeight && width > reqWidth)
        {
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            int resultRatio = Math.min(widthRatio, heightRatio);
            while (true)
            {
                if (inSampleSize * 2 > resultRatio)
                {
                    break;
                }
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Acts only while the popup is showing, and dismisses first so the window no longer draws the
     * bitmaps when they are recycled; if the popup is already hidden, nothing is dismissed or
     * recycled.
     */
    private void releaseBitmaps()
    {
        if (popupWindow != null)
        {
            if (popupWindow.isShowing())
            {
                popupWindow.dismiss();
                if (mainBitmap != null && !mainBitmap.isRecycled())
                {
                    mainBitmap.recycle();
                    mainBitmap = null;
                }
                if (frameBitmap != null && !frameBitmap.isRecycled())
                {
                    frameBitmap.recycle();
                    frameBitmap = null;
                }
                if (smallBitmap != null && !smallBitmap.isRecycled())
                {
                    smallBitmap.recycle();
                    smallBitmap = null;
                }
                System.gc();
            }
        }
    }

    /**
     * Decodes imagePath, never resKey, in the same two-pass way as show and puts the result in the
     * view with first-fix turned off, keeping it in smallBitmap.
     */
    private void loadSmallImage(core jniCore, String imagePath)
    {
        InputStream is = null;
        imageView.setIsFirstFix(false);
        try
        {
            is = jniCore.createResStream(imagePath);
        } catch (IOException e)
        {
            LOG.e(e);
            return;
        }
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, op); // 获取尺寸
        // A stream without a readable image header yields non-positive bounds, so nothing is
        // decoded.
        if (op.outWidth < 1 || op.outHeight < 1)
            return;
        DisplayMetrics dm = APP.getAppContext().getResources().getDisplayMetrics();
        op.inSampleSize = calculateInSampleSize(op, dm.widthPixels, dm.heightPixels);
        LOG.E("dalongTest", "-----:" + op.inSampleSize);
        op.inJustDecodeBounds = false;

        // The bounds pass has consumed the stream, so it is rewound before the pixel decode.
        try
        {
            if (is != null)
                is.reset();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        smallBitmap = BitmapUtil.decodeStreamSafe(is, op); // 把流转化为Bitmap图片
        if (smallBitmap != null && !smallBitmap.isRecycled())
        {
            imageView.setImageBitmap(smallBitmap);
        }
    }

    public void dismiss()
    {
        if (imageView != null && imageView.isShown())
        {
            imageView.dismiss();
        }
    }

    public boolean isImageShown()
    {
        return imageView != null && imageView.isShown();
    }

    /**
     * Returns true when the key is consumed. Menu and back close the image, while volume and
     * search keys are swallowed while the image is up so they don't reach the host; every other
     * key, and any key when no image is shown, returns false.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
                if (isImageShown())
                {
                    dismiss();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_SEARCH:
                if (isImageShown())
                {
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                if (isImageShown())
                {
                    dismiss();
                    return true;
                }
                break;
        }
        return false;
    }

    public boolean getIsMutilPoint()
    {
        return mutilPoint;
    }


    /**
     * Forwards the event to the image view, ignoring v.
     */
    public boolean handleTouch(View v, MotionEvent event)
    {
        return imageView.onTouchEvent(event);
    }

    /**
     * Returns without showing anything for an empty path, an unopenable stream, empty bounds, a
     * failed decode or a decoded bitmap over the size limit; only after all these checks is the
     * view configured and the popup shown.
     */
    public void show(core jniCore, String imagePath, String resKey, boolean isMutilPoint,
            boolean fullscreen)
    {
        if (TextUtils.isEmpty(imagePath))
            return;
        // First-fix is on for the main image, unlike loadSmallImage, which turns it off.
        imageView.setIsFirstFix(true);
        this.imagePath = imagePath;
        this.resKey = resKey;
        this.mutilPoint = isMutilPoint;

        InputStream is = null;
        // The stream is opened from resKey when given, otherwise from imagePath.
        try
        {
            is = jniCore.createResStream(TextUtils.isEmpty(resKey) ? imagePath : resKey);
        } catch (IOException e)
        {
            LOG.e(e);
            return;
        }
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, op); // 获取尺寸
        if (op.outWidth < 1 || op.outHeight < 1)
        {
            FILE.close(is);
            return;
        }
        DisplayMetrics dm = APP.getAppContext().getResources().getDisplayMetrics();
        op.inSampleSize = calculateInSampleSize(op, dm.widthPixels, dm.heightPixels);
        LOG.E("dalongTest", "options.inSampleSize:" + op.inSampleSize);
        op.inJustDecodeBounds = false;

        try
        {
            if (is != null)
                is.reset();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        mainBitmap = BitmapUtil.decodeStreamSafe(is, op); // 把流转化为Bitmap图片
        FILE.close(is);

        // The limit is 100 MiB (104,857,600 bytes) measured after subsampling; at 4 bytes per
        // pixel, a 5000x5000 bitmap is 100,000,000 bytes and passes.
        if (mainBitmap == null || mainBitmap.getByteCount() > 100 * 1024 * 1024)
            return;
        frameBitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
                R.drawable.image_frame_bg);

        imageView.setImageViewRect(sourceRect);
        imageView.setImageViewBgNinePath(frameBitmap);
        imageView.setStartingPosition(sourceRect.centerX(), sourceRect.centerY());
        // The animation from sourceRect on show is skipped in multi-point mode.
        imageView.setisNeedAnimationOnShow(!isMutilPoint);
        // The starting scale makes the image match its on-page width: a 300-pixel-wide rect and a
        // 1200-pixel-wide bitmap give 0.25.
        imageView.setInitalScale((float) sourceRect.width() / mainBitmap.getWidth());

        imageView.setImageBitmap(mainBitmap);
        // This listener replaces any earlier one on the view, so stateListener hears only of
        // dismissal, through the forwarding below.
        imageView.setonImageViewStateChangeListener(new PinchImageView.onImageViewStateChangeListener()
        {
            @Override
            public void onImageViewShow()
            {

            }

            @Override
            public void onImageViewDismiss()
            {
                if (stateListener != null)
                    stateListener.onImageViewDismiss();
                // The caller is told before the bitmaps are recycled, and imageView is cleared
                // only after releaseBitmaps has dismissed the popup.
                releaseBitmaps();
                imageView = null;
                mutilPoint = false;
            }

            @Override
            public void onShareHide()
            {
                actionBar.setVisibility(View.GONE);
            }

            @Override
            public void onShareShow()
            {
                actionBar.setVisibility(View.VISIBLE);
            }

        });

        // With the system bar hidden, clipping is turned off so the popup may extend beyond the
        // normal window bounds over the bar area; with the bar shown, the popup stays within those
        // bounds.
        boolean enableStatusBar = ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar;
        if (!enableStatusBar)
        {
            popupWindow.setClippingEnabled(false);
        } else
        {
            popupWindow.setClippingEnabled(true);
        }
        // Exceptions from showAtLocation, such as a parent not attached to a window, are only
        // logged.
        try
        {
            popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        } catch (Throwable e)
        {
            LOG.e(e);
        }
    }

    public void setIsMutilPoint(boolean isMutilPoint)
    {
        this.mutilPoint = isMutilPoint;

    }

}
