package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.read.edu.R;

/** The bar at the foot of a shelf cover in edit mode: a dark strip with the search icon at its centre. */
public class ShelfBadgeDrawable extends Drawable {
    public static final int ICON_WIDTH = Util.dipToPixel2(16);
    public static final int ICON_HEIGHT = Util.dipToPixel2(16);
    public static final int BAR_HEIGHT = Util.dipToPixel2(26);

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF barRect = new RectF();
    private final Rect iconRect = new Rect();
    private boolean compact;
    private int iconWidth = ICON_WIDTH;
    private int iconHeight = ICON_HEIGHT;

    public ShelfBadgeDrawable() {
        barPaint.setColor(0x99000000);
    }

    /** compact: the smaller covers inside a folder; the icon is drawn at iconWidth x iconHeight. */
    public void configure(boolean compact, int iconWidth, int iconHeight) {
        this.compact = compact;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = bounds.height() / (compact ? 3f : 2f);
        barRect.set(bounds);
        canvas.drawRoundRect(barRect, radius, radius, barPaint);
        Bitmap icon = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_search_icon);
        if (icon != null && !icon.isRecycled()) {
            int left = bounds.centerX() - iconWidth / 2;
            int top = bounds.centerY() - iconHeight / 2;
            iconRect.set(left, top, left + iconWidth, top + iconHeight);
            canvas.drawBitmap(icon, null, iconRect, iconPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        barPaint.setAlpha(alpha);
        iconPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        iconPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
