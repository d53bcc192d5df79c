package app.core;

import java.util.ArrayList;

/**
 * A bookshelf push: its action type, whether to download on any network (auto 1), and its books.
 */
public class PushBookshelfGroup {
    public int type;
    public int auto;
    public ArrayList<PushBookItem> books;
}
