/*
 * Checkable button whose background, and optionally a compound icon, follow the reader's current
 * skin. A background resource id is stored in backgroundResId, either from XML attribute index 3
 * or from setBackgroundResourceId, and setTheme then applies it. Under the default skin setTheme
 * uses the plain resource; otherwise it uses the skin's drawable from APP.mITheme, falling back to
 * the plain resource. The text and color constructors center the label for buttons built in code.
 */
package com.torbedor.iReader.ui.extension.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

public class CompoundButton_EX extends CompoundButton {

    /**
     * Background drawable resource id; 0 means none, and setTheme then does nothing. It is public
     * so subclasses such as CompoundButton_EX_NoTheme can read it in their own setTheme.
     */
    public int backgroundResId;

    public CompoundButton_EX(Context context) {
        super(context);
    }

    public CompoundButton_EX(Context context, CharSequence text) {
        super(context, null);
        // Null or empty text is skipped, leaving the label unset.
        if (text != null && !text.equals(""))
            setText(text);
        setGravity(Gravity.CENTER);

        // Single line keeps the centered label from wrapping.
        setSingleLine();
    }

    public CompoundButton_EX(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes come from the r2 styleable; only the entry at index 3 is read here.
        final TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.r2, 0, 0);
        // 下标3为背景资源属性
        if (a.hasValue(3)) {
            backgroundResId = a.getResourceId(3, 0);
            // Theming runs only when the attribute is present, so XML buttons without it keep the
            // background from their style.
            setTheme();
        }

        a.recycle();
    }

    public void setTextSize(int dimenis) {
        super.setTextSize(dimenis);
    }

    public void setColorStateList() {
        // Uses a color state list, so the text color changes with the button's state rather than
        // staying fixed.
        setTextColor(getContext().getResources().getColorStateList(R.color.compound_text_color_selector));
    }

    public void setColorStateList(int id) {
        setTextColor(getContext().getResources().getColorStateList(id));
    }

    public CompoundButton_EX(Context context, CharSequence text, int color) {
        super(context, null);
        if (text != null && !text.equals(""))
            setText(text);
        // The color argument is resolved through the theme's loadColor before use, not passed
        // straight to setTextColor.
        setTextColor(APP.mITheme.loadColor(color));
        setGravity(Gravity.CENTER);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @SuppressLint("RtlHardcoded")
    public void setGravityDrawable(int gravity, int drawableId) {
        Drawable drawable;
        // Same skin choice as setTheme: the default skin uses the app's resource, and other skins
        // try the themed drawable, falling back to the resource when the theme has none.
        boolean isDefaultSkin = APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        if (isDefaultSkin) {
            drawable = getResources().getDrawable(drawableId);
        } else {
            drawable = APP.mITheme.theme(drawableId);
            if (drawable == null)
                drawable = getResources().getDrawable(drawableId);
        }
        // setCompoundDrawables needs explicit bounds, so the drawable is sized to its minimum
        // width and height; for example, a 24x24 minimum gives bounds (0,0,24,24).
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // Only TOP, BOTTOM, LEFT and RIGHT are handled. Any other gravity leaves the compound
        // drawables unchanged, and each handled case clears the other three sides.
        switch (gravity) {
            case Gravity.TOP:
                setCompoundDrawables(null, drawable, null, null);
                break;
            case Gravity.BOTTOM:
                setCompoundDrawables(null, null, null, drawable);
                break;
            case Gravity.LEFT:
                setCompoundDrawables(drawable, null, null, null);
                break;
            case Gravity.RIGHT:
                setCompoundDrawables(null, null, drawable, null);
                break;
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        super.setButtonDrawable(d);
    }

    @Override
    public void setButtonDrawable(int resid) {
        super.setButtonDrawable(resid);
    }

    // 设置背景图片资源ID
    public void setBackgroundResourceId(int drawableId) {
        this.backgroundResId = drawableId;
        // Applies the new id immediately through setTheme.
        setTheme();
    }

    public void setTheme() {
        if (backgroundResId != 0) {
            try {
                boolean isDefaultSkin = APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                if (isDefaultSkin) {
                    setBackgroundResource(backgroundResId);
                } else {
                    Drawable theme = APP.mITheme.theme(backgroundResId);
                    if (theme == null) {
                        setBackgroundResource(backgroundResId);
                    } else {
                        setBackgroundDrawable(theme);
                    }
                }
            } catch (Exception e) {
                // Any exception while resolving the background is logged with the id, and the
                // button keeps whatever background it had before.
                LOG.E("LOG", "theme compoundButton theme error:" + backgroundResId);
            }
        }
    }

    /**
     * Callback for a switch toggle, passing the new checked state and the view.
     */
    public interface OnSwitchListener {
        void onSwitchedListener(boolean isChecked, View v);
    }
}
