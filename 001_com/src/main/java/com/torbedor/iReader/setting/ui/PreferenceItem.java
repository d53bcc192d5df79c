/*
 * A two-line settings row preference showing a title, a summary and an optional divider. Values
 * from attributes or from setTitle and setSummary are stored in fields. onBindView finds the child
 * views and reapplies the stored values through the overrides, so both the base preference and the
 * row's own text views receive them.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torbedor.read.edu.R;

public class PreferenceItem extends Preference {
	
	private String title;
	private String summary;
	private boolean lineVisible;
	
	private View contentView;
	private TextView titleView;
	private TextView summaryView;
	private View lineView;
	
	public Context context;

	public PreferenceItem(Context c) {
		this(c, null);
	}
	
    public PreferenceItem(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        // Index 6 sets the title, 8 the divider flag and 9 the summary. The loop visits only
        // attributes that are present.
        TypedArray a = c.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.o1, defStyle, 0);
        final int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
            case 6:
                title = a.getString(attr);
                break;
            case 8:
                lineVisible = a.getBoolean(attr, false);
                break;

            case 9:
                summary = a.getString(attr);
                break;
            default:
                break;
            }
        }
        a.recycle();
        initLayout(c);
    }
    
    public PreferenceItem(Context c, AttributeSet attrs) {
    	this(c, attrs, 0);
    }
    
    private void initLayout(Context c) {
    	context = c;
    	setLayoutResource(R.layout.preference_item_two_line);
    }
    
    /**
     * Empty or null text is ignored, so a stored value is never cleared. The view is updated only
     * when one is bound.
     */
    private void setItemTitle(String t) {
    	if (!TextUtils.isEmpty(t)) {
    		title = t;
    		if (titleView != null) {
    			titleView.setText(t);
    		}
    	}
    }
    
    private void setItemSummary(String s) {
    	if (!TextUtils.isEmpty(s)) {
    		summary = s;
    		if (summaryView != null) {
    			summaryView.setText(s);
    		}
    	}
    }
    
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		setItemTitle(title.toString());
	}
  
	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
		// A null summary is passed on as null and then ignored by setItemSummary.
		setItemSummary(summary == null ? null : summary.toString());
	}
	
    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        contentView = view.findViewById(R.id.item_content);
        titleView = (TextView) view.findViewById(R.id.item_title);
        summaryView = (TextView) view.findViewById(R.id.item_summary);
        lineView = view.findViewById(R.id.item_line);
        // Reapplying the stored strings through the overrides also resets the base title and
        // summary to them on every bind.
        setTitle(title);
        setSummary(summary);
        setLineVisibility(lineVisible);
        // On API 27 and above, the content background and title color come from theme resources
        // and replace the layout's own.
        if (Build.VERSION.SDK_INT >= 27) {
            contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
            titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
        }
    }
    
    public void setLineVisibility(boolean visible) {
		lineVisible = visible;
		// Before the first bind only the flag is stored. GONE removes the divider's space
		// entirely.
		if (lineView != null) {
			if (visible) {
				lineView.setVisibility(View.VISIBLE);
			} else {
				lineView.setVisibility(View.GONE);
			}
		}
	}
    
}
