package com.torbedor.iReader.online.ui.booklist;

import app.core.BookListItemBase;

/**
 * One book list in the channel, search and "my lists" screens; the fields it shares with
 * BookListItemBase hold the list's data (see ActivityBookListChannel). The first item of a channel
 * class also carries the class name and whether more lists follow.
 */
public class BookListChannelItemBean extends BookListItemBase {
    public String hasMore;
    public String className;
}
