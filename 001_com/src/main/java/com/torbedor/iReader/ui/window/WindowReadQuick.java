/*
 * Builds a transparent bottom bar with three search buttons tagged "search", "pre" and "next" that
 * share one click listener, and narrows touch hits to the first button's horizontal span.
 * setSearchRectListener must be called before build, because build hands mClickListener to the
 * buttons.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbedor.read.edu.R;

public class WindowReadQuick extends WindowBase {

    private ImageView searchQuickView;

    private ImageView searchPrevView;

    private ImageView searchNextView;

    public WindowReadQuick(Context context) {
        super(context);
    }

    public WindowReadQuick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadQuick(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void build(int left) {
        setButtomBackground(R.drawable.transparent);
        super.build(left);
        enableAnimation();
        ViewGroup setContentView = (ViewGroup) mInflater.inflate(R.layout.pop_read_search_quick, null);
        searchQuickView = (ImageView) setContentView.findViewById(R.id.search_quick);
        searchPrevView = (ImageView) setContentView.findViewById(R.id.search_prev);
        searchNextView = (ImageView) setContentView.findViewById(R.id.search_next);

        searchQuickView.setTag("search");
        searchPrevView.setTag("pre");
        searchNextView.setTag("next");

        searchQuickView.setOnClickListener(mClickListener);
        searchPrevView.setOnClickListener(mClickListener);
        searchNextView.setOnClickListener(mClickListener);
        addButtom(setContentView);
    }

    /**
     * A point counts as inside only when the base window contains it and x lies strictly between
     * searchQuickView's left and right edges; y is not checked again, and a point outside the base
     * area gives false.
     */
    @Override
    public boolean contains(float x, float y) {
        boolean is = super.contains(x, y);
        if (is) {
            // in searchQuickView
            if (x > searchQuickView.getLeft() && x < searchQuickView.getRight()) {
                return true;
            } else {
                return false;
            }
        } else {
            return is;
        }
    }

    public OnClickListener mClickListener;

    public void setSearchRectListener(View.OnClickListener listener) {
        mClickListener = listener;
    }
}
