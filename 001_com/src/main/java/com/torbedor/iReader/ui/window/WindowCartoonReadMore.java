/*
 * Extends the PDF reading "more" menu with a relax-tip selector for cartoon reading. build lets
 * the parent build menuView, then shows the relax item, fills its options from a string array and
 * moves to the index from IMenu.initSetSleepIndex without animation.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.ui.view.widget.MenuItemSelectView;
import com.torbedor.read.edu.R;

public class WindowCartoonReadMore extends WindowPdfReadMore {

    private MenuItemSelectView relaxTipView;

    public WindowCartoonReadMore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WindowCartoonReadMore(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public WindowCartoonReadMore(Context activity) {
        super(activity, null);
    }

    @Override
    public void build(int keycode) {
        super.build(keycode);
        menuView.findViewById(R.id.item_relax_layout).setVisibility(View.VISIBLE);
        relaxTipView = (MenuItemSelectView) menuView.findViewById(R.id.item_relax_tip);
        relaxTipView.setContent(getResources().getStringArray(R.array.relax_tip));
        // The false argument places the selector directly at the stored index.
        relaxTipView.animateToIndex(IMenu.initSetSleepIndex(), false);
    }

    /**
     * relaxTipView is only assigned in build, so this and setSelectIndex need build to have run
     * first.
     */
    public void setItemClickListener(MenuItemSelectView.OnItemClickListener listener) {
        relaxTipView.setItemClickListener(listener);
    }

    public void setSelectIndex(int index) {
        relaxTipView.setSelectIndex(index);
    }
}
