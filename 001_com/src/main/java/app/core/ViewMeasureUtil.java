/*
 * Static measuring helpers. They measure child views with given specs, scale sizes from a 480x800
 * base, and add up list or grid item heights so a list view can be given a height that fits all
 * its content.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.read.edu.R;

public class ViewMeasureUtil {
    public static void measureView(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        if (child == null)
            return;
        child.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    /**
     * 720x1280 gives factors 1.5 and 1.6; the smaller, 1.5, scales size 20 to 30.
     */
    public static int scaleToScreen(int screenWidth, int screenHeight, int size) {
        // 适配分辨率,以480*800为准
        float wScelc = screenWidth / 480f;
        float hScelc = screenHeight / 800f;
        // 取wScelc、hScelc中比较小的
        float fScelc = 1;
        try {
            fScelc = Math.min(wScelc, hScelc);
        } catch (Exception e) {
        }

        // 按比例缩放
        return Math.round(size * fScelc);
    }

    public static void fitHeightToContent(AbsListView gridview, int columns,int itemHeight) {
        int height = measureListHeight(gridview, columns,itemHeight);
        ViewGroup.LayoutParams params = gridview.getLayoutParams();
        params.height = height;
        // The cast needs the view's layout params to be MarginLayoutParams; all margins are then
        // zeroed.
        ViewGroup.MarginLayoutParams mmp = (ViewGroup.MarginLayoutParams) params;
        mmp.setMargins(0, 0, 0, 0);
        gridview.setLayoutParams(params);

    }

    public static void measureUnspecified(View view) {
        if (view == null) {
            return;
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    /**
     * Sums the heights of up to maxCount items at the given width minus padding on both sides. An
     * item with tv_content text counts as its text height plus fixed avatar, margin and one-pixel
     * dimens; other items count as whole measured views. Dividers go between items, so 3 items add
     * 2 divider heights.
     */
    public static int measureHeight(ListView listView, BookBrowserFragment.IdeaListAdapter adapter, int maxCount, int width) {
        if (adapter == null || listView == null) {
            return 0;
        }
        int totalHeight = 0;
        int showCount = Math.min(adapter.getCount(), maxCount);
        if (showCount <= 0) {
            return 0;
        }
        int contentWidth = width - (APP.getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding) << 1);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY);

        for (int i = 0; i < showCount; i++) {
            // getView gets no convertView, so each call may inflate a fresh view just for
            // measuring.
            View view = adapter.getView(i, null, listView);
            TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
            if (tvContent != null && tvContent.getText() != null) {
                tvContent.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += tvContent.getMeasuredHeight()
                        + APP.getResources().getDimensionPixelSize(R.dimen.item_idea_content_avatar_height)
                        + APP.getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin)
                        + APP.getResources().getDimensionPixelSize(R.dimen.item_idea_content_margin_avatar)
                        + APP.getResources().getDimensionPixelSize(R.dimen.px_1);
            } else {
                view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += view.getMeasuredHeight();
            }
        }

        totalHeight += (listView.getDividerHeight() * (showCount - 1));
        return totalHeight;
    }

    public static int measureListHeight(AbsListView gridview, int columns,int itemHeight) {
        // Items are measured with UNSPECIFIED specs, so their width is not bound to the list's
        // width.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        gridview.measure(widthMeasureSpec, heightMeasureSpec); // 测量列表本身
        ListAdapter adapter = gridview.getAdapter(); // 得到adapter
        if (adapter == null)
            return 0;
        int totalHeight = 0;
        int count = adapter.getCount(); // adapter 的数量
        if (gridview instanceof ListView) {
            for (int i = 0; i < count; i++) {
                View view = adapter.getView(i, null, gridview);
                view.measure(widthMeasureSpec, heightMeasureSpec); // 计算子项View 的宽高
                totalHeight += view.getMeasuredHeight(); // 统计所有子项的总高度
            }
            // An empty ListView yields itemHeight rather than 0.
            if (count != 0) {
                totalHeight += ((ListView) gridview).getDividerHeight() * (count - 1);
            } else {
                // 没有子项时返回传入的 itemHeight
                totalHeight = itemHeight;
            }
        } else if (gridview instanceof GridView) {

            // Rounds the row count up, so columns must be positive. With 7 items, 3 columns, a
            // first-item height of 100 and itemHeight 10: 3 rows, 3*100 + 2*10 = 320, with
            // itemHeight serving as the gap between rows.
            int row = count % columns > 0 ? 1 : 0;
            if (adapter.getCount() != 0) {
                View view = adapter.getView(0, null, gridview);
                view.measure(widthMeasureSpec, heightMeasureSpec); // 计算子项View 的宽高
                // Only the first item is measured, and every row is taken to be that tall.
                totalHeight = view.getMeasuredHeight() * (count / columns + row) + itemHeight * (count / columns + row - 1);
            } else {
                // 没有子项时返回传入的 itemHeight
                totalHeight = itemHeight;
            }

        }
        // AbsListView types other than ListView and GridView give 0.
        return totalHeight;
    }

}
