/*
 * A TextView that draws its own ellipsis when its last line is cut. After measuring, it replaces
 * the text with the part that fits plus a marker, and it keeps the full text so it can restore it
 * when the screen orientation changes. setText drops repeated calls with the same text and keeps
 * the shortened text from overwriting the remembered full one. Each applied text is passed,
 * together with this view, to ZyEditorHelper.initEmotDrawableCallback.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class ZyTextView extends TextView {

    /**
     * Orientation in effect when the text was last shortened.
     */
    private boolean ellipsizedLandscape;
    /**
     * Reused buffer for the shortened text; while it is non-empty, the view may be showing the
     * shortened version.
     */
    private SpannableStringBuilder editorText;
    private CharSequence originalText;
    /**
     * textApplied means a text has gone through super.setText since initFields; skipNextSetText
     * lets exactly one repeated text through.
     */
    private boolean textApplied;
    private boolean skipNextSetText;

    private Runnable relayoutTask = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    /**
     * Runs after the superclass constructor, so a setText during construction sees editorText as
     * null. textApplied is reset here.
     */
    private void initFields() {
        editorText = new SpannableStringBuilder();
        this.textApplied = false;
    }

    public ZyTextView(Context context) {
        super(context);
        initFields();
    }

    public ZyTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initFields();
    }

    public ZyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFields();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initFields();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int lineCount = getLineCount();
        if (lineCount > 0) {
            if (getLayout() != null) {
                Layout layout = getLayout();
                final int idx = lineCount - 1;
                // Offset within the last line where the ellipsis starts; a value above 0 means
                // that line was truncated.
                int ellipsisCount = layout.getEllipsisStart(idx);
                if (ellipsisCount > 0) {
                    // Absolute cut point; for example, a last line starting at 40 with the
                    // ellipsis at 12 keeps the first 52 characters.
                    int offset = getLayout().getLineStart(idx) + ellipsisCount;
                    editorText.clear();
                    editorText.append(getText().subSequence(0, offset));
                    // the ellipsis is padded with zero-width no-break spaces
                    editorText.append("...\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff");
                    // This goes through the overridden setText. Because the string differs from
                    // the original it is applied, but originalText still holds the full text.
                    setText(editorText);
                    ellipsizedLandscape = ZyEditorHelper.isLandscape();
                } else {
                    if (editorText != null && editorText.length() > 0) {
                        boolean landScape = ZyEditorHelper.isLandscape();
                        // The shortened text was cut for the old width, so it is restored once the
                        // orientation differs.
                        if (landScape != ellipsizedLandscape) {
                            // orientation changed: restore the full text and measure again
                            editorText.clear();
                            skipNextSetText = true;
                            // skipNextSetText makes this call apply even though the string equals
                            // originalText and textApplied is true.
                            setText(originalText);
                            // Layout is requested from a posted task, so it happens after this
                            // measure pass ends.
                            post(relayoutTask);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        String origString = text == null ? "" : text.toString();
        boolean apply = true;

        if (skipNextSetText) {
            skipNextSetText = false;
        } else if ((originalText == null ? "" : originalText.toString()).equals(origString) && textApplied) {
            apply = false;
        }
        if (apply) {
            // the ellipsized text must not replace the remembered original text
            if (editorText == null || !editorText.toString().equals(origString)) {
                originalText = text;
            }
            super.setText(text, type);
            textApplied = true;
            ZyEditorHelper.initEmotDrawableCallback(text, this);
        }
    }
}
