/*
 * A ListView that, under sort type 2, draws a pinned header across its top edge and routes taps on
 * that strip to a listener. Rows carry their BookFile as tag, and rows whose item reports
 * isLoaded() act as group labels. dispatchDraw takes the header height from the first visible
 * label row and lets that row push the header upward. The header text is the author of the label
 * item the adapter finds before the top row. setListenerLabelCall installs a gesture detector
 * whose single-tap handler calls the listener's run2(). Exceptions during drawing and touch
 * dispatch are caught so they do not escape these methods.
 */
package com.torbedor.iReader.local.ui;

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

import com.torbedor.iReader.local.item.LocalFileAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import app.core.BookFile;
import app.core.Task;

public class LocalListView extends ListView {
    private LocalFileAdapter adapter;
    /**
     * Stays -1 until dispatchDraw first finds a label row, so no tap position counts as inside the
     * strip before then. Afterwards it keeps the last measured height even when no label row is
     * visible.
     */
    private int labelHeight = -1;
    private int sortType;
    private BookFile labelItem;
    private LayoutInflater inflater = null;
    private int labelLeft, labelRight;
    private int labelTop, labelBottom;
    private int labelOffsetY;
    private LabelGestureDetector gestureDetector;
    private Task labelListener;
    private TextView labelText;
    private View labelView, pinnedView;
    private int pinnedTop;

    public LocalListView(Context context) {
        super(context);
        initLabel(context);
    }

    /**
     * Static accessors the inner gesture classes use to read this list's private state.
     */
    public static Task getLabelListener(LocalListView localListView) {
        return localListView.labelListener;
    }

    public static int getLabelHeightOf(LocalListView localListView) {
        return localListView.labelHeight;
    }

    public static int getSortType(LocalListView localListView) {
        return localListView.sortType;
    }

    public static LabelGestureDetector getGestureDetector(LocalListView localListView) {
        return localListView.gestureDetector;
    }

    @SuppressLint("InflateParams")
    private void initLabel(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        labelView = inflater.inflate(R.layout.file_browser_label_layout, null);
        labelText = (TextView) labelView.findViewById(R.id.file_list_label_text);
        labelView.setTag(labelView);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The header is drawn only for sort type 2 and a list with visible rows.
        if (sortType == 2 && getChildCount() > 0) {
            try {
                int count = getChildCount();
                pinnedView = null;
                for (int i = 0; i < count; i++) {
                    View view = getChildAt(i);
                    labelItem = (BookFile) view.getTag();
                    // The first visible label row's top decides how far the header is pushed, and
                    // its height becomes the header height.
                    if (labelItem.isLoaded()) {
                        pinnedView = view;
                        labelHeight = view.getMeasuredHeight();
                        break;
                    }
                }
                adapter = (LocalFileAdapter) getAdapter();
                labelItem = (BookFile) getChildAt(0).getTag();
                labelItem = adapter.findLabelBefore(labelItem);
                labelLeft = getLeftPaddingOffset();
                labelTop = getTopPaddingOffset();
                labelRight = getWidth() - getRightPaddingOffset();
                labelBottom = labelTop + labelHeight;
                labelOffsetY = 0;
                pinnedTop = null != pinnedView ? pinnedView.getTop() : 0;
                // When the next label row sits partly under the header, the header shifts up by
                // the overlap. With labelHeight 40 and pinnedTop 25 it is drawn 15 px higher, so
                // the two meet edge to edge.
                if (pinnedTop > 0 && pinnedTop < labelHeight) {
                    labelOffsetY = pinnedTop - labelHeight;
                }
                // At the very top of the list, with a label row starting below the top edge, no
                // header is drawn.
                if (getFirstVisiblePosition() == 0 && pinnedTop > 0) return;
                if (labelItem != null) labelText.setText(labelItem.author);
                // The label view has no parent, so it is measured and laid out by hand on each
                // pass before drawing.
                labelView.measure(View.MeasureSpec.makeMeasureSpec(labelRight - labelLeft, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(labelHeight, View.MeasureSpec.EXACTLY));
                labelView.layout(labelLeft, labelTop, labelRight, labelBottom);
                // save and restore confine the translation to the header so later drawing is not
                // offset.
                canvas.save();
                canvas.translate(0, labelOffsetY);
                labelView.draw(canvas);
                canvas.restore();
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled;
        try {
            handled = super.dispatchTouchEvent(ev);
        } catch (Throwable t) {
            return true;
        }
        return handled;
    }

    public int getLabelHeight() {
        return labelHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    public void setListenerLabelCall(Task labelListener) {
        this.labelListener = labelListener;
        // Taps are detected only after this call, which creates the detector and sends every touch
        // through it first.
        gestureDetector = new LabelGestureDetector(new TapGestureListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true keeps the list from handling the event. That happens when
                // onSingleTapUp consumes a tap on the label strip, so no row click follows.
                return getGestureDetector(LocalListView.this).onTouchEvent(event);
            }
        });
    }

    public void setSortType(int type) {
        this.sortType = type;
    }

    public LocalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabel(context);
    }

    public LocalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLabel(context);
    }

    public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Adapter adapter = getAdapter();
            float downY = e.getY();
            // A tap counts only when it lands within labelHeight of the list's top, a listener is
            // set, the list has items and sort type 2 is active.
            if (downY < getLabelHeightOf(LocalListView.this) && getLabelListener(LocalListView.this) != null) {
                if (adapter != null && adapter.getCount() > 0 && getSortType(LocalListView.this) == 2) {
                    getLabelListener(LocalListView.this).run2();
                    return true;
                }
            }
            return super.onSingleTapUp(e);
        }
    }

    public class LabelGestureDetector extends GestureDetector {
        public LabelGestureDetector(OnGestureListener listener) {
            super(listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }
    }

}
