package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.ui.view.widget.rcHelper.RadiusStylerApi28;

/**
 * Styling calls always go to styler; drawing calls go to drawer only when drawer is set. The
 * choice of implementation is made once, in the constructor, by API level.
 */
public class RadiusHelperView implements RadiusStyler, CanvasDrawer {
    private RadiusStyler styler;
    // Only set on API 27 and below; the newer styler does no canvas drawing
    private CanvasDrawer drawer;

    public RadiusHelperView() {
        if (Build.VERSION.SDK_INT <= 27) {
            // One RoundCorner fills both roles, so the radius it is given is the one it draws
            // with.
            RoundCorner roundCorner = new RoundCorner();
            styler = roundCorner;
            drawer = roundCorner;
        } else {
            styler = new RadiusStylerApi28();
        }
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        styler.init(context, attrs);
    }

    @Override
    public void attachView(View view) {
        styler.attachView(view);
    }

    @Override
    public void applyStyle(View view, int width, int height) {
        styler.applyStyle(view, width, height);
    }

    @Override
    public void draw(Canvas canvas) {
        // On API 28 and above drawer is null, so all four drawing calls do nothing.
        if (drawer != null) {
            drawer.draw(canvas);
        }
    }

    @Override
    public void beforeDraw(Canvas canvas) {
        if (drawer != null) {
            drawer.beforeDraw(canvas);
        }
    }

    @Override
    public void afterDraw(Canvas canvas) {
        if (drawer != null) {
            drawer.afterDraw(canvas);
        }
    }

    @Override
    public void drawBorder(Canvas canvas) {
        if (drawer != null) {
            drawer.drawBorder(canvas);
        }
    }

    @Override
    public void setRadius(float radius) {
        styler.setRadius(radius);
    }
}
