/*
 * Moves every item in the edit manager's list into one destination and updates the database as it
 * goes. The destination is the "书架" class when folderName equals the bksh_all_class string;
 * otherwise it is the named folder. Before the loop it sets the fragment's dragging flag, and each
 * iteration checks that flag, so clearing it elsewhere stops the move early. Afterwards it
 * refreshes the folder view and passes the source classes to clearInvalidClass. It then posts a
 * done task to the fragment's handler, which shows the moved count as a badge on the view.
 */
package com.torbedor.iReader.bookshelf.ui;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.ShelfBookHolder;

class MoveItemsTask implements Runnable {
    public final String folderName;
    public final Runnable callback;
    public final BookImageView view;
    public final BookShelfFragment fragment;

    public MoveItemsTask(BookShelfFragment fragment, String folderName, BookImageView view, Runnable callback) {
        this.fragment = fragment;
        this.folderName = folderName;
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void run() {
        int count = 0;
        // Chooses the branch by comparing folderName with the localized all-class string.
        boolean isAllClass = APP.getString(R.string.bksh_all_class).equals(this.folderName);
        ConcurrentHashMap<Long, ShelfBookHolder> editList;
        Iterator<Map.Entry<Long, ShelfBookHolder>> iterator;
        Long key;
        int order ;
        LinkedList<String> monitorList;

        ShelfBookHolder book;
        String fname;


        if (isAllClass) {

            editList = BookshelfEditManager.getInstance().getEditList();
            iterator = editList.entrySet().iterator();

            // Orders start one below the value queryFirstOrder returns and decrease by one per
            // item. If it returns 5, three moved items get 4, 3 and 2, which put them ahead in
            // ascending shelfItemOrder queries.
            order = DBAdapter.getInstance().queryFirstOrder() - 1;
            monitorList = new LinkedList<>();
            // Because the flag is checked on every iteration, count covers only the items moved
            // before the flag was cleared.
            BookShelfFragment.setItemDragging(this.fragment, true);

            while (iterator.hasNext() && BookShelfFragment.isItemDragging(fragment)) {

                key = iterator.next().getKey();
                book = editList.get(key);
                fname = DBAdapter.getInstance().queryShelfItemClassById(key);
                // Records each source class once, skipping the shelf's own class, so that
                // clearInvalidClass can examine them after the loop.
                if (!DBAdapter.isFolderTypeBookShelf(fname) && !monitorList.contains(fname)) {
                    monitorList.add(fname);
                }

                // The in-memory holder is updated as well as the database rows, so the edit
                // manager sees the new class.
                book.localUrl = "书架";
                BookshelfEditManager.getInstance().updateBook(book);
                DBAdapter.getInstance().updateBookClass(key, "书架"); // 更新到 "书架"分类
                DBAdapter.getInstance().updateShelfItemAll(key, ("书架"), -1, order--, 1); // order 递减, 更新到 "书架" 分类
                ++count;
            }


            BookShelfFragment.refreshFolderView(this.fragment);
            DBAdapter.getInstance().clearInvalidClass(monitorList);
            this.fragment.getHandler().post(new AllMoveDoneTask(this, count));
        } else {
            editList = BookshelfEditManager.getInstance().getEditList();
            iterator = editList.entrySet().iterator();

            // This is the same numbering scheme as the other branch, but based on the folder's own
            // first order.
            order = DBAdapter.getInstance().queryFirstInFolderOrder(this.folderName) - 1;
            monitorList = new LinkedList<>();
            BookShelfFragment.setItemDragging(this.fragment, true);

            while (iterator.hasNext() && BookShelfFragment.isItemDragging(fragment)) {

                key = iterator.next().getKey();
                book = editList.get(key);
                String shelfItemType = DBAdapter.getInstance().queryShelfItemClassById(key);

                // Unlike the other branch, every source class is recorded here, including the
                // shelf's own class.
                if (!monitorList.contains(shelfItemType)) {
                    monitorList.add(shelfItemType);
                }
                // The key is removed from the list while that list is being iterated.
                // ConcurrentHashMap's iterator allows this without throwing
                // ConcurrentModificationException.
                BookshelfEditManager.getInstance().removeFromBookshelfEdit(key);
                DBAdapter.getInstance().updateBookClass(key, this.folderName);
                // Here the decreasing order goes in the third argument, whereas the other branch
                // passes it in the fourth.
                DBAdapter.getInstance().updateShelfItemAll(key, this.folderName, order, -1, 3);
                --order;
                ++count;
            }

            BookShelfFragment.refreshFolderView(this.fragment);

            DBAdapter.getInstance().clearInvalidClass(monitorList);

            // Runs after the move and the class cleanup, so the destination folder is placed first
            // in the shelf order.
            DBAdapter.getInstance().pushFolderToFirstOrder(this.folderName);
            this.fragment.getHandler().post(new FolderMoveDoneTask(this, count));
        }
    }
}
