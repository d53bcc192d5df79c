/*
 * A LinearLayout whose background is set from a resource id through the app's skin system. The id
 * comes from XML attribute 3 or from setBackgroundID. setTheme uses the plain resource when no
 * theme object exists or the reader skin is the default; otherwise it uses the theme's drawable
 * for that id, falling back to the plain resource.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

/**
 * <b>说明</b>: 支持换肤的LinearLayout <br>
 * 
 */
public class ThemeLinearLayout extends LinearLayout {

    /**
     * Stays 0 when neither the XML attribute nor setBackgroundID supplies an id.
     */
    private int backgroundId;

    public ThemeLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    public ThemeLinearLayout(Context context) {
        this(context, null);
    }

    public ThemeLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        readAttributes(context, attributeSet, defStyle);
    }

    /**
     * 从 XML 属性中读取背景资源 ID
     */
    private void readAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        // Without XML attributes nothing is read and no background is applied.
        if (attributeSet == null)
            return;

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.r2, defStyle,
                0);
        backgroundId = typedArray.getResourceId(3, 0);
        // The background is applied only when the attribute is present; otherwise any existing
        // background is left in place.
        if (backgroundId != 0)
            setTheme();
        typedArray.recycle();
    }

    public void setBackgroundID(int backgroundId) {
        this.backgroundId = backgroundId;
        setTheme();
    }

    public void setTheme() {
        try {
            // The plain resource is used when no theme object exists or the configured reader skin
            // is the default one.
            if (APP.mITheme == null || APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                setBackgroundResource(backgroundId);
            } else {
                Drawable drawable = APP.mITheme.theme(backgroundId);
                // If the theme has no replacement for this id, the plain resource is used instead.
                if (drawable == null) {
                    this.setBackgroundResource(backgroundId);
                } else {
                    this.setBackgroundDrawable(drawable);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged with the id, and the background stays as it was.
            LOG.E("LOG", "themelinearLayout theme error:" + backgroundId);
        }
    }
}
