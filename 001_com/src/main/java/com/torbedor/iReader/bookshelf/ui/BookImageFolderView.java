/*
 * A folder cell that extends BookImageView and sets its own height and cover geometry in
 * onMeasure. It caches the geometry in static fields that every folder view shares. The first
 * measure that has a positive width fills in the shared label centre, badge centre and image
 * padding. Later measures copy those values but still recompute the height and write it back into
 * the shared height. The getters give the parent class the shared padding and this view's
 * single-book rectangle.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * 文件夹View
 */
public class BookImageFolderView extends BookImageView {
    /**
     * The initializer computes 13 dp in pixels, but both constructors then set the value to 0, so
     * every offset below starts from an inset of 0.
     */
    public int                      topInset        = Util.dipToPixel2(APP.getAppContext(), 13);
    /**
     * The value -1 means not yet measured. onMeasure takes its first-measure branch only while
     * sFolderHeight is still -1 and the width is positive.
     */
    public static int               sFolderHeight   = -1;
    public static int               sLabelCenterY   = -1;
    public static int               sLabelHeight    = -1;
    public static int               sBadgeCenterY   = -1;
    public static int               sImagePaddingTop = -1;
    /**
     * This is the cover rectangle inside the left and right padding. It stays null until the first
     * onMeasure, so getSingleBookBounds returns null before then.
     */
    public Rect                     singleBookBounds2 = null;
    public int                      folderHeight    = -1;
    public int                      labelCenterY    = -1;
    public int                      labelHeight     = -1;
    public int                      badgeCenterY    = -1;

    public BookImageFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        topInset = 0;
    }

    public BookImageFolderView(Context context) {
        super(context);
        topInset = 0;
    }

    /**
     * Returns the shared static value, so it is -1 until some folder view has been measured with a
     * positive width.
     */
    @Override
    public float getImagePaddingTop() {
        return sImagePaddingTop;
    }

    @Override
    public Rect getSingleBookBounds() {
        return singleBookBounds2;
    }

    @Override
    public boolean shouldDrawBottomShader() {
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        VIEW_WIDTH = w;
        // Example with topInset 0, TOP_PADDING 10 and COVER_HEIGHT 200: sLabelCenterY is 0 + 10 +
        // 100 = 110.
        if (w > 0 && sFolderHeight == -1) {
            sImagePaddingTop = topInset;
            sLabelCenterY = topInset + TOP_PADDING + (COVER_HEIGHT >> 1);
            labelCenterY = sLabelCenterY;
            bottomTextReserveHeight = measureBottomTextHeight();
            // Continuing the example with a bottom text reserve of 40: the height is 0 + 10 + 200
            // + 40 = 250. An exact parent spec of 300 would raise it to 300.
            folderHeight = topInset + TOP_PADDING + COVER_HEIGHT + bottomTextReserveHeight;
            if (h > 0 && View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
                // The parent's height size acts as a minimum only for an exact spec.
                folderHeight = Math.max(folderHeight, h);
            }
            // Once this is written the value is no longer -1, so every later measure of any folder
            // view takes the else branch.
            sFolderHeight = folderHeight;
            // The label height runs from the label's centre line down to the bottom of the folder,
            // for example 250 - 110 = 140.
            sLabelHeight = labelHeight = sFolderHeight - sLabelCenterY;
            // The badge is centred on a small cover that sits FOLDER_ROW_Y below the top padding.
            sBadgeCenterY = topInset + TOP_PADDING + FOLDER_ROW_Y + (SMALL_COVER_HEIGHT >> 1);
            badgeCenterY = sBadgeCenterY;
            singleBookBounds2 =
                new Rect(LEFT_PADDING, topInset + TOP_PADDING, VIEW_WIDTH - RIGHT_PADDING, topInset + TOP_PADDING + COVER_HEIGHT);
        } else {
            labelCenterY = sLabelCenterY;
            bottomTextReserveHeight = measureBottomTextHeight();
            folderHeight = topInset + TOP_PADDING + COVER_HEIGHT + bottomTextReserveHeight;
            if (h > 0 && View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
                folderHeight = Math.max(folderHeight, h);
            }
            sFolderHeight = folderHeight;
            sLabelHeight = sFolderHeight - sLabelCenterY;
            labelHeight = sLabelHeight;
            badgeCenterY = sBadgeCenterY;
            // Reuses this view's existing Rect after its first measure instead of allocating a new
            // one on every pass.
            if (singleBookBounds2 == null) {
                singleBookBounds2 =
                    new Rect(LEFT_PADDING, topInset + TOP_PADDING, VIEW_WIDTH - RIGHT_PADDING,
                        topInset + TOP_PADDING + COVER_HEIGHT);
            } else {
                singleBookBounds2.set(LEFT_PADDING, topInset + TOP_PADDING, VIEW_WIDTH - RIGHT_PADDING,
                    topInset + TOP_PADDING + COVER_HEIGHT);
            }
        }
        // Called after VIEW_WIDTH, bottomTextReserveHeight and singleBookBounds2 have been updated
        // for this pass.
        updateCoverBounds();
        // The width is taken as the spec size whatever its mode, and the height is the computed
        // folder height.
        setMeasuredDimension(w, folderHeight);
    }
}
