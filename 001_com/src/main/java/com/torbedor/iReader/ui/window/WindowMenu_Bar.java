package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;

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

    public WindowMenu_Bar(Activity activity) {
        super(activity);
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
