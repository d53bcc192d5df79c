/*
 * An EditText that passes every text change, after the base handling, to a TextChangeListener set
 * from outside, handing itself over so the listener can tell which field changed.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ViewEditText extends EditText {

    private BookListDetailAdapter.TextChangeListener listener;

    public ViewEditText(Context context) {
        super(context);
    }

    public ViewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The base constructor can report text changes before setListener has run, while the field
        // is still null.
        if (listener != null) {
            listener.onTextChanged(this, text);
        }
    }

    public void setListener(BookListDetailAdapter.TextChangeListener listener) {
        this.listener = listener;
    }
}
