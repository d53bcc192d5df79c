/*
 * A settings row preference that shows one line of text with an optional divider and a background
 * whose corners can be rounded. Values read from attributes in the constructor, or passed to the
 * setters, are stored in fields first. onBindView then looks up the row's child views and pushes
 * the stored title, divider visibility and background onto them. Setters called before any bind
 * only store their values, and each later bind reapplies them to whatever view the list hands
 * over.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbedor.read.edu.R;

public class PreferenceCenterHoriz extends Preference {
	
	private String title;
	private boolean lineVisible;
	/**
	 * Uniform radius; when it is above zero, createShape uses it and ignores all four per-corner
	 * values.
	 */
	private float cornerRadius = 0;
	
	private float cornerTopLeft = 0;
    private float cornerTopRight = 0;
    private float cornerBottomRight = 0;
    private float cornerBottomLeft = 0;
	
	private View contentView;
	private TextView contentTextView;
	private View lineView;
	
	private Context context;
	
	public PreferenceCenterHoriz(Context c) {
		this(c, null);
	}

	public PreferenceCenterHoriz(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		// The loop visits only attributes that are present. Index 0 sets the uniform radius,
		// indexes 1–4 set the corners, 6 sets the title and 8 sets the divider flag. Absent
		// attributes leave corners at 0, the title null and the divider flag false.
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
			case 6:
				title = a.getString(attr);
				break;
			case 8:
				lineVisible = a.getBoolean(attr, false);
				break;
			default:
				break;
			}
		}
		a.recycle();
		initLayout(c);
	}

	public PreferenceCenterHoriz(Context c, AttributeSet attrs) {
		this(c, attrs, 0);
	}
	
	private void initLayout(Context c) {
		// Keeps the context for the color lookups in getBackgroundColor and getPressedColor.
		context = c;
		setLayoutResource(R.layout.preference_center_horiz);
	}
	
	private StateListDrawable createBackground() {
        StateListDrawable background = new StateListDrawable();
        GradientDrawable shape;

        // The pressed state must be added before the empty state set. The empty set matches every
        // state and StateListDrawable uses the first match, so in the reverse order the pressed
        // color would never appear. Each state gets its own shape from createShape, so the two
        // colors stay separate.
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
        // Any exception from the lookup falls back to the fixed ARGB constant below.
        try {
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
            // setCornerRadii takes four x/y pairs clockwise from top-left, so each corner gets
            // equal x and y radii. For example, topLeft 8, topRight 8 and the other two 0 round
            // only the top edge.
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
		// Called from onBindView and from the corner setters. Before the first bind there is no
		// view, and the stored values wait for the bind.
		if (contentView == null) {
			return;
		}
		// With no positive radius anywhere, the rounded state list is skipped. On API 27 and above
		// the themed drawable replaces the background; older versions keep whatever the layout
		// supplies.
		if (cornerRadius <= 0 && cornerTopLeft <= 0 && cornerTopRight <= 0 && cornerBottomRight <= 0 && cornerBottomLeft <= 0) {
			if (Build.VERSION.SDK_INT >= 27) {
                contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
			}
			return;
		}
			
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	contentView.setElevation(0);
        }
        
        StateListDrawable background = createBackground();
        contentView.setBackground(background);
    }
	
	private void setContentText(String text) {
		// Null or empty text is ignored, so the title cannot be cleared here. Otherwise the text
		// is stored for the next bind and shown at once if a view is bound.
		if (!TextUtils.isEmpty(text)) {
			title = text;
			if (contentTextView != null) {
				contentTextView.setText(text);
			}
		}
	}
	
	/**
	 * Stores the four corners and redraws only when a view is bound. A positive cornerRadius still
	 * wins over these values.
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
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// A null title is passed on as null and then ignored by setContentText.
		setContentText(title == null ? null : title.toString());
	}
	
	@Override
    public void onBindView(View view) {
        super.onBindView(view);
        // The row view may be recycled between binds, so the child views are looked up again each
        // time before the stored state is pushed onto them.
        contentView = view.findViewById(R.id.item_content);
        contentTextView = (TextView) view.findViewById(R.id.item_content_text);
        lineView = view.findViewById(R.id.item_line);
        // Passes the stored title back through the override, which also resets the base preference
        // title to it.
        setTitle(title);
        setLineVisibility(lineVisible);
        updateBackground();
    }
	
	public void setLineVisibility(boolean visible) {
		lineVisible = visible;
		if (lineView != null) {
			if (visible) {
				lineView.setVisibility(View.VISIBLE);
			} else {
				// Uses GONE rather than INVISIBLE, so the hidden divider takes no space.
				lineView.setVisibility(View.GONE);
			}
		}
	}
	
}
