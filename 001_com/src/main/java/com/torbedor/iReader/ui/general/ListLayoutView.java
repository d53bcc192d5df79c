/*
 * Shows a BaseAdapter's items, up to an optional count cap, as stacked children of a vertical
 * LinearLayout. Each adapter onChanged rebuilds all children through populateViews, so nothing
 * appears until the adapter reports a change. onMeasure sums child heights with an optional limit,
 * and child click handlers forward taps with the child's position.
 */
package com.torbedor.iReader.ui.general;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class ListLayoutView extends LinearLayout {

    private BaseAdapter adapter = null;
    private final DataSetObserver dataSetObserver;
    private AdapterView.OnItemClickListener onItemClickListener = null;
    /**
     * -1 means no cap on how many adapter items become children.
     */
    private int maxItemCount = -1;
    /**
     * Zero or below disables the height limit in onMeasure.
     */
    private int maxHeight = -1;

    public ListLayoutView(final Context context) {
        this(context, null);
    }

    public ListLayoutView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                populateViews();
            }
        };
    }

    private void populateViews() {
        removeAllViews();
        int count = 0;
        if (adapter.getCount() == 0) {
            count = 0;
        } else {
            // With 10 items and a cap of 3 the count is 3, with 2 items it is 2, and with a cap of
            // -1 every item is used.
            if (adapter.getCount() < maxItemCount || maxItemCount == -1) {
                count = adapter.getCount();
            } else {
                count = maxItemCount;
            }
        }
        for (int i = 0; i < count; i++) {
            // A null convert view makes the adapter build a fresh view; the index goes into the
            // tag so the click handler can report it.
            final View child = adapter.getView(i, null, this);
            child.setTag(i);
            if (onItemClickListener != null) {
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The field is read at click time, so clearing the listener later silences
                        // handlers that stay attached.
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(null, child, ((Integer) child.getTag()).intValue(), 0L);
                        }
                    }
                });
            }
            addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int height = getPaddingTop() + getPaddingBottom();
        int width = getPaddingLeft() + getPaddingRight();
        if (getChildCount() > 0) {
            int tempH = height;
            int tempW = width;
            int childHeightSpec = heightMeasureSpec;
            // Under AT_MOST, children are measured UNSPECIFIED so each reports its natural height,
            // with the running total passed as height already used.
            if (MeasureSpec.AT_MOST == MeasureSpec.getMode(heightMeasureSpec)) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                measureChildWithMargins(child, widthMeasureSpec, 0, childHeightSpec, height);
                // With maxHeight 100, no padding and 40-pixel children, the first pass gives 40
                // and 80 is under the limit; the second gives 80, and 120 exceeds it, so the
                // measured height is 80.
                tempH = child.getMeasuredHeight();
                height += tempH;
                width = Math.max(width, child.getMeasuredWidth() + tempW);
                // stop measuring further children once the height limit would be exceeded
                if (maxHeight > 0 && maxHeight < height + tempH) {
                    break;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Hands each child back to the adapter as the convert view; the returned view is not added, so
     * only changes written into the passed view show.
     */
    public void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            adapter.getView(i, getChildAt(i), this);
        }
    }

    /**
     * The cap applies at the next data change, since neither overload rebuilds children.
     */
    public void setAdapter(final BaseAdapter adapter, int maxItemCount) {
        setAdapter(adapter);
        this.maxItemCount = maxItemCount;
    }

    public void setAdapter(final BaseAdapter adapter) {
        // Unregistering keeps a replaced adapter's changes from rebuilding this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(dataSetObserver);
    }

    public void setMaxHeight(final int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        // Children built later get handlers in populateViews, which reads the same field.
        if (onItemClickListener != null && getChildCount() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (ListLayoutView.this.onItemClickListener != null) {
                            ListLayoutView.this.onItemClickListener.onItemClick(null, child, ((Integer) child.getTag()).intValue(), 0L);
                        }
                    }
                });
            }
        }
    }
}
