/*
 * Compound text field: inflates a layout with an EditText and a clear button, shows the button
 * only while deletion is enabled, the field is focused and not empty, and clears the text when it
 * is tapped. TextChangedWatcher and FocusListener keep the button in step with edits and focus,
 * and FocusListener forwards focus changes to a caller's listener. When the input type is exactly
 * TYPE_CLASS_PHONE, each edit is reformatted into space-separated 3-4-4 groups, kept in textValue.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

public class DeleteEditText extends RelativeLayout {

    private EditText editText;
    private View clearButton;

    private OnFocusChangeListener focusChangeListener;
    private boolean enabledDelete;
    private String textValue;

    public DeleteEditText(Context context) {
        super(context);
        initView();
    }

    public DeleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute index 1 of the styleable turns the clear button on or off, defaulting to on;
        // the array is recycled right after reading.
        TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.S, 0, 0);
        enabledDelete = a.getBoolean(1, true);
        a.recycle();
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.edittext_layout, this);
        clearButton = findViewById(R.id.clear);
        editText = findViewById(R.id.editText);
        editText.addTextChangedListener(new TextChangedWatcher());
        editText.setOnFocusChangeListener(new FocusListener());
        // Sets the initial button state; with no focus yet it starts hidden.
        updateClearButton();
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setSingleLine(boolean single) {
        editText.setSingleLine(single);
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Spaces are stripped, so a formatted phone number comes back as bare digits; getFormatText
     * keeps them.
     */
    public String getText() {
        String text = editText.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            text = text.replaceAll(" ", "");
        }
        return text;
    }

    public String getFormatText() {
        return editText.getText().toString();
    }

    public int getTextLength() {
        // textValue is set only by formatInput, so this is 0 unless the text goes through the
        // phone formatting.
        return TextUtils.isEmpty(textValue) ? 0 : textValue.length();
    }

    public void setInputType(int inputType) {
        try {
            editText.setInputType(inputType);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void setTextFoucsChangedListener(OnFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    public void setEnabelDelete(boolean enabelDelete) {
        this.enabledDelete = enabelDelete;
        updateClearButton();
    }

    public void addTextWatcher(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void setSelection(int index) {
        try {
            editText.setSelection(index);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    private void updateClearButton() {
        if (!enabledDelete) {
            clearButton.setVisibility(View.INVISIBLE);
        } else {
            clearButton.setVisibility(editText.isFocused() && editText.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
            // The clear listener is attached only when deletion is enabled; setText("") also fires
            // the watchers, which hide the button again.
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    editText.setText("");
                }
            });
        }
    }

    public void setMaxLength(int maxLength) {
        // Replaces any existing input filters with a single length limit.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setText(String text) {
        editText.setText(text);
    }

    // 电话号码格式化为 3-4-4 分组，最多 13 个字符
    private void formatInput(CharSequence currentSequence, int start, int before) {
        // Empty text clears textValue, so getTextLength returns 0.
        if (currentSequence == null || currentSequence.length() == 0) {
            textValue = null;
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < currentSequence.length(); i++) {
            // Indexes 3 and 8 are the separator slots of a formatted number, so whatever is there
            // is kept, even a space; spaces elsewhere are dropped.
            if (i == 3 || i == 8) {
                builder.append(currentSequence.charAt(i));
            } else if (currentSequence.charAt(i) == ' ') {
                continue;
            } else {
                builder.append(currentSequence.charAt(i));
            }
            // At 4 or 9 characters with a digit last, a space is inserted before that digit to
            // open the next group, so 13812345678 becomes 138 1234 5678.
            if (builder.length() == 4 || builder.length() == 9) {
                if (builder.charAt(builder.length() - 1) != ' ') {
                    builder.insert(builder.length() - 1, ' ');
                }
            }
        }
        // By default the cursor goes just after the edited character.
        int currentPos = start + 1;
        // setText below re-enters this method through the watcher; for 138 1234 5678 that pass
        // changes nothing and only stores textValue, ending the recursion.
        if (!builder.toString().equals(currentSequence.toString())) {
            if (builder.length() == 0) {
                return;
            }
            textValue = builder.toString();
            editText.setText(textValue);
            try {
                // Past the end the cursor goes to the last index; on a separator it skips over it
                // when typing (before 0) or stays before it when deleting; deleting another single
                // character leaves it at start. Example: typing the fourth digit of 1381 (start 3)
                // gives 138 1 with the cursor at 5.
                if (builder.length() <= start) {
                    currentPos = builder.length() - 1;
                } else {
                    if (builder.charAt(start) == ' ') {
                        if (before == 0) {
                            currentPos = start + 2;
                        } else {
                            currentPos = start;
                        }
                    } else if (before == 1) {
                        currentPos = start;
                    }
                }
                editText.setSelection(currentPos);
            } catch (Throwable e) {
                LOG.e(e);
            }
        } else {
            textValue = builder.toString();
            // Formatted text over 13 characters is cut to 13 with the cursor at the end; that
            // setText re-enters this method too.
            if (builder.length() > 13) {
                textValue = builder.substring(0, 13);
                editText.setText(textValue);
                editText.setSelection(13);
            }
        }
    }

    public class TextChangedWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (enabledDelete && editText.isFocused() && clearButton != null) {
                clearButton.setVisibility(s.length() > 0 ? VISIBLE : INVISIBLE);
            }
            // Formatting runs only when the input type equals TYPE_CLASS_PHONE exactly; combined
            // with other flags it is skipped.
            if (editText.getInputType() == InputType.TYPE_CLASS_PHONE) {
                formatInput(s, start, before);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    public class FocusListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean has) {
            // On focus the button follows the current text, losing focus always hides it, and the
            // caller's listener is called after that.
            if (enabledDelete && clearButton != null) {
                if (has) {
                    clearButton.setVisibility(editText.getText().length() > 0 ? VISIBLE : INVISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }
            if (focusChangeListener != null) {
                focusChangeListener.onFocusChange(view, has);
            }
        }

    }
}
