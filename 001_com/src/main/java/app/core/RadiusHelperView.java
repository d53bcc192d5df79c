package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.ui.view.widget.rcHelper.RadiusStylerApi28;

/**
 * Styling calls always go to styler; drawing calls go to drawer only when drawer is set. The
 * choice of implementation is made once, in the constructor, by API level. clipCanvas/drawBorder
 * wrap the children (a layer masked by the round path), clipDraw/draw wrap the view's own drawing.
 */
public class RadiusHelperView implements RadiusStyler {
    private RadiusStyler styler;
    // Only set on API 27 and below; the newer styler does no canvas drawing
    private RoundCorner drawer;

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

    public void draw(Canvas canvas) {
        // On API 28 and above drawer is null, so all four drawing calls do nothing.
        if (drawer != null) {
            drawer.draw(canvas);
        }
    }

    public void clipDraw(Canvas canvas) {
        if (drawer != null) {
            drawer.clipCanvas(canvas);
        }
    }

    public void clipCanvas(Canvas canvas) {
        if (drawer != null) {
            drawer.beginLayer(canvas);
        }
    }

    public void drawBorder(Canvas canvas) {
        if (drawer != null) {
            drawer.drawRoundBorder(canvas);
        }
    }

    @Override
    public void setRadius(float radius) {
        styler.setRadius(radius);
    }
}
