package app.core;

import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * Bookshelf flags kept in the settings store.
 */
public class ShelfSettings {

    private static final String KEY_GUIDE_SHOWN = "bookshelf_guide_shown";

    public static void setGuideShown(boolean shown) {
        SPHelperTemp.getInstance().setBoolean(KEY_GUIDE_SHOWN, shown);
    }
}
