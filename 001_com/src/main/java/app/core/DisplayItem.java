/*
 * Plain mutable record of an item's id, view type, text, label and four margins.
 */
package app.core;

public class DisplayItem {
    public int id;
    public int viewType;
    public String text;
    public String label;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
}
