package app.core;

import java.io.Serializable;

/**
 * Serializable style settings: a focus type, an index, texts and a color, plus a nested Style.
 */
public class FocusStyleConfig implements Serializable {
    public int focusType;
    public int styleIndex;
    public String label;
    public String description;
    public String color;
    public Style style = new Style();

    /**
     * Style is a non-static inner class, so each instance holds its enclosing FocusStyleConfig,
     * and serializing it also writes that outer object.
     */
    public class Style implements Serializable {
        public static final String STYLE_FOCUS_3 = "focus_style_3";
        public static final String STYLE_FOCUS_4 = "focus_style_4";
        public int id;
        public String title;
        /**
         * Defaults to an empty string rather than null.
         */
        public String summary = "";
        public boolean enabled;
    }

}
