package app.core;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class DimenThemeHandler extends ThemeApplier {
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void apply(View view, boolean isNight) {
        if ("dimen".equals(resType)) {
            int paddingBottom = ThemeManager.getInstance().getDimensionPixelSize(resValue);
            int paddingleft = view.getPaddingLeft();
            int paddingTop = view.getPaddingTop();
            int paddingRight = view.getPaddingRight();
            view.setPadding(paddingleft, paddingTop, paddingRight,
                    paddingBottom);
        }
    }
}
