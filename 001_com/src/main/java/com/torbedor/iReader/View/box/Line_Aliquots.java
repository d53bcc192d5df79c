/*
 * Builds a row of tappable buttons, each an inflated frame layout tagged with its Aliquot, below
 * an optional subject header, and lets callers enable, disable, select, badge or look up those
 * buttons by aliquot id. One of the four builders (setAliquots, setWeightedAliquots,
 * setAliquotsInRow, setSingleAliquot) must run first, because every lookup method walks bodyLayout
 * and only the builders create it. Each builder adds the header when subjectText is non-empty,
 * then passes each button to bindButton, which copies the Aliquot's text, colors, drawable, tip
 * and background onto it and routes clicks to aliquotListener. Calling a builder twice adds a
 * second header and body, and bodyLayout then refers to the newer one.
 */
package com.torbedor.iReader.View.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import callback.AliquotListener;

public class Line_Aliquots extends ABSPluginView {
    /**
     * Header text read from attribute index 0 in init; when it is null or empty no header row is
     * added and setShowValue has nothing to write to.
     */
    private String subjectText;
    private TextView subjectView, valueView;
    private LinearLayout bodyLayout;
    /**
     * Horizontal margin in pixels for the label of a single aliquot; read only by
     * setSingleAliquot, and only when non-zero.
     */
    private int    space;
    /**
     * Set by hideValue and checked only inside addSubjectView, so it must be set before a builder
     * runs to have any effect.
     */
    private boolean valueHidden;
    /**
     * Gate for disableAliquot and updateEnabled: while it is false, the value init sets, neither
     * of them disables any button.
     */
    private boolean disabled;
    public AliquotListener aliquotListener;
    /**
     * Attached to each button inside bindButton at bind time, so it must be assigned before a
     * builder runs; buttons bound while it is null get no long-click handler.
     */
    public OnLongClickListener longClickListener;
    
    /**
     * Shared by every button; the Aliquot is read back from the tag each builder sets, so the cast
     * relies on that tag being an Aliquot.
     */
    private OnClickListener clickListener = new OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            if(aliquotListener != null)
                aliquotListener.onAliquotClick(v, (Aliquot) v.getTag());
        }
    };
    
    
    /**
     * Loads the drawable resource as a bitmap through VolleyLoader and places it on the side named
     * by mGravity, sized to the bitmap's own pixels. Any gravity other than the four plain sides,
     * for example Gravity.CENTER, sets the resource as the view's background instead. An id of 0
     * leaves the view as it is.
     */
    @SuppressLint("RtlHardcoded")
    private void applyDrawable(TextView v, Aliquot aq)
    {
        if (aq.mSrcRightDrawableId == 0)
            return;
        int resId = aq.mSrcRightDrawableId;
        Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), resId);
        Drawable icon = new BitmapDrawable(bitmap);
        // setCompoundDrawables draws with the bounds already on the drawable, so without this the
        // icon would have zero size.
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        switch (aq.mGravity) { 
        case Gravity.LEFT:
            v.setCompoundDrawables(icon, null, null, null);
            break;
        case Gravity.TOP:
            v.setCompoundDrawables(null, icon, null, null);
            break;
        case Gravity.RIGHT:
            v.setCompoundDrawables(null,null, icon, null);
            break;
        case Gravity.BOTTOM:
            v.setCompoundDrawables(null,null,null, icon);
            break;
        default:
            v.setBackgroundResource(aq.mSrcRightDrawableId); 
        }
    }
    
    public Line_Aliquots(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }

 
    public void setListenerAliquot(AliquotListener listener)
    {
        this.aliquotListener = listener;
    }
 
    public Line_Aliquots(Context context)
    {
        this(context, null);
    }
 

    /**
     * Inflates the header row holding the subject and value labels and adds it as the next child
     * with 10dp top and bottom margins. A non-zero subject color tints both labels first, and a
     * non-zero value color then overrides the value label alone, so the order of the two checks
     * decides the value label's final color.
     */
    private void addSubjectView()
    {
        LinearLayout view = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.plugin_default_box_subject, null);
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        view.setOrientation(LinearLayout.HORIZONTAL);
        subjectView = (TextView) view.findViewById(R.id.ID__plugin_subject);
        valueView = (TextView) view.findViewById(R.id.ID__plugin_subject_value);
        lp.topMargin = dpToPx(10);
        lp.bottomMargin = dpToPx(10);
        subjectView.setText(subjectText);
        if (valueHidden)
            valueView.setVisibility(GONE);
        addView(view, lp);
        
        if(mSubjectColor != 0)
        {
            subjectView.setTextColor(mSubjectColor);
            valueView.setTextColor(mSubjectColor);
        }
        
        if(mValueColor != 0)
            valueView.setTextColor(mValueColor);
    }

    @Override
    public void setSubjectColor(int subjectColor)
    {
    }

    /**
     * A null or empty list returns before any view is added. Each button gets weight 1 and 5dp
     * side margins, so n aliquots split the row width equally, and the body keeps LinearLayout's
     * default horizontal orientation.
     */
    public void setAliquots(ArrayList<Aliquot> aliquots, boolean clickable)
    {
        int size = aliquots == null ? 0 : aliquots.size();

        if (size <= 0)
            return;

        setOrientation(LinearLayout.VERTICAL);

        if (!TextUtils.isEmpty(subjectText))
            addSubjectView();

        bodyLayout = new LinearLayout(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(bodyLayout, lp);

        // This single params object is passed to every button added in the loop below.
        lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        lp.gravity = Gravity.CENTER;
        
        lp.leftMargin = dpToPx(5);
        lp.rightMargin = dpToPx(5);

        for (int i = 0; i < size; i++)
        {
            Aliquot aliquot = aliquots.get(i);

            FrameLayout childView = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_view_frame_button, null);
            // The tag must be set before bindButton, which reads the Aliquot back from it.
            childView.setTag(aliquot);
            bodyLayout.addView(childView, lp);
            bindButton(childView);
        }
    }

    /**
     * Expects child 0 of the frame to be the label and child 1 the tip. A text size of -1 and a
     * color of 0 keep the layout's defaults. The tip is made visible when it has text or a
     * background and otherwise keeps its layout visibility. The frame background is always set, so
     * an id of 0 clears it.
     */
    public void bindButton(FrameLayout button)
    {
        Aliquot aliquot = (Aliquot) button.getTag();

        TextView aq = (TextView) button.getChildAt(0);
        TextView tip = (TextView) button.getChildAt(1);

        aq.setText(aliquot.mContent);

        if (aliquot.mTextSize != -1)
            aq.setTextSize(aliquot.mTextSize);

        if (aliquot.mAliquotColor != 0)
        {
            aq.setTextColor(aliquot.mAliquotColor);
        }

        applyDrawable(aq, aliquot);            
        
        if (!TextUtils.isEmpty(aliquot.mTipContent))
        {
            tip.setVisibility(VISIBLE);
            tip.setText(aliquot.mTipContent);
        }

        if (aliquot.mTipBackgroundId != 0)
        {
            tip.setVisibility(VISIBLE);
            tip.setBackgroundResource(aliquot.mTipBackgroundId);
        }

        button.setBackgroundResource(aliquot.mBackgroundId);
        button.setOnClickListener(clickListener);
        button.setOnLongClickListener(longClickListener);

    }

    /**
     * Like setAliquots but without side margins and with fresh params per button, giving the
     * button at index 1 weight 1.3 and every other one weight 1. For three aliquots the row splits
     * 1 : 1.3 : 1, so the middle button takes 1.3/3.3, about 39%, of the width.
     */
    public void setWeightedAliquots(ArrayList<Aliquot> aliquots)
    {
        int size = aliquots == null ? 0 : aliquots.size();

        if (size <= 0)
            return;

        setOrientation(LinearLayout.VERTICAL);

        if (!TextUtils.isEmpty(subjectText))
            addSubjectView();
        
        bodyLayout = new LinearLayout(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(bodyLayout, lp);

        for (int i = 0; i < size; i++)
        {
            Aliquot aliquot = aliquots.get(i);
            FrameLayout childView = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_view_frame_button, null);
            childView.setTag(aliquot);
            lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            
            if(i==1)
                lp.weight = 1.3f;
            else
                lp.weight = 1;
            
            lp.gravity = Gravity.CENTER;
            bodyLayout.setOrientation(LinearLayout.HORIZONTAL);
            bodyLayout.addView(childView, lp);
            if(this instanceof Line_Aliquots_Seek)
            {
                lp = (LayoutParams) childView.getLayoutParams();
                childView.setLayoutParams(lp);
            }
            bindButton(childView);
        }
    }
    public void setSpace(int space)
    {
        this.space = space;
    }
    /**
     * Has an effect only after addSubjectView has created the value label, which happens only when
     * subject text was set.
     */
    public void setShowValue(String value)
    {
        if(valueView != null)
            valueView.setText(value);
    }
    
    /**
     * Equal-weight row without margins. In the seek subclass the params fetched back are the
     * shared object, so the 17dp left margin applies to every button in the row.
     */
    public void setAliquotsInRow(ArrayList<Aliquot> aliquots)
    {
        int size = aliquots == null ? 0 : aliquots.size();

        if (size <= 0)
            return;

        setOrientation(LinearLayout.VERTICAL);

        if (!TextUtils.isEmpty(subjectText))
            addSubjectView();
        
        bodyLayout = new LinearLayout(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(bodyLayout, lp);

        lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        lp.gravity = Gravity.CENTER;
        bodyLayout.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < size; i++)
        {
            Aliquot aliquot = aliquots.get(i);

            FrameLayout childView = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_view_frame_button, null);
            childView.setTag(aliquot);
            bodyLayout.addView(childView,lp);
            if(this instanceof Line_Aliquots_Seek)
            {
                lp = (LayoutParams) childView.getLayoutParams();
                lp.leftMargin = Util.dipToPixel(getContext(), 17);
                childView.setLayoutParams(lp);
            }
            bindButton(childView);
        }
    }

    /**
     * Enables only the first button whose Aliquot id matches; an unknown id changes nothing.
     * bodyLayout is null until a builder has run.
     */
    public void enableAliquot(int aliquotId)
    {

        int size = bodyLayout.getChildCount();

        for (int i = 0; i < size; i++)
        {
            FrameLayout childView = (FrameLayout) bodyLayout.getChildAt(i);
            Aliquot aliquot = (Aliquot) childView.getTag();

            if (aliquot.mAliquotId == aliquotId)
            {
                childView.setEnabled(true);
                break;
            }
        }

    }

    /**
     * Disables the first matching button, but only while setDisable(true) is in force.
     */
    public void disableAliquot(int aliquotId)
    {

        int size = bodyLayout.getChildCount();

        for (int i = 0; i < size; i++)
        {
            FrameLayout childView = (FrameLayout) bodyLayout.getChildAt(i);
            Aliquot aliquot = (Aliquot) childView.getTag();

            if (aliquot.mAliquotId == aliquotId && disabled)
            {
                childView.setEnabled(false);
                break;
            }
        }

    }


    /**
     * Disables the button with the given id and enables all the others. For example, id 3 among
     * buttons 1, 2 and 3 leaves 1 and 2 enabled and 3 disabled. The whole step is skipped while
     * disabled is false, and only buttons whose state differs are touched.
     */
    public void updateEnabled(int aliquotId)
    {

        int size = bodyLayout.getChildCount();

        for (int i = 0; i < size; i++)
        {
            FrameLayout childView = (FrameLayout) bodyLayout.getChildAt(i);
            Aliquot aliquot = (Aliquot) childView.getTag();
            boolean state = aliquot.mAliquotId != aliquotId;

            if (childView.isEnabled()!= state && disabled)
            {
                childView.setEnabled(state);
            }
        }

    }
    
    /**
     * Unlike updateEnabled, this ignores the disabled flag.
     */
    public void enableAll()
    {
        int size = bodyLayout.getChildCount();

        for (int i = 0; i < size; i++)
        {
            FrameLayout childView = (FrameLayout) bodyLayout.getChildAt(i);
            if (!childView.isEnabled())
            {
                childView.setEnabled(true);
            }
        }
    }

    /**
     * Leaves only the button with the matching id enabled and disables the rest; the disabled flag
     * is not checked here.
     */
    public void setSelectedAliquot(int id)
    {

        int size = bodyLayout.getChildCount();

        for (int i = 0; i < size; i++)
        {
            FrameLayout childView = (FrameLayout) bodyLayout.getChildAt(i);
            Aliquot aliquot = (Aliquot) childView.getTag();
            boolean state = aliquot.mAliquotId == id;

            if (childView.isEnabled() != state)
            {
                childView.setEnabled(state);
            }
        }
    }

    /**
     * Reads attribute index 0 into subjectText, 2 into the subject color and 3 into the value
     * color, keeping the inherited values when an index is absent, then resets disabled to false.
     * These must be in place before any builder, since addSubjectView reads them.
     */
    @Override
    public void init(Context context, AttributeSet attrs, int defStyle)
    {
        super.init(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.o2);

        if (a.hasValue(2))
        {
            mSubjectColor = a.getColor(2, 0);
        }

        if (a.hasValue(3))
        {
            mValueColor = a.getColor(3, 0);
        }

        if (a.hasValue(0))
        {
            subjectText = a.getString(0);
        }

        a.recycle();

        disabled = false;
    }
    
    /**
     * Shows the tip (child 1) of the first matching button without touching its text, so any text
     * set by bindButton reappears.
     */
    public void showTip(int aliquotId)
    {
        int size = bodyLayout.getChildCount();
        
        for (int i = 0; i < size; i++)
        {
            FrameLayout button = (FrameLayout) bodyLayout.getChildAt(i);
            Aliquot aliquot = (Aliquot) button.getTag();
            
            if(aliquot.mAliquotId == aliquotId)
            {
                View v = button.getChildAt(1);
                v.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
    
    public void hideTip(int aliquotId)
    {
        int size = bodyLayout.getChildCount();
        
        for (int i = 0; i < size; i++)
        {
            FrameLayout button = (FrameLayout) bodyLayout.getChildAt(i);
            Aliquot aliquot = (Aliquot) button.getTag();
            
            if(aliquot.mAliquotId == aliquotId)
            {
                View v = button.getChildAt(1);
                v.setVisibility(View.GONE);
                break;
            }
        }
    }
    
    public void setDisable(boolean dis)
    {
        disabled = dis;
    }
 
    /**
     * Builds a body with one full-width button positioned by gravity. When clickable is false the
     * button is fully bound, long-click included. When it is true, only the label background, the
     * frame background and the click listener are applied, and the text, colors and tip keep their
     * layout values. A non-zero space gives the label equal side margins and the same gravity.
     */
    public void setSingleAliquot(Aliquot a, boolean clickable, int gravity)
    {
        
        if(a == null)
            return;
            
        setOrientation(LinearLayout.VERTICAL);

        if (!TextUtils.isEmpty(subjectText))
            addSubjectView();
        
        bodyLayout = new LinearLayout(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        addView(bodyLayout, lp);

        lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        lp.gravity = gravity;

        FrameLayout childView = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_view_frame_button, null);
        childView.setTag(a);

        bodyLayout.addView(childView, lp);

        TextView textView = (TextView)childView.getChildAt(0);
        
        if(space != 0)
        {
            FrameLayout.LayoutParams flp = (android.widget.FrameLayout.LayoutParams) textView.getLayoutParams();
            flp.leftMargin = flp.rightMargin = space;
            flp.gravity = gravity;
        }
        
        if(!clickable)
            bindButton(childView);
        else
        {
            textView.setBackgroundResource(a.mSrcRightDrawableId);
            childView.setBackgroundResource(a.mBackgroundId);
            childView.setOnClickListener(clickListener);
        }
    }
    
    /**
     * Returns the Aliquot of the first button with that id, or null when none matches.
     */
    public Aliquot findAliquot(int aliquotId)
    {
        int size = bodyLayout.getChildCount();
        
        for (int i = 0; i < size; i++)
        {
            FrameLayout button = (FrameLayout) bodyLayout.getChildAt(i);
            Aliquot aliquot = (Aliquot) button.getTag();
               
            if(aliquot.mAliquotId == aliquotId)
            {
                return aliquot;
            }
        }
        
        return null;
    }
    
    public LinearLayout getBody()
    {
        return bodyLayout;
    }
 
    public void hideValue()
    {
        valueHidden = true;
    }
}
