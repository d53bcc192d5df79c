package app.core;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class BackgroundApplier extends ThemeApplier {

    @Override
    public void apply(View v, boolean isNight) {
        ThemeManager manager = ThemeManager.getInstance();
        // type and resId come from ThemeApplier. Any other type leaves the background
        // unchanged.
        if ("color".equals(typeName)) {
            v.setBackgroundDrawable(new ColorDrawable(manager.getColor(resId)));
        } else if ("drawable".equals(typeName)) {
            v.setBackgroundDrawable(manager.getDrawable(resId, false));
        }
    }
}
