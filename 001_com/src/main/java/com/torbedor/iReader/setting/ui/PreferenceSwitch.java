/*
 * Renders a SwitchPreference with a custom layout holding a SwitchCompat, a title and an optional
 * divider line. Title and line visibility come from styled attributes or setters, are kept in
 * fields, and are applied to the views in onBindView. Toggles on the switch go through
 * CheckedListener, which first asks the preference's change listener and then either commits the
 * new state or flips the switch back.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.torbedor.read.edu.R;

public class PreferenceSwitch extends SwitchPreference {

    private SwitchCompat switchButton;
    public  Context    context;
    private View       lineView;
    private View       contentView;
    private TextView   titleView;
    private int priority;
    /**
     * One listener instance is reused across binds so it can be detached and reattached around the
     * programmatic setChecked in onBindView.
     */
    private final CheckedListener checkedListener;
    private boolean checkVisible;
    private boolean lineVisible;
    private String title;

    public PreferenceSwitch(Context context) {
        this(context, null);
    }

    public PreferenceSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.checkedListener = new CheckedListener();
        this.checkVisible = true;
        TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.o1, defStyle, 0);
        int N = a.getIndexCount();
        // Walks only the attributes set in XML; index 6 supplies the title and index 8 the line
        // flag, which defaults to false.
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 6:
                    title = a.getString(6);
                    break;
                case 8:
                    lineVisible = a.getBoolean(attr, false);
                    break;
            }
        }
        // Recycling hands the TypedArray back to the framework, so it must not be read after this
        // point.
        a.recycle();
        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        setLayoutResource(R.layout.preference_switch);
    }

    public SwitchCompat getSwitchButton() {
        return this.switchButton;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        contentView = view.findViewById(R.id.item_content);
        titleView = view.findViewById(R.id.item_title);
        this.switchButton = view.findViewById(R.id.switch_button);
        // INVISIBLE keeps the switch's space in the row even when hidden.
        this.switchButton.setVisibility(this.checkVisible ? View.VISIBLE : View.INVISIBLE);
        this.lineView = view.findViewById(R.id.item_line);
        setTitle(this.title);
        // The listener is removed while the switch is synced to the stored value, so the sync does
        // not ask the change listener; it is added back afterwards.
        this.switchButton.setOnCheckedChangeListener(null);
        this.switchButton.setChecked(isChecked());
        setLineVisibility(this.lineVisible);
        this.switchButton.setOnCheckedChangeListener(checkedListener);
        // From API 27, the row background and title color come from these theme resources.
        if (Build.VERSION.SDK_INT >= 27) {
            contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
            titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
        }
    }

    public void setCheckVisible(boolean visible) {
        this.checkVisible = visible;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (isChecked() != checked) {
            this.switchButton.setChecked(checked);
        }
    }

    public void setLineVisibility(boolean visibility) {
        // Stored so the value also applies at the next bind; a hidden line uses GONE and takes no
        // space.
        this.lineVisible = visibility;
        if (this.lineView != null) {
            if (visibility) {
                this.lineView.setVisibility(View.VISIBLE);
            } else {
                this.lineView.setVisibility(View.GONE);
            }
        }
    }

    public void setTitle(String title) {
        // Null or empty titles are ignored and the previous title stays.
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
            if (this.titleView != null) {
                this.titleView.setText(this.title);
            }
        }
    }

    /**
     * Static bridge to the protected callChangeListener, so the inner listener can consult the
     * preference's change listener; false means the new value is refused.
     */
    public static boolean dispatchChange(PreferenceSwitch preferenceSwitch, Object newValue) {
        return preferenceSwitch.callChangeListener(newValue);
    }

    public class CheckedListener implements CompoundButton.OnCheckedChangeListener {
        private CheckedListener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // On refusal the switch is set back, which runs this method again with the reversed
            // value.
            if (!PreferenceSwitch.dispatchChange(PreferenceSwitch.this, Boolean.valueOf(isChecked))) {
                buttonView.setChecked(!isChecked);
            } else {
                PreferenceSwitch.this.setChecked(isChecked);
            }
        }
    }

    /**
     * Keeps the framework title and the custom title view in step.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setTitle(title.toString());
    }
}
