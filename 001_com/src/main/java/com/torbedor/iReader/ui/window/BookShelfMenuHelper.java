/*
 * Builds the bookshelf menu view and routes clicks on its three buttons to a
 * ShelfActionClickListener. Each button carries an Integer tag, so the listener can tell them
 * apart from the clicked view alone. The listener is read at click time, so it may be set before
 * or after the view is built.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.ShelfActionClickListener;

public class BookShelfMenuHelper {

    /** Height in px of one menu row. */
    public static final int MENU_ITEM_HEIGHT = Util.dipToPixel2(48);

    private Context context;
    private ShelfActionClickListener bottomClickListener;

    private TextView wifiButton, localButton, cloudButton;

    private LinearLayout rootView;

    /**
     * Static reader used by the click listener.
     */
    public static ShelfActionClickListener getBottomClickListener(BookShelfMenuHelper helper) {
        return helper.bottomClickListener;
    }

    public void setIBottomClickListener(ShelfActionClickListener _bottomClickListener) {
        bottomClickListener = _bottomClickListener;
    }

    /**
     * Shared by all three buttons; clicks are dropped while no listener is set.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {//设置点击事件
            if (getBottomClickListener(BookShelfMenuHelper.this) != null) {
                getBottomClickListener(BookShelfMenuHelper.this).onClick(v);
            }
        }
    };


    public BookShelfMenuHelper(Context context) {
        this.context = context;
    }

    /**
     * Inflates a new menu on each call, using the night layout when night mode is on in the
     * general config, and replaces the stored root and button fields.
     */
    public ViewGroup getRootView() {
        rootView = (LinearLayout) LayoutInflater.from(context).inflate(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.layout.bookshelf_menu_night : R.layout.bookshelf_menu, null);

        wifiButton = (TextView) rootView.findViewById(R.id.bookshelf_menu_wifi);
        // Tags 8, 9 and 10 mark the wifi, local and cloud buttons for the listener.
        wifiButton.setTag(8);
        wifiButton.setOnClickListener(clickListener);
        localButton = (TextView) rootView.findViewById(R.id.bookshelf_menu_local);
        localButton.setTag(9);
        localButton.setOnClickListener(clickListener);

        cloudButton = (TextView) rootView.findViewById(R.id.bookshelf_menu_cloud);
        cloudButton.setTag(10);
        cloudButton.setOnClickListener(clickListener);

        return rootView;
    }
}
