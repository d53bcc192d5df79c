// Stand-in for the extended pull-to-refresh layout (android.support.extend.swipeRefreshLayout.NumbSwipeRefreshLayout): a MultiSwipeRefreshLayout that leaves mostly sideways drags to its children.
package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class NumbSwipeRefreshLayout extends MultiSwipeRefreshLayout {
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean sideways;

    public NumbSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public NumbSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                sideways = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                if (sideways || (dx > touchSlop && dx > Math.abs(ev.getY() - downY))) {
                    sideways = true;
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
