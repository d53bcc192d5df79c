/*
 * A bottom input bar for danmu. It inflates cartoon_danmu_input_layout, puts a thin gradient strip
 * above it, and forwards clicks on the text field, the publish button and the bubble-style icon to
 * listeners given through the three setters. setInputText pushes text into the field and enables
 * publishing only when there is text. The bubble icon follows BubbleManager's current selection
 * each time initView or setInputText runs.
 */
package com.torbedor.iReader.cartoon.danmu.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.danmu.Util.BubbleManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class DanmuEditView extends LinearLayout implements View.OnClickListener {

    private ImageView bubbleIcon;
    private TextView publishButton;
    private TextView editText;
    private View.OnClickListener publishListener;
    private View.OnClickListener editClickListener;
    private View.OnClickListener bubbleListener;


    public DanmuEditView(Context context) {
        super(context);
        initView();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
        inflate(getContext(), R.layout.cartoon_danmu_input_layout, this);
        // The gradient runs from the given color at the bottom to transparent at the top; inserted
        // at index 0 with dp_6 height, it sits above the inflated content in this vertical layout.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x19000000, Color.TRANSPARENT});
        View gradient = new View(getContext());

        gradient.setBackgroundDrawable(gradientDrawable);

        int height = APP.getResources().getDimensionPixelSize(R.dimen.dp_6);
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);

        addView(gradient, 0, params);
        // The bar asks for full width and a fixed height of 58 dp.
        setLayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel(getResources(), 58)));
        editText = (TextView) findViewById(R.id.cartoon_danmu_edit);
        publishButton = (TextView) findViewById(R.id.cartoon_danmu_edit_commit);
        bubbleIcon = (ImageView) findViewById(R.id.danmu_style_btn);

        publishButton.setOnClickListener(this);
        editText.setOnClickListener(this);
        bubbleIcon.setOnClickListener(this);
        // A bubble id of "0" shows the unselected icon; any other id shows the selected one.
        bubbleIcon.setImageResource("0".equals(BubbleManager.getInstance().getCurrentSelectBubbleId()) ? R.drawable.icon_bubble_unselect : R.drawable.icon_bubble_selected);
    }

    public String getContent() {
        return editText.getText().toString();
    }

    public void setInputText(String content) {
        // Null or empty text clears the field and disables publish, so an empty danmu cannot be
        // sent from this button.
        if (TextUtils.isEmpty(content)) {
            publishButton.setEnabled(false);
            editText.setText("");
        } else {
            publishButton.setEnabled(true);
            editText.setText(content);
        }
        // Refreshed here because the bubble selection can change after construction.
        bubbleIcon.setImageResource("0".equals(BubbleManager.getInstance().getCurrentSelectBubbleId()) ? R.drawable.icon_bubble_unselect : R.drawable.icon_bubble_selected);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch so that presses on empty parts of the bar do not reach views behind
        // it.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Routes by the identity of the clicked view; a click without a registered listener does
        // nothing.
        if (v == publishButton && publishListener != null) {
            publishListener.onClick(v);
        } else if (v == editText && editClickListener != null) {
            editClickListener.onClick(v);
        } else if (v == bubbleIcon && bubbleListener != null) {
            bubbleListener.onClick(v);
        }
    }

    public void setBubbleSwitchListener(OnClickListener l) {
        bubbleListener = l;
    }

    public void setDanmuEditClickListener(OnClickListener listener) {
        editClickListener = listener;
    }

    public void setPublishClickListener(OnClickListener listener) {
        publishListener = listener;
    }

    public DanmuEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DanmuEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DanmuEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }
}
