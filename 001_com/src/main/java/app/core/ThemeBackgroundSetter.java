/*
 * Sets a view's background from the theme when the attribute type is "string": the theme string,
 * prefixed "drawable:" or "color:", names a resource resolved through ThemeManager, and any other
 * value leaves the background unchanged.
 */
package app.core;

import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class ThemeBackgroundSetter extends ThemeApplier {
    @Override
    public void apply(View v, boolean isImmediate) {
        if ("string".equals(this.typeName)) {
            ThemeManager m = ThemeManager.getInstance();
            String value = m.getString(this.resId);
            if (!TextUtils.isEmpty(value)) {
                // The resource name is the text after the first colon.
                if (value.startsWith("drawable:")) {
                    v.setBackgroundDrawable(m.getDrawable(m.getIdentifier(value.substring(value.indexOf(":") + 1), "drawable"), false));
                } else if (value.startsWith("color:")) {
                    v.setBackgroundColor(m.getColor(m.getIdentifier(value.substring(value.indexOf(":") + 1), "color")));
                }
            }
        }
    }
}
