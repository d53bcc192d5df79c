package app.core;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * divider of a list from a theme colour or drawable; the divider height is kept.
 */
public class DividerApplier extends ThemeApplier {

    @Override
    public void apply(View v, boolean force) {
        if (!(v instanceof ListView)) {
            return;
        }
        ListView list = (ListView) v;
        int height = list.getDividerHeight();
        if ("color".equals(typeName)) {
            list.setDivider(new ColorDrawable(ThemeManager.getInstance().getColor(resId)));
        } else if ("drawable".equals(typeName)) {
            list.setDivider(ThemeManager.getInstance().getDrawable(resId, false));
        } else {
            return;
        }
        list.setDividerHeight(height);
    }
}
