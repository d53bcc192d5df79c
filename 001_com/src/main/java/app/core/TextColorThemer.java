package app.core;

import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * 字体颜色资源
 */
public class TextColorThemer extends ThemeApplier {
    
    
    /**
     * Only a TextView whose resource is of type "color" gets the theme's color state list. Anything else
     * is left untouched.
     */
    @Override
    public void apply(View v, boolean change) {
        if (v instanceof TextView) {
            TextView tx = (TextView) v;
            if ("color".equals(typeName))//字体色
                tx.setTextColor(ThemeManager.getInstance().getColorStateList(resId));

        }
    }
    
}
