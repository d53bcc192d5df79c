/*
 * Extends ListView to draw a floating author heading over the top of the list while it is sorted
 * by author (sortType 2), and to report taps on that heading. After the children are drawn,
 * dispatchDraw takes the author of the first visible item and measures the heading from the first
 * child tagged as a FileLocalAdapter.LabelHolder. It then draws the inflated label view by hand,
 * pushing it upward when the next heading row reaches it. setListenerLabelCall installs a gesture
 * detector that stores the latest touch coordinates and calls labelListener.run2 for a tap inside
 * the heading. labelHeight, set while drawing, is the state the two paths share.
 */
package com.torbedor.iReader.local.filelocal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import app.core.BookFile;
import app.core.Task;

public class FileLocalListView extends ListView {

    private LayoutInflater inflater = null;
    /**
     * Created only by setListenerLabelCall, so it is null until that call.
     */
    private LabelGestureDetector gestureDetector;
    /**
     * label布局
     */
    private View labelView;
    /**
     * label标题文本
     */
    private TextView labelText;
    private BookFile labelItem;
    /**
     * label布局的高度
     */
    private int labelHeight = -1;
    private FileLocalAdapter adapter;
    /**
     * Top of the first visible heading row, or 0 when none is on screen; dispatchDraw uses it to
     * decide how far to shift the floating label.
     */
    private int firstViewTop;
    /**
     * Vertical shift applied to the floating label; it is always zero or negative.
     */
    private int labelOffsetY;
    private int downX;
    private int downY;
    /**
     * Raw screen Y of the latest touch, recorded by LabelGestureDetector and exposed through
     * getRawY.
     */
    private int rawY;

    /**
     * Sort mode set by the owner; only 2 (author) enables the floating label and its tap handling.
     */
    private int sortType;
    /**
     * Callback whose run2 is invoked when a tap lands on the floating label.
     */
    public Task labelListener;

    /**
     * Content bounds recomputed on every draw from the padding offsets; the label is laid out from
     * contentLeft to contentRight and from contentTop down to labelBottom.
     */
    private int contentTop;
    private int contentLeft;
    private int contentRight;
    private int labelBottom;

    public FileLocalListView(Context context) {
        super(context);
        initLabel(context);
    }

    public int getRawY() {
        return rawY;
    }

    public int getDownX() {
        return downX;
    }

    public FileLocalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLabel(context);
    }

    public FileLocalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabel(context);
    }

    @SuppressLint("InflateParams")
    private void initLabel(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so it is never attached to the hierarchy; it is only measured,
        // laid out and drawn by hand in dispatchDraw.
        labelView = inflater.inflate(R.layout.file_browser_label_listview_layout, null);
        labelText = (TextView) labelView.findViewById(R.id.file_list_label_text);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first so that the floating label paints on top of them.
        super.dispatchDraw(canvas);
        // 悬浮的label只在按作者排序时绘制
        if (sortType != 2 || getChildCount() <= 0) {
            return;
        }
        try {
            // The cast throws ClassCastException if the adapter is not a FileLocalAdapter; the
            // catch below logs it and nothing is drawn.
            adapter = (FileLocalAdapter) getAdapter();
            int pos = getFirstVisiblePosition();
            // The heading text is the author of the first visible item, even when that item's row
            // is only partly on screen.
            labelItem = adapter.getItem(pos);
            View firstView = null;
            int count = getChildCount();
            // Only the first heading row from the top counts, and its measured height becomes
            // labelHeight; with no heading row visible, labelHeight keeps its previous value, or
            // -1 before any was seen.
            for (int i = 0; i < count; i++) {
                View view = getChildAt(i);
                if (view.getTag() instanceof FileLocalAdapter.LabelHolder) {
                    labelHeight = view.getMeasuredHeight();
                    firstView = view;
                    break;
                }
            }
            contentLeft = getLeftPaddingOffset();
            contentTop = getTopPaddingOffset();
            contentRight = getWidth() - getRightPaddingOffset();
            labelBottom = contentTop + labelHeight;
            labelOffsetY = 0;
            firstViewTop = 0;
            if (firstView != null) {
                firstViewTop = firstView.getTop();
            }
            // Push-up effect: when the next heading row sits partly under the floating label, the
            // label moves up by the overlap. Example: labelHeight 40 and firstViewTop 25 give
            // labelOffsetY -15, so the label spans -15 to 25 and ends where the real row starts.
            if (firstViewTop > 0 && firstViewTop < labelHeight) {
                labelOffsetY = firstViewTop - labelHeight;
            }

            if (null != labelItem) {
                labelText.setText(labelItem.author);
            }
            // At the very top of the list, with the first heading row below the top edge, nothing
            // is drawn over it.
            if (pos == 0 && firstViewTop > 0) {
                return;
            }
            // Measured and laid out on every frame, because the width and labelHeight can change
            // between draws.
            labelView.measure(View.MeasureSpec.makeMeasureSpec(contentRight - contentLeft, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(labelHeight, View.MeasureSpec.EXACTLY));
            labelView.layout(contentLeft, contentTop, contentRight, labelBottom);
            // The save/restore pair keeps the translation from affecting anything drawn after the
            // label.
            canvas.save();
            canvas.translate(0, labelOffsetY);
            labelView.draw(canvas);
            canvas.restore();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Records each event's coordinates before normal gesture detection, so getDownX and getRawY
     * reflect the latest event of any action, not only ACTION_DOWN.
     */
    public class LabelGestureDetector extends GestureDetector {

        public LabelGestureDetector(GestureDetector.OnGestureListener listener) {
            super(listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            downX = (int) ev.getX();
            downY = (int) ev.getY();
            rawY = (int) ev.getRawY();
            LOG.I("onTouchEvent", "onTouchEvent mDownY:" + downY + " mRawY:" + rawY);
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Tap handling on the label works only after this call, and it replaces any existing
     * OnTouchListener. When the detector reports an event as handled, the ListView's own
     * onTouchEvent is skipped for that event.
     */
    public void setListenerLabelCall(Task listenerLabel) {
        this.labelListener = listenerLabel;
        gestureDetector = new LabelGestureDetector(new TapGestureListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Adapter adapter = getAdapter();
            // A tap hits the floating label when its view-relative Y is above labelHeight; while
            // labelHeight is still -1, no tap inside the view matches. The list must also be
            // non-empty and sorted by author, otherwise the tap falls through to the default
            // handling.
            if (e.getY() < labelHeight) {
                if (labelListener != null && adapter != null && adapter.getCount() > 0) {
                    if (sortType == 2) {
                        labelListener.run2();
                        return true;
                    }
                }
            }
            return super.onSingleTapUp(e);
        }
    }


    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

}
