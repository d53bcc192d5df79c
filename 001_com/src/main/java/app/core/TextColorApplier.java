package app.core;

import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * 字体颜色: textColor from a colour or a colour state list of the theme.
 */
public class TextColorApplier extends ThemeApplier {

    @Override
    public void apply(View v, boolean force) {
        if (v instanceof TextView && "color".equals(typeName)) {
            ((TextView) v).setTextColor(ThemeManager.getInstance().getColorStateList(resId));
        }
    }
}
