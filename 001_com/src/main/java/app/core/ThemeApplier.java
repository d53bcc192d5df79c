package app.core;

import android.view.View;

/**
 * Applies one themed layout attribute (attrName) of a view from the theme resource resId, whose
 * entry and type names are entryName and typeName (e.g. "theme_color" and "color").
 */
public abstract class ThemeApplier {
    public String attrName;
    public int resId;
    public String entryName;
    public String typeName;
    /** The theme modes (bit mask) this attribute follows. */
    public int mode;

    public abstract void apply(View view, boolean force);

    /** True for a layout attribute (a size or padding) rather than a colour or drawable. */
    public boolean isMatched() {
        return false;
    }
}
