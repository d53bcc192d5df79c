/*
 * Sizes each item to its parent and spaces the items evenly. setupItemView sets the height to the
 * parent's height, derives the width from a 656:1165 aspect ratio and stores the side padding.
 * bindItemView uses that padding for extra outer margins on the first and last items, so
 * setupItemView must run first or that term is 0.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.themeDetail.ThemeDetailSnapHelper;

public class RecyclerItemSpacing {

    private int padding;
    private float sideRatio = 0.087037034f;
    /**
     * 按父view尺寸重新调整View的宽高和左右内边距
     *
     * @param root 当前父view
     * @param view 当前View
     */
    public void setupItemView(ViewGroup root, View view) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        layoutParams.height = root.getHeight();
        int itemViewHeight = 1165;
        int itemViewWidth = 656;
        int itemViewHeightNoSpacing = layoutParams.height - Util.dipToPixel2(APP.getAppContext(), 20);
        // At 1 px per dp, a 1185 px tall parent leaves 1165 px, giving 1165 * 656 / 1165 + 20 =
        // 676 px of content width.
        itemViewWidth = itemViewHeightNoSpacing * itemViewWidth / itemViewHeight
                + Util.dipToPixel2(APP.getAppContext(), 20);
        // For a 1080 px wide parent: (1080 - 676 - 188 - 20) / 4 = 49 px per side, so the item
        // becomes 676 + 98 = 774 px wide.
        int nextSpacing = (int) (
                (root.getWidth() - itemViewWidth - sideRatio * 2 * root.getWidth() - Util
                        .dipToPixel2(APP.getAppContext(), 20)) / 4);
        this.padding = nextSpacing;
        layoutParams.width = itemViewWidth + this.padding * 2;
        view.setPadding(nextSpacing, 0, nextSpacing, 0);
        view.setLayoutParams(layoutParams);
        // This static field is shared, so each call overwrites the value the snap helper reads.
        ThemeDetailSnapHelper.itemExtent = layoutParams.width;
    }

    /**
     * 重新设置首尾项的左右外边距
     */
    public void bindItemView(View holder, int position, int size) {
        int leftMargin = 0;
        // With size 1, the single item is both first and last and gets both margins.
        if (position == 0) {
            leftMargin = (int) (
                    +DeviceInfor.DisplayWidth() * sideRatio + Util
                            .dipToPixel2(APP.getAppContext(), 10) + padding);
        }
        final int rightMargin =
                position == size - 1 ? (int) (DeviceInfor.DisplayWidth() * sideRatio + Util
                        .dipToPixel2(APP.getAppContext(), 10) + padding) : 0;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.getLayoutParams();
        // Layout params are set only when a margin changes, so an unchanged bind requests no
        // relayout.
        if (lp.leftMargin != leftMargin || lp.topMargin != 0 || lp.rightMargin != rightMargin
                || lp.bottomMargin != 0) {
            lp.setMargins(leftMargin, 0, rightMargin, 0);
            holder.setLayoutParams(lp);
        }
    }
}
