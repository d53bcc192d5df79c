package com.torbedor.iReader.ui.window;

import android.view.View;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

public interface IWindowMenu {
    void onClickItem(MenuItem item, View anchor);

    void onLongClickItem(MenuItem item, View anchor);
}
