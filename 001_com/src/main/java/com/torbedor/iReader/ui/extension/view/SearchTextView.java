/*
 * A TextView whose setSearchKeyWords puts the result of Util.searchKeyWords2Html for a key and
 * some content into the view's text.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

public class SearchTextView extends TextView {
    private Paint paint;

    public SearchTextView(Context context) {
        super(context);
    }

    public SearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SearchTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * The helper receives both the keyword and the full text, and its return value becomes the
     * displayed text unchanged.
     */
    public void setSearchKeyWords(String key, String content) {
        setText(Util.searchKeyWords2Html(key, content));
    }
}
