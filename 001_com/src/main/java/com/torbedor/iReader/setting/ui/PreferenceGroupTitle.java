/*
 * A preference used as a section header in a settings list, drawn either as a titled header or as
 * a plain divider. The kind is read from attributes once in the constructor and picks the layout.
 * Only the header kind looks up a text view at bind, and that view then receives the stored title.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torbedor.read.edu.R;

public class PreferenceGroupTitle extends Preference {
    
    private String title;
    private int  type;
    
    public static final int TYPE_DIVIDER = 0;
    public static final int TYPE_TITLE = 1;
    
    private TextView titleView;
    
    public Context context;

    public PreferenceGroupTitle(Context c) {
        this(c, null);
    }
    
    public PreferenceGroupTitle(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        // Index 6 sets the title and index 7 sets the type. When the type attribute is absent, the
        // int field keeps 0, which is TYPE_DIVIDER.
        TypedArray a = c.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.o1, defStyle, 0);
        final int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
            case 6:
                title = a.getString(attr);
                break;
            case 7:
            	type = a.getInt(attr, TYPE_DIVIDER);
            	break;
            default:
                break;
            }
        }
        a.recycle();
        initLayout(c);
    }
    
    public PreferenceGroupTitle(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }
    
    private void initLayout(Context c) {
    	context = c;
    	// The layout is fixed here at construction, and there is no type setter. Any value other
    	// than TYPE_TITLE gets the divider layout.
    	if (type == TYPE_TITLE) {
    		setLayoutResource(R.layout.preference_group_title);
    	} else {
    		setLayoutResource(R.layout.preference_group_divider);
    	}
    }
    
    /**
     * An overload of the base setTitle(CharSequence), not an override: String arguments land here
     * and do not update the base title. Empty input is ignored.
     */
    public void setTitle(String t) {
        if (!TextUtils.isEmpty(t)) {
        	title = t;
            if (titleView != null) {
            	titleView.setText(t);
            }
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // Divider rows never look up a text view, so for them setTitle only stores the text.
        if (type == TYPE_TITLE) {
        	titleView = (TextView) view.findViewById(R.id.setting_group_title);
        	setTitle(title);
        }
    }
    
}
