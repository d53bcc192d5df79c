package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

/** A bottom menu that shows its items in a grid of col columns; a tap reports the item and closes. */
public class WindowMenu extends WindowBase {

    private int col = 4;
    private ArrayList<MenuItem> menus;
    private IWindowMenu windowMenu;

    public WindowMenu(Context context) {
        super(context);
    }

    public WindowMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCol(int col) {
        this.col = Math.max(1, col);
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        this.menus = menus;
    }

    public void setIWindowMenu(IWindowMenu windowMenu) {
        this.windowMenu = windowMenu;
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setBackgroundColor(0xFFFFFFFF);
        int padding = Util.dipToPixel(getContext(), 12);
        grid.setPadding(0, padding, 0, padding);
        LinearLayout row = null;
        int count = menus == null ? 0 : menus.size();
        for (int i = 0; i < count; i++) {
            if (i % col == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            row.addView(createItemView(menus.get(i)), new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // The last row keeps equal cells when it is not full.
        for (int i = count; count % col != 0 && i % col != 0; i++) {
            row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1));
        }
        addButtom(grid);
    }

    private View createItemView(final MenuItem item) {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setVisibility(item.mVISIBLE);
        if (item.mImageId != 0) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(item.mImageId);
            cell.addView(icon);
        }
        TextView name = new TextView(getContext());
        name.setText(item.mName);
        name.setGravity(Gravity.CENTER);
        cell.addView(name);
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (windowMenu != null) {
                    windowMenu.onClickItem(item, v);
                }
                close();
            }
        });
        return cell;
    }
}
