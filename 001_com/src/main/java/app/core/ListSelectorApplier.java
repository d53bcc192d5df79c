package app.core;

import android.view.View;
import android.widget.AbsListView;

import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * listSelector of a list from a theme drawable.
 */
public class ListSelectorApplier extends ThemeApplier {

    @Override
    public void apply(View v, boolean force) {
        if (v instanceof AbsListView && "drawable".equals(typeName)) {
            ((AbsListView) v).setSelector(ThemeManager.getInstance().getDrawable(resId, false));
        }
    }
}
