/*
 * Extends DetectResult with item text fields that default to empty strings, an empty tags array,
 * and visible true.
 */
package app.core;

public class ItemInfo extends DetectResult {
    public String title = "";
    public String[] tags = new String[0];
    public String category = "";
    public String summary = "";
    public String fileName = "";

    public String link = "";
    public boolean visible = true;
}
