/*
 * A dialog that lays out an optional title, an optional message and a row of text buttons in code,
 * inside a root layout 280 dp wide. Callers set the title, message, buttons and button listener
 * before show(). Each show() rebuilds every child view from those fields, then sizes and places
 * the window from width, height and gravity. Each button carries its id as a view tag, and one
 * shared click handler forwards that id to the DialogInterface listener.
 */
package app.adui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.LOG;

import app.util.DeviceUtil;

/**
 * 弹窗控件
 */
public class ButtonDialog extends Dialog {

    public Context ownerContext;
    public LinearLayout rootLayout;

    public LinearLayout titleLayout;
    public LinearLayout buttonLayout;
    public LinearLayout buttonRow;
    public TextView titleView;
    public TextView messageView;
    public String messageText;
    public String titleText;
    public boolean hasTitle;
    public boolean hasMessage;

    public int height;
    public int width;

    public int[] buttonIds;
    public String[] buttonLabels;
    public DialogInterface.OnClickListener buttonListener;


    public ButtonDialog(Context context) {
        super(context);
        init(context);
    }

    public ButtonDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    public int gravity;
    public int animationRes;

    /**
     * Both constructors call this. requestWindowFeature has to run before content is added, which
     * is why it comes before addContentView. Gravity starts as CENTER.
     */
    public void init(Context context) {
        gravity = Gravity.CENTER;
        this.ownerContext = context;
        try {
            // Any exception here is swallowed so construction continues.
            setCanceledOnTouchOutside(true);
        } catch (Exception e) {
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        rootLayout = new LinearLayout(context);
        // The width is fixed at 280 dp; -2 is WRAP_CONTENT for the height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DeviceUtil.dp2px(context, 280), -2);
        addContentView(rootLayout, layoutParams);
    }

    /**
     * Recreates all child views on every call and clears rootLayout first, so text, buttons and
     * visibility match the current fields and views from an earlier build are dropped.
     */
    @SuppressLint("RtlHardcoded")
    public void buildViews(Context context) {
        titleLayout = new LinearLayout(context);
        buttonRow = new LinearLayout(context);
        buttonLayout = new LinearLayout(context);

        titleView = new TextView(context);
        messageView = new TextView(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams2.gravity = Gravity.CENTER;
        layoutParams3.gravity = Gravity.CENTER;

        rootLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);

        // On API 19 and up the title gets its own copy of the params; below that it keeps the
        // original object.
        if (android.os.Build.VERSION.SDK_INT >= 19)
            layoutParams = new LinearLayout.LayoutParams(layoutParams);
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        layoutParams.leftMargin = DeviceUtil.dp2px(context, 10);

        titleView.setLayoutParams(layoutParams);
        titleView.setPadding(0, DeviceUtil.dp2px(context, 8), 0, DeviceUtil.dp2px(context, 8));
        titleView.setSingleLine();
        titleView.setTextColor(0xFFE8554D);
        titleView.setTextSize(16f);
        // A null or empty title is shown as empty text.
        titleView.setText(TextUtils.isEmpty(titleText) ? "" : titleText);

        // 低版本下复用同一个布局参数对象
        if (android.os.Build.VERSION.SDK_INT >= 19)
            layoutParams2 = new LinearLayout.LayoutParams(layoutParams);
        else
            layoutParams2 = layoutParams;
        layoutParams2.gravity = Gravity.CENTER;
        layoutParams2.leftMargin = DeviceUtil.dp2px(context, 20);
        layoutParams2.rightMargin = DeviceUtil.dp2px(context, 20);

        messageView.setLayoutParams(layoutParams2);
        messageView.setPadding(0, DeviceUtil.dp2px(context, 10), 0, DeviceUtil.dp2px(context, 10));
        messageView.setTextColor(0xFF333333);
        messageView.setTextSize(16F);
        messageView.setText(TextUtils.isEmpty(messageText) ? "" : messageText);

        if (android.os.Build.VERSION.SDK_INT >= 19)
            layoutParams3 = new LinearLayout.LayoutParams(layoutParams);
        else
            layoutParams3 = layoutParams;
        // Below API 19 this is the same object the title and message use. After these lines all
        // three share gravity CENTER, weight 1 and 10 dp side margins.
        layoutParams3.gravity = Gravity.CENTER;
        layoutParams3.weight = 1;
        layoutParams3.leftMargin = DeviceUtil.dp2px(context, 10);
        layoutParams3.rightMargin = DeviceUtil.dp2px(context, 10);

        // Buttons are built only when both arrays are set. The loop stops at the shorter array and
        // skips empty labels. For example, ids {1,2,3} with labels {"OK",""} give one button
        // tagged 1.
        if (buttonIds != null && buttonLabels != null) {
            for (int index = 0; index < buttonIds.length; index++) {
                if (index >= buttonLabels.length)
                    break;
                if (!TextUtils.isEmpty(buttonLabels[index])) {
                    TextView button = new TextView(context);
                    // Every button shares this one params object with weight 1.
                    button.setLayoutParams(layoutParams3);
                    button.setText(buttonLabels[index]);
                    button.setGravity(Gravity.CENTER);
                    button.setPadding(0, DeviceUtil.dp2px(context, 10), 0, DeviceUtil.dp2px(context, 10));
                    button.setTag(buttonIds[index]);
                    button.setTextColor(0xFF333333);
                    if (buttonClickHandler != null)
                        button.setOnClickListener(buttonClickHandler);
                    buttonRow.addView(button);
                }
            }
        }

        titleLayout.addView(titleView);
        buttonLayout.addView(messageView);

        rootLayout.removeAllViews();
        rootLayout.addView(titleLayout);
        rootLayout.addView(buttonLayout);
        rootLayout.addView(buttonRow);

        rootLayout.setBackgroundColor(0xFFffffff);

        // hasTitle and hasMessage become true only through setTitle and setMessage with non-empty
        // text. Nothing here resets them.
        if (!hasTitle)
            titleLayout.setVisibility(View.GONE);
        if (!hasMessage)
            buttonLayout.setVisibility(View.GONE);
    }

    /**
     * The arrays are stored by reference and take effect at the next buildViews, which means the
     * next show().
     */
    public void setButtons(int[] buttonIds, String[] buttonLabels) {
        this.buttonIds = buttonIds;
        this.buttonLabels = buttonLabels;
    }

    /**
     * Null or empty text is ignored and any earlier message stays. If the views already exist,
     * they are updated at once.
     */
    public void setMessage(String viewText) {
        if (!TextUtils.isEmpty(viewText)) {
            messageText = viewText;
            hasMessage = true;
            if (buttonLayout != null)
                buttonLayout.setVisibility(View.VISIBLE);
            if (messageView != null)
                messageView.setText(viewText);
        }
    }

    public void setButtonListener(DialogInterface.OnClickListener onClickListener) {
        buttonListener = onClickListener;
    }

    /**
     * The base Dialog always receives the title. An empty title leaves the earlier titleText and
     * hasTitle as they were.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // A non-empty title is kept as plain text for later rebuilds.
        if (!TextUtils.isEmpty(title)) {
            titleText = title.toString();
            hasTitle = true;
            if (titleLayout != null)
                titleLayout.setVisibility(View.VISIBLE);

            if (titleView != null)
                titleView.setText(title);
        }
    }

    /**
     * buildViews runs even when the dialog is already showing, which replaces its content. Window
     * size, gravity and animation are applied only when the dialog is not yet showing.
     */
    @Override
    public void show() {
        buildViews(ownerContext);
        if (!isShowing()) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // Width 0 means unset: centered dialogs wrap content, any other gravity fills the
            // width. Height 0 falls back to wrap content.
            if (width != 0)
                layoutParams.width = width;
            else {
                layoutParams.width = gravity == Gravity.CENTER ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT;
            }
            if (height != 0)
                layoutParams.height = height;
            else {
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }

            // Gravity is CENTER unless a caller changed the public field.
            layoutParams.gravity = gravity;
            getWindow().setAttributes(layoutParams);
            try {
                // An animationRes of 0 keeps the default window animation. A failure is logged and
                // the dialog still shows.
                if (animationRes != 0) {
                    getWindow().setWindowAnimations(animationRes);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        super.show();
    }

    /**
     * Clicks on views without an Integer tag, or made with no listener set, are ignored. The tag
     * becomes the "which" argument, so ids from setButtons reach the listener unchanged.
     */
    public View.OnClickListener buttonClickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag != null && tag instanceof Integer && buttonListener != null)
                buttonListener.onClick(ButtonDialog.this, (Integer) tag);
        }
    };

}
