/*
 * Shows folder-style book cells in a grid that adds no drag or touch handling of its own: drawing
 * and touches pass straight to AbsViewGridBookShelf, and the image top padding comes from
 * BookImageFolderView. A size change marks the shared folder height for recalculation.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewGridMoveToFolder extends AbsViewGridBookShelf {

    public ViewGridMoveToFolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ViewGridMoveToFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewGridMoveToFolder(Context context) {
        super(context);
        init();
    }

    private void init() {

    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ev.getAction();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public int getFingureCount() {
        // Always reports 0, whatever the number of laid-out children.
        return 0;
    }

    @Override
    public int getImagePaddingTop() {
        return BookImageFolderView.sImagePaddingTop;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        //文件夹的高度变化需要重新计算
        BookImageFolderView.sFolderHeight = -1;
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
