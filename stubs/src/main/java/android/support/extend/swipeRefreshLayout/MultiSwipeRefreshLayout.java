// Stand-in for the extended pull-to-refresh layout (android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout): refresh is pulled only when no registered child can scroll up.
package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private final List<View> swipeableChildren = new ArrayList<>();

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds views whose scroll position decides whether a pull starts a refresh. */
    public void setSwipeableChildren(View... views) {
        for (View view : views) {
            if (view != null && !swipeableChildren.contains(view)) {
                swipeableChildren.add(view);
            }
        }
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren.isEmpty()) {
            return super.canChildScrollUp();
        }
        for (View view : swipeableChildren) {
            if (view.isShown() && view.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
