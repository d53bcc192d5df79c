/*
 * Computes the heights that let a list or grid show every row without scrolling, by measuring
 * items with unbounded specs. It also sizes an idea list from its text views plus fixed dimension
 * resources. fitListHeight applies computeListHeight's result to the view's layout params. The
 * other helpers wrap View.measure or scale sizes against a 480x800 reference.
 */
package app.support;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.read.edu.R;

public class ListViewMeasure {

    /**
     * For a ListView it sums every item's height plus one divider between adjacent items. For a
     * GridView it multiplies rows by the first item's height and adds vSpace between rows: 7 items
     * in 3 columns give 2+1 = 3 rows, so the height is 3*h + 2*vSpace. Other AbsListView types
     * give 0, and column must be nonzero for grids.
     */
    public static int computeListHeight(AbsListView listView, int column, int vSpace) {
        int height = 0;
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        listView.measure(widthSpec, heightSpec);
        ListAdapter mListAdapter = listView.getAdapter();
        if (mListAdapter == null)
            return height;
        int totalItem = mListAdapter.getCount();

        if (listView instanceof ListView) {
            int totalHeight = 0;
            for (int i = 0; i < totalItem; i++) {
                // Each item view is created fresh with a null convertView, so the cost grows with
                // the adapter count.
                View mView = mListAdapter.getView(i, null, listView);
                mView.measure(widthSpec, heightSpec);
                totalHeight += mView.getMeasuredHeight();
            }
            if (totalItem != 0) {
                totalHeight += ((ListView) listView).getDividerHeight() * (totalItem - 1);
            }
            height = totalHeight;
        } else if (listView instanceof GridView) {
            int extra = totalItem % column > 0 ? 1 : 0;
            if (mListAdapter.getCount() != 0) {
                // Only the first item is measured, so every grid cell is taken to have its height.
                View mView = mListAdapter.getView(0, null, listView);
                mView.measure(widthSpec, heightSpec);
                height = mView.getMeasuredHeight() * (totalItem / column + extra) + (totalItem / column + extra - 1)
                        * vSpace;
            }
        }

        return height;
    }
    
    /**
     * 计算划线想法的高度
     */
    public static int measureIdeaListHeight(ListView listView, BookBrowserFragment.IdeaListAdapter mListAdapter, int count,
            int verticalPadding) {
        if (mListAdapter == null || listView == null)
            return 0;
        // At most count items are measured, and a count of zero or less returns 0.
        int totalItem = Math.min(mListAdapter.getCount(), count);
        if (totalItem <= 0)
            return 0;
        int height = 0;
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int contentPadding = APP.getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
        // verticalPadding is used as the total width here. Content padding on both sides is
        // removed and the rest is an exact width, e.g. 700 - 2*20 = 660 px.
        int widthSpec = MeasureSpec.makeMeasureSpec(verticalPadding -(contentPadding<<1), MeasureSpec.EXACTLY);

        for (int i = 0; i < totalItem; i++) {
            View mView = mListAdapter.getView(i, null, listView);
            
            // If the item has a text view, only that view is measured, and fixed heights for the
            // avatar row, bottom margin, avatar spacing and one pixel are added; otherwise the
            // whole item view is measured.
            TextView tvContent = (TextView) mView.findViewById(R.id.tv_content);
            int itemHeight = 0;
            if (tvContent == null || tvContent.getText() == null){
                mView.measure(widthSpec, heightSpec);
                itemHeight = mView.getMeasuredHeight();
            }
            else {
            	tvContent.measure(widthSpec, heightSpec);
                itemHeight = tvContent.getMeasuredHeight()
                        +APP.getResources().getDimensionPixelSize(R.dimen.item_idea_content_avatar_height)
                		+APP.getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin)
                		+APP.getResources().getDimensionPixelSize(R.dimen.item_idea_content_margin_avatar)
                		+APP.getResources().getDimensionPixelSize(R.dimen.px_1);
            }
            height += itemHeight;
        }
        // Adds one divider for each gap between the totalItem items.
        return height + (totalItem - 1) * listView.getDividerHeight();
    }

    /**
     * 让view的布局宽高都是 wrap_content 测量它的正常大小
     * 
     * @param view 要测量的view
     */
    public static void measureWrapContent(View view) {
        if (view == null)
            return;
        int width = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(width, height);
    }

    /**
     * 测量view的尺寸
     * 
     * @param view 需要测量的view
     * @param widthSize 指定那种模式的 宽度或者具体的值
     * @param heightSize 指定那种模式的 高度或者具体的值
     */
    public static void measureView(View view, int widthSize, int heightSize) {
        if (view == null)
            return;
        view.measure(widthSize, heightSize);
    }

    /**
     * 按照水平或者垂直缩放的比例进行尺寸变换
     */
    public static int scaleByScreen(int screenWidth, int screenHeight, int source) {
        // Ratios are taken against a 480x800 reference and the smaller one is used, e.g. 720x1280
        // gives min(1.5, 1.6) = 1.5, so a source of 40 becomes 60.
        float wRatio = (float) screenWidth / 480.0f;// 宽度比例
        float hRatio = (float) screenHeight / 800.0f;
        float sacle = 1.0f;
        try {
            sacle = Math.min(wRatio, hRatio);
        } catch (Exception e) {

        }

        return Math.round(source * sacle);
    }

    /**
     * 动态改变listview的高度
     */
    public static void fitListHeight(AbsListView listView, int column, int vSpace) {
        // The layout params must be MarginLayoutParams or the cast throws ClassCastException; the
        // margins are reset to zero along with the new height.
        int totalHeight = computeListHeight(listView, column, vSpace);
        LayoutParams lpConfig = listView.getLayoutParams();
        lpConfig.height = totalHeight;
        ((MarginLayoutParams)lpConfig).setMargins(0, 0, 0, 0);
        listView.setLayoutParams(lpConfig);
    }
}
