package com.torbedor.iReader.local.fileindex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.OverScrollListView;
import com.torbedor.read.edu.R;

import app.core.StorageDateUtil;
import app.core.LocalBookItem;
import app.core.Task;

public class FileIndexListView extends OverScrollListView {
    public Task labelListener;
    private LayoutInflater inflater = null;
    private FileIndexAdapter indexAdapter;
    private int sortType;
    private TextView labelText;
    private View labelLine;
    private View labelView;
    private LocalBookItem currentItem;
    private int labelHeight = -1;
    private int labelOffsetY;
    private int labelBottom;
    private int contentLeft;
    private int contentRight;
    private int contentTop;
    private int pinnedTop;
    private LabelGestureDetector labelGestureDetector;
    private ListAdapter listAdapter;
    private int rawY;
    private int downX;
    private int downY;

    public FileIndexListView(Context context) {
        super(context);
        initLabelView(context);
    }

    public FileIndexListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLabelView(context);
    }

    public FileIndexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabelView(context);
    }

    @SuppressLint("InflateParams")
    private void initLabelView(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        labelView = inflater.inflate(
                R.layout.file_browser_label_layout_index, null);
        labelText = (TextView) labelView
                .findViewById(R.id.file_list_label_text);
        labelLine = labelView.findViewById(R.id.file_list_label_line);
        labelLine.setVisibility(View.INVISIBLE);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // 排序类型为 3 时不绘制悬停标头
        if (sortType == 3 || getChildCount() <= 0) {
            return;
        }

        try {
            indexAdapter = (FileIndexAdapter) getAdapter();
            int firstVisibleIndex = getFirstVisiblePosition();
            currentItem = indexAdapter.getItem(firstVisibleIndex);

            int count = getChildCount();
            View nextItemView = null;
            for (int i = 0; i < count; i++) {
                View v = getChildAt(i);
                Object tag = v.getTag();
                boolean result = tag instanceof FileIndexAdapter.LabelHolder;
                if (result) {
                    labelHeight = v.getMeasuredHeight();
                    nextItemView = v;
                    break;
                }
            }

            contentLeft = getLeftPaddingOffset();
            contentTop = getTopPaddingOffset();
            contentRight = getWidth() - getRightPaddingOffset();
            labelBottom = contentTop + labelHeight;

            labelOffsetY = 0;
            pinnedTop = nextItemView == null ? 0 : nextItemView.getTop();
            if (pinnedTop > 0 && pinnedTop < labelHeight) {
                labelOffsetY = pinnedTop - labelHeight;
            }

            if (currentItem != null) {
                char ch = currentItem.separator;
                String label;
                if (ch <= '\u0004' && ch >= '\u0001') {
                    label = StorageDateUtil.getRangeLabel(ch);
                } else {
                    label = String.valueOf(ch);
                }
                labelText.setText(label);
            }

            if (firstVisibleIndex == 0 && pinnedTop > 0) {
                return;
            }

            labelView.measure(
                    View.MeasureSpec.makeMeasureSpec(contentRight - contentLeft, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(labelHeight, View.MeasureSpec.EXACTLY));
            labelView.layout(contentLeft, contentTop, contentRight, labelBottom);
            canvas.save();
            canvas.translate(0, labelOffsetY);
            labelView.draw(canvas);
            canvas.restore();

        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public int getDownX() {
        return downX;
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    public int getRawY() {
        return rawY;
    }

    public String getSortName() {
        return sortType == 1 ? "按时间" : "按名称";
    }

    public int getSortType() {
        return sortType;
    }

    public void setListenerLabelCall(Task pinnedCall) {
        labelListener = pinnedCall;
        labelGestureDetector = new LabelGestureDetector(new LabelTapListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return labelGestureDetector.onTouchEvent(event);
            }
        });
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    /**
     * 为ListView设置数据源.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        super.setAdapter(adapter);
    }

    public class LabelTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Adapter adapter = getAdapter();
            if (e.getY() < labelHeight) {
                if (labelListener != null && adapter != null
                        && adapter.getCount() > 0) {
                    if (sortType == 2) {
                        labelListener.run2();
                        return true;
                    }
                    e.setAction(MotionEvent.ACTION_CANCEL);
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
            downX = (int) ev.getX();
            downY = (int) ev.getY();
            rawY = (int) ev.getRawY();

            LOG.I("onTouchEvent", "onTouchEvent mDownY:" + downY + " mRawY:" + rawY);
            return super.onTouchEvent(ev);
        }
    }

}
