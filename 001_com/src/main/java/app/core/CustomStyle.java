package app.core;

import java.io.Serializable;

/**
 * One reading theme, style or layout entry as read from a "theme*" shared-prefs file: its key
 * (the file name without ".xml"), the display name (text or an "@string/..." reference), the
 * thumbnail and the sort weight.
 */
public class CustomStyle implements Comparable<CustomStyle>, Serializable {
    private static final long serialVersionUID = 1L;

    /** The prefs file name without its suffix; the key in ConfigMgr's maps. */
    public String name;
    /** Plain text or an "@string/..." reference (see APP.getString(String, String)). */
    public String displayName;
    /** Thumbnail path or URL; empty when there is none. */
    public String thumb;
    /** Higher weights sort first. */
    public int weight;

    public CustomStyle() {
    }

    public CustomStyle(String name, String displayName, String thumb, int weight) {
        this.name = name;
        this.displayName = displayName;
        this.thumb = thumb;
        this.weight = weight;
    }

    /** Higher weight first, then by name. */
    @Override
    public int compareTo(CustomStyle other) {
        if (other == null) {
            return -1;
        }
        if (weight != other.weight) {
            return weight > other.weight ? -1 : 1;
        }
        if (name == null) {
            return other.name == null ? 0 : 1;
        }
        return other.name == null ? -1 : name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return "CustomStyle{" + name + ", " + displayName + ", weight=" + weight + "}";
    }
}
