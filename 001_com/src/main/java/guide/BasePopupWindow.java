/*
 * Turns a popup into a full-screen, non-focusable overlay on a translucent dark background, with a
 * shown flag for subclasses. Each constructor calls init after the PopupWindow constructor, so any
 * width, height or focusable value passed in is replaced by MATCH_PARENT and false. Callers
 * needing other values must set them after construction.
 */
package guide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class BasePopupWindow extends PopupWindow {

    public boolean shown;

    public BasePopupWindow(View contentView) {
        super(contentView);
        init(contentView);
    }

    public BasePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        init(contentView);
    }

    public BasePopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        init(contentView);
    }

    /**
     * Inflates with no parent, so the root element's layout_ attributes in the XML are not
     * applied.
     */
    public static View inflateLayout(Context context, int layout) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layout, null);
    }

    public boolean isGuideShown() {
        return shown;
    }

    public void init(View contentView) {
        setContentView(contentView);
        setFocusable(false);
        setOutsideTouchable(false);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80000000")));
    }

    /**
     * The only place shown changes; AnimatedPopupWindow checks it before animating.
     */
    public void markShown(boolean shown) {
        this.shown = shown;
    }

    @Override
    public void setTouchInterceptor(View.OnTouchListener l) {
        super.setTouchInterceptor(l);
    }

}
