/*
 * Rounded-corner contract: attribute setup, view attachment, radius setting, and styling with x
 * and y radii.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 通用圆角接口
 */
public interface RadiusStyler {
    void init(Context context, AttributeSet attrs);
    void attachView(View view);
    void setRadius(float radius);
    void applyStyle(View view, int radiusX, int radiusY);
}
