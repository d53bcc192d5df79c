/*
 * A settings row preference with a title, a summary, a right-side icon, an optional divider and a
 * pressed/normal background whose corners can be rounded. Values come from attributes or setters
 * and are stored in fields. onBindView looks up the child views, reapplies the stored values and
 * calls the optional BindListener. It then sets the title color on API 27+ when the preference is
 * enabled, and builds the background last. Setters called while no view is bound only store their
 * value for the next bind.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbedor.iReader.View.box.ZyCompatTextView;
import com.torbedor.read.edu.R;

public class PreferenceRightIcon extends Preference {
	
	private String title;
	private String summary;
	/**
	 * Stays 0 when the icon attribute is absent, and that 0 is still passed to setImageResource at
	 * bind.
	 */
	private int rightIconRes;
	/**
	 * A positive value overrides the four per-corner radii in createShape.
	 */
	private float cornerRadius = 0;
	private boolean lineVisible;
	
	private float cornerTopLeft = 0;
    private float cornerTopRight = 0;
    private float cornerBottomRight = 0;
    private float cornerBottomLeft = 0;
	
	private View contentView;
	private ZyCompatTextView titleView;
	private TextView summaryView;
	private ImageView iconView;
	private View lineView;
	
	/**
	 * Called from onBindView after the stored values are applied and before the title color and
	 * background.
	 */
	public BindListener bindListener;
	public Context context;
	
	public PreferenceRightIcon(Context c) {
		this(c, null);
	}

	public PreferenceRightIcon(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		// Indexes 0–4 set the corners, 5 the icon, 6 the title, 8 the divider flag and 9 the
		// summary. The loop visits only attributes that are present.
		TypedArray a = c.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.o1, defStyle, 0);
		final int n = a.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
			case 0:
				cornerRadius = a.getDimension(attr, 0);
				break;
			case 1:
				cornerBottomRight = a.getDimension(attr, 0);
				break;
			case 2:
				cornerBottomLeft = a.getDimension(attr, 0);
				break;
			case 3:
				cornerTopLeft = a.getDimension(attr, 0);
				break;
			case 4:
				cornerTopRight = a.getDimension(attr, 0);
				break;
			case 5:
				// The arrow drawable is used only when the attribute is present but does not
				// resolve to a resource.
				rightIconRes = a.getResourceId(attr, R.drawable.setting_right_arrow);
				break;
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

	public PreferenceRightIcon(Context c, AttributeSet attrs) {
		this(c, attrs, 0);
	}
	
	private void initLayout(Context c) {
		context = c;
		setLayoutResource(R.layout.preference_right_icon);
	}
	
	private StateListDrawable createBackground() {
        StateListDrawable background = new StateListDrawable();
        GradientDrawable shape;

        // The pressed state must come before the empty state set, which matches every state;
        // StateListDrawable uses the first match. Each state gets its own shape.
        shape = createShape();
        shape.setColor(getPressedColor());
        background.addState(new int[]{android.R.attr.state_pressed}, shape);

        shape = createShape();
        shape.setColor(getBackgroundColor());
        background.addState(new int[]{}, shape);

        return background;
    }
    
    private int getBackgroundColor() {
        // Any exception from the lookup, such as a missing resource, falls back to white.
        try {
            return ContextCompat.getColor(context, R.color.color_common_theme_background);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }
    
    private int getPressedColor() {
        try {
            // Any exception from the lookup falls back to the fixed ARGB constant below.
            return ContextCompat.getColor(context, R.color.color_common_area_pressed);
        } catch (Exception e) {
            return 0xffe0e0e0;
        }
    }
    
    private GradientDrawable createShape() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        if (cornerRadius > 0) {
            shape.setCornerRadius(cornerRadius);
        } else {
            // Four x/y pairs run clockwise from top-left. For example, bottomRight 12 with the
            // rest 0 rounds only that corner.
            float[] cornerRadii = new float[8];
            cornerRadii[0] = cornerRadii[1] = cornerTopLeft;
            cornerRadii[2] = cornerRadii[3] = cornerTopRight;
            cornerRadii[4] = cornerRadii[5] = cornerBottomRight;
            cornerRadii[6] = cornerRadii[7] = cornerBottomLeft;
            shape.setCornerRadii(cornerRadii);
        }

        return shape;
    }
	
	private void updateBackground() {
		// Called from onBindView and from the corner setters; without a bound view it does
		// nothing.
		if (contentView == null) {
			return;
		}
		// Unlike the rounded case, this branch leaves the view's elevation unchanged.
		if (cornerRadius <= 0 && cornerTopLeft <= 0 && cornerTopRight <= 0 && cornerBottomRight <= 0 && cornerBottomLeft <= 0) {
			// no corners: use the default item background
			contentView.setBackgroundResource(R.drawable.bg_setting_item);
			return;
		}
		
        contentView.setElevation(0);
        
        StateListDrawable background = createBackground();
        contentView.setBackground(background);
    }
	
	/**
	 * Redraws only when bound. A positive cornerRadius still takes precedence over these four
	 * values.
	 */
	public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        cornerTopLeft = topLeft;
        cornerTopRight = topRight;
        cornerBottomRight = bottomRight;
        cornerBottomLeft = bottomLeft;
        if (contentView != null) {
            updateBackground();
        }
    }
	
	public void setCornerRadius(float radius) {
        cornerRadius = radius;
        if (contentView != null) {
            updateBackground();
        }
    }
	
	/**
	 * Stored for the next bind and applied at once if an icon view is bound.
	 */
	public void setRightIcon(int icon) {
		rightIconRes = icon;
		if (iconView != null) {
			iconView.setImageResource(icon);
		}
	}
	
	/**
	 * String overload: it updates only the row view, not the base title. Empty text is ignored.
	 */
	public void setTitle(String text) {
		if (!TextUtils.isEmpty(text)) {
			title = text;
			if (titleView != null) {
				titleView.setText(text);
			}
		}
	}
	
	public void setSummary(String text) {
		if (!TextUtils.isEmpty(text)) {
			summary = text;
			if (summaryView != null) {
				summaryView.setText(text);
			}
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// title.toString() is a String, so this call resolves to the String overload rather than
		// back to this method.
		setTitle(title.toString());
	}
	
	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
		// Resolves to setSummary(String), which ignores empty text and touches only the row view.
		setSummary(summary.toString());
	}
	
	public void setIBindView(BindListener bl) {
        bindListener = bl;
    }
	
    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        contentView = view.findViewById(R.id.item_content);
        titleView = (ZyCompatTextView) view.findViewById(R.id.item_title);
        summaryView = (TextView) view.findViewById(R.id.item_summary);
        iconView = (ImageView) view.findViewById(R.id.item_icon);
        lineView = view.findViewById(R.id.item_line);
        // The stored String fields select the String overloads, so binding does not touch the base
        // title or summary.
        setTitle(title);
        setSummary(summary);
        setRightIcon(rightIconRes);
        setLineVisibility(lineVisible);
        // The listener runs before the title-color and background steps, so those steps can
        // override colors or backgrounds it sets on the same views.
        if (bindListener!= null) {
            bindListener.onBind();
        }
        // Only on API 27 and above, and only while enabled; a disabled row keeps the layout's
        // title color.
        if (Build.VERSION.SDK_INT >= 27 && isEnabled()) {
            titleView.setTextColor(ContextCompat.getColor(context,R.color.color_common_text_primary));
        }
        updateBackground();
    }
    
    public void setLineVisibility(boolean visible) {
		lineVisible = visible;
		if (lineView != null) {
			if (visible) {
				lineView.setVisibility(View.VISIBLE);
			} else {
				lineView.setVisibility(View.GONE);
			}
		}
	}
    
    /**
     * The color is not stored, so it affects only the currently bound view. A later bind on API
     * 27+ resets it while the preference is enabled.
     */
    public void setTitleColor(int color){
    	if(titleView != null){
    		titleView.setTextColorForce(color);
    	}
    }
    
    @Override
    public void setEnabled(boolean enabled) {
    	// Keeps a bound title view's enabled state in step with the preference. On later binds,
    	// isEnabled also decides whether the primary color is applied.
    	super.setEnabled(enabled);
    	if (titleView != null) {
    		titleView.setEnabled(enabled);
    	}
    }
    
    /**
     * Callback run from onBindView on every bind.
     */
    public interface BindListener {
		public void onBind();
	}
    
}
