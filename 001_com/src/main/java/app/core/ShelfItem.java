package app.core;

/**
 * One place on the bookshelf: a book or a folder (itemType), its order on the shelf and within
 * its folder, and the folder (shelf class) it belongs to or is.
 */
public class ShelfItem {
    public int itemId;
    public int itemType;
    public int itemOrder;
    public int itemOrderInFolder;
    public String itemClass;
}
