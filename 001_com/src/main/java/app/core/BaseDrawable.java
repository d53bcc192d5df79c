package app.core;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable for a carousel item that knows whether it is the selected item and with which colour
 * resource it draws its selected state. Subclasses draw; selection changes redraw it.
 */
public abstract class BaseDrawable extends Drawable {
    /** Whether this item is the selected one (see CarouselAdapter.setSelect). */
    protected boolean selected;
    /** The colour resource used while selected. */
    protected int colorResId;

    public void onSelected() {
        selected = true;
        invalidateSelf();
    }

    public void onDeselected() {
        selected = false;
        invalidateSelf();
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
