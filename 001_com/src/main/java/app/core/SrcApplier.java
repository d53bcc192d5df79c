package app.core;

import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * src of an image from a theme drawable.
 */
public class SrcApplier extends ThemeApplier {

    @Override
    public void apply(View v, boolean force) {
        if (v instanceof ImageView && "drawable".equals(typeName)) {
            ((ImageView) v).setImageDrawable(ThemeManager.getInstance().getDrawable(resId, false));
        }
    }
}
