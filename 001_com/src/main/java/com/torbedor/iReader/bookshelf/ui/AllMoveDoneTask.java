/*
 * Posted by MoveItemsTask after it moves the edited items into the "书架" class; it passes the moved
 * count and the task's callback to the view's showBadge.
 */
package com.torbedor.iReader.bookshelf.ui;

class AllMoveDoneTask implements Runnable {
    public final MoveItemsTask outer;
    public final int count;

    public AllMoveDoneTask(MoveItemsTask task, int count) {
        this.outer = task;
        this.count = count;
    }

    @Override
    public void run() {
        this.outer.view.showBadge(this.count, this.outer.callback);
    }
}
