/*
 * Base for full-screen popups. Each constructor passes its arguments to PopupWindow and then calls
 * initView. initView resets the popup to not focusable and not outside-touchable, sets
 * MATCH_PARENT in both directions, and applies a semi-transparent black background. The animated
 * flag is only stored here and read back.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class BasePopup extends PopupWindow {
    public boolean animated;

    public BasePopup(View contentView) {
        super(contentView);
        initView(contentView);
    }

    public BasePopup(View contentView, int width, int height) {
        super(contentView, width, height);
        initView(contentView);
    }

    public BasePopup(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        initView(contentView);
    }

    /**
     * This runs after super, so the width, height and focusable values passed to the constructors
     * are replaced. A subclass that overrides it is called before its own field initialisers have
     * run.
     */
    public void initView(View rootView) {
        setContentView(rootView);
        setFocusable(false);
        setOutsideTouchable(false);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80000000")));
    }

    /**
     * Inflates with a null parent, so the layout params of the layout's root element are not
     * applied.
     */
    public static View inflate(Context context, int resLayout) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(resLayout, null);
    }
    public boolean isAnimated() {
        return animated;
    }

    public void setAnimation(boolean fadeInAnimation) {
        // Sets animated to the value of the argument.
        animated = fadeInAnimation;
    }

    @Override
    public void setTouchInterceptor(View.OnTouchListener l) {
        super.setTouchInterceptor(l);
    }
}
