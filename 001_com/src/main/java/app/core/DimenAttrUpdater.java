/*
 * Theme applier that always matches and, for dimen attributes only, sets the view's layout height
 * to the themed pixel size, reassigning the params so layout runs again.
 */
package app.core;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class DimenAttrUpdater extends ThemeApplier {
    @Override
    public boolean isMatched() {
        return true;
    }

	@Override
	public void apply(View view, boolean isTheme) {
		if ("dimen".equals(typeName)) {
            if(view.getLayoutParams() != null) {
            	view.getLayoutParams().height = ThemeManager.getInstance().getDimensionPixelSize(resId);
            	view.setLayoutParams(view.getLayoutParams());
			}
        }
	}
}
