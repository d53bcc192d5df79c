package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

/**
 * The reader's menu bar as the HTML reader names it. The night button of its bottom bar (tag 19)
 * reports to the same ListenerMenuBar as the bar's other buttons.
 */
@SuppressLint("ViewConstructor")
public class WindowMenu_Bar extends ReadMenu_Bar {

    /** Told when a menu view that can carry a red point is shown. */
    public interface IRedPointListener {
        void onViewShow(int id, View view);
    }

    private IWindowMenu windowMenu;

    public WindowMenu_Bar(Activity activity) {
        super(activity);
    }

    @Override
    public void setIWindowMenu(IWindowMenu windowMenu) {
        super.setIWindowMenu(windowMenu);
        this.windowMenu = windowMenu;
    }

    /**
     * The brightness item (id 3) closes the bar and goes to the IWindowMenu, whose reader opens its own
     * brightness window, as the bar's other items do. The text reader's inline brightness panel answers it
     * otherwise, and the HTML reader gives that panel no ListenerBright.
     */
    @Override
    public void build(int oritation) {
        super.build(oritation);
        for (int i = 0; i < mButtomLayout.getChildCount(); i++) {
            View row = mButtomLayout.getChildAt(i);
            for (int j = 0; row instanceof ViewGroup && j < ((ViewGroup) row).getChildCount(); j++) {
                View item = ((ViewGroup) row).getChildAt(j);
                if (item.getTag() instanceof MenuItem && ((MenuItem) item.getTag()).mId == 3) {
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            close();
                            if (windowMenu != null) windowMenu.onClickItem((MenuItem) v.getTag(), v);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void setListenerMenuBar(final ListenerMenuBar ll) {
        super.setListenerMenuBar(ll);
        setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll.onMenuBar(getId(), (Integer) v.getTag(), 0, 0);
            }
        });
    }
}
