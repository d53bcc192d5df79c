/*
 * Wraps the shared full-screen guide popup so that showing it can also start a frame animation set
 * as the background of one child image. Show and dismiss failures are logged instead of thrown.
 * rootView keeps the content view, which startImageAnimation searches for imageViewId.
 */
package guide;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.tools.LOG;

public class AnimatedPopupWindow extends BasePopupWindow {

    public View      rootView;
    public int       imageViewId;
    /**
     * Read by GuideManager.getPopupIndex while showing; it stays 0 unless a caller assigns it.
     */
    public int index;

    public AnimatedPopupWindow(View contentView) {
        super(contentView);
        rootView = contentView;
    }

    public AnimatedPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        rootView = contentView;
    }

    public AnimatedPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        rootView = contentView;
    }

    /**
     * The animation runs only if markShown(true) was called and setImageViewId named a view whose
     * background is an AnimationDrawable, or the cast throws; start is posted to the view's queue.
     */
    private void startImageAnimation() {
        if (!shown) {
            return;
        }
        ImageView imageView = (ImageView) rootView.findViewById(imageViewId);
        final AnimationDrawable animation = (AnimationDrawable) imageView.getBackground();
        imageView.post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });
    }

    /**
     * Any Throwable from dismissing is logged and dropped.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public void setImageViewId(int id) {
        imageViewId = id;
    }

    @Override
    public void setTouchInterceptor(View.OnTouchListener l) {
        super.setTouchInterceptor(l);
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        startImageAnimation();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        startImageAnimation();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // If showing throws, the exception is logged and the animation step is skipped.
        try {
            super.showAtLocation(parent, gravity, x, y);
            startImageAnimation();
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
