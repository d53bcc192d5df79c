package app.core;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class ThemeBackgroundSetter2 extends ThemeApplier {

    @Override
    public void applyTheme(View v, boolean isNight) {
        ThemeManager manager = ThemeManager.getInstance();
        // type and resourceId come from ThemeApplier. Any other type leaves the background
        // unchanged.
        if ("color".equals(type)) {
            v.setBackgroundDrawable(new ColorDrawable(manager.getColor(resourceId)));
        } else if ("drawable".equals(type)) {
            v.setBackgroundDrawable(manager.getDrawable(resourceId, false));
        }
    }
}
