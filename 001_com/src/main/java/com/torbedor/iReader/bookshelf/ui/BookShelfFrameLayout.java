/*
 * A frame layout that routes touches for the shelf's folder panel to a ViewHandler. In edit mode,
 * a touch-down inside the folder-name row reaches the children as usual. A touch-down anywhere
 * else goes to the handler and is consumed before the children see it. Outside edit mode,
 * onTouchEvent still reports any down that no child consumed.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.torbedor.read.edu.R;

import app.core.ViewHandler;

public class BookShelfFrameLayout extends FrameLayout {
    private boolean editMode = false;
    private ViewHandler clickListener;

    public boolean isEditState() {
        return editMode;
    }

    /**
     * Only touch-downs that arrive after this call are affected. Moves and ups are always
     * dispatched normally.
     */
    public void setEditState(boolean editState) {
        this.editMode = editState;
    }

    public void setmIClickShadowAreaListener(ViewHandler listener) {
        this.clickListener = listener;
    }

    public BookShelfFrameLayout(Context context) {
        super(context);
    }

    public BookShelfFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookShelfFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN && this.editMode) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // The name view's top and bottom are shifted by the folder container's top before the
            // hit test, while its left and right are compared unshifted. Each touch-down calls
            // both lookups again.
            int folderTop = this.findViewById(R.id.bookshelf_folder_ll).getTop();
            View nameView = this.findViewById(R.id.ll_folder_name);
            int top = nameView.getTop();
            int bottom = nameView.getBottom();
            int left = nameView.getLeft();
            int right = nameView.getRight();
            // The top edge is exclusive and the bottom edge inclusive. With folderTop 100, name
            // top 0 and name bottom 40, y = 100 misses and y = 140 hits.
            if(x >= left && x <= right && y > top + folderTop && y <= bottom + folderTop) {
                return super.dispatchTouchEvent(motionEvent);
            } else {
                // 点击文件夹名称以外的区域
                if(this.clickListener != null) {
                    this.clickListener.handle(this);
                    // Consuming the down here means no child receives it.
                    return true;
                }
                // With no handler set, touches outside the name row behave as if edit mode were
                // off.
                return super.dispatchTouchEvent(motionEvent);
            }
        } else {
            return super.dispatchTouchEvent(motionEvent);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only for events that no child consumed. A down here triggers the handler and is
        // consumed, whether or not edit mode is on.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (clickListener != null)
                    clickListener.handle(this);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
