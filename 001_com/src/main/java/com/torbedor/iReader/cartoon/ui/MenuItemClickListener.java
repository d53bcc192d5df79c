/*
 * Reacts to a read-more menu pick: when the two indexes differ, a logged-in user gets
 * ActivityCartoon.applyReadMoreSelection at once, while others are sent to PluginRely.login with a
 * MenuItemLoginRunnable that applies the same indexes later, and the menu is set back to the first
 * index meanwhile.
 */
package com.torbedor.iReader.cartoon.ui;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.view.widget.MenuItemSelectView;
import com.torbedor.iReader.ui.window.WindowCartoonReadMore;

class MenuItemClickListener implements MenuItemSelectView.OnItemClickListener {
    public final ActivityCartoon activity;
    public final WindowCartoonReadMore readMore;

    public MenuItemClickListener(ActivityCartoon activityCartoon, WindowCartoonReadMore windowCartoonReadMore) {
        this.activity = activityCartoon;
        this.readMore = windowCartoonReadMore;
    }

    @Override
    public void onItemClick(int i, int i2) {
        if (i2 != i) {
            if (PluginRely.isLoginSuccess()) {
                ActivityCartoon.applyReadMoreSelection(this.activity, this.readMore, i, i2);
                return;
            }
            PluginRely.login(this.activity, new MenuItemLoginRunnable(this, i, i2));
            this.readMore.setSelectIndex(i);
        }
    }
}
