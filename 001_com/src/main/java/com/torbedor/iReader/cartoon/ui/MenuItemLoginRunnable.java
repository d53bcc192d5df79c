/*
 * Deferred form of a menu pick: run passes the two indexes captured by MenuItemClickListener, in
 * constructor order, to applyReadMoreSelection with that listener's activity and read-more window.
 */
package com.torbedor.iReader.cartoon.ui;

class MenuItemLoginRunnable implements Runnable {
    public final MenuItemClickListener owner;
    public final int val$position;
    public final int val$selected;

    public MenuItemLoginRunnable(MenuItemClickListener menuItemClickListener, int i, int i2) {
        this.owner = menuItemClickListener;
        this.val$selected = i;
        this.val$position = i2;
    }

    @Override
    public void run() {
        ActivityCartoon.applyReadMoreSelection(this.owner.activity, this.owner.readMore, this.val$selected, this.val$position);
    }
}
