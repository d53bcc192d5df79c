/*
 * Turns the aliquot row into a stepper. Each button's mAliquotValue is added to a value clamped to
 * [min, max], shown in the header's value label and reported to a RangeListener. A tap changes the
 * value once, while a long press repeats the step every 100 ms for as long as the button stays
 * pressed and enabled. After a change, selectAliquot decides which buttons are enabled and
 * schedules a single delayed final report. One of the setSeek methods must be called to build the
 * row and set min, max and value.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import callback.AliquotListener;
import callback.RangeListener;

public class Line_Aliquots_Seek extends Line_Aliquots
{

    /**
     * All three are 0 until a setSeek method sets them.
     */
    private int min, max, value;
    private final static int MSG_SHOW_VALUE = 2;
    private RangeListener seekListener;
    private boolean repeat ;
    
    public Line_Aliquots_Seek(Context context)
    {
        this(context, null);
    }
 
    /**
     * Handles only MSG_SHOW_VALUE: it shows the value again and sends the settled onSeekChanged
     * report, after onSeekChanging has reported each step. It is bound to the looper of the thread
     * that constructs the view.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                case MSG_SHOW_VALUE:
                    setShowValue(String.valueOf(value));
                    if(seekListener != null)
                        seekListener.onSeekChanged(min, max, value);
                    
                    break;
            }
        }
    };
    
    /**
     * Runs after the superclass constructor and replaces any listeners set earlier through the
     * public fields. bindButton, called later by a builder, attaches them to the buttons.
     */
    private void initListeners()
    {
        longClickListener = new OnLongClickListener()
        {
            
            @Override
            public boolean onLongClick(View v)
            {
                onAliquotPressed(v, (Aliquot) v.getTag());
                return true;
            }
        };
        
        aliquotListener = new AliquotListener()
        {

            @Override
            public void onAliquotClick(View v, Aliquot aliquot)
            {   
                updateValue(aliquot);            
                selectAliquot(aliquot);
            }
        };
     
        repeat = true;
    }
 
    /**
     * At either bound, updateEnabled disables the button just used and enables the others, but
     * only after setDisable(true). Between the bounds, all buttons are enabled. Removing pending
     * messages first means a burst of changes produces one onSeekChanged call, 100 ms after the
     * last change.
     */
    private void selectAliquot(Aliquot aliquot)
    {
        if(min == value)
           updateEnabled(aliquot.mAliquotId);
        else if(max == value)
            updateEnabled(aliquot.mAliquotId);
        else
            enableAll();        
        
        handler.removeMessages(MSG_SHOW_VALUE);
        handler.sendEmptyMessageDelayed(MSG_SHOW_VALUE, 100);
        
    }
    /**
     * Example: value 8 with step +5 and max 10 gives 13, which is clamped to 10; step -20 with min
     * 0 gives 0. onSeekChanging fires on every call, even when clamping leaves the value
     * unchanged.
     */
    public void updateValue(Aliquot aliquot)
    {   
        int tmp = value + aliquot.mAliquotValue;

        // keep the value between the two bounds
        if (tmp <= min)
            tmp = min;
        else if(tmp >= max)
            tmp = max;
        
        value = tmp;
        
        setShowValue(String.valueOf(tmp));
        
        if(seekListener != null)
            seekListener.onSeekChanging(min, max, value);
    }
    
    /**
     * Applies one step, then reschedules itself 100 ms later while repeat is on and the button is
     * still pressed and enabled. Once the button is released, or if repeat is off, it finishes
     * with selectAliquot. The posted runnable holds the view and aliquot until it runs.
     */
    private void onAliquotPressed(final View v, final Aliquot aliquot)
    {
        updateValue(aliquot);        
        if(repeat && v.isPressed() && v.isEnabled())
        {
            handler.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    onAliquotPressed(v, aliquot);
                }
            }, 100);
        }
        else
            selectAliquot(aliquot);
    }
    
    public Line_Aliquots_Seek(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initListeners();
    }
    
    public void setListenerAliquot_Seek(RangeListener listener)
    {
        seekListener = listener;
    }
    
    public void setRepeat(boolean re)
    {
        this.repeat = re;
    }
    

    
    /**
     * Builds the row before storing the bounds; the initial value is shown only if a subject
     * header exists.
     */
    public void setSeekAliquots(ArrayList<Aliquot> aliquots, int min, int max, int value)
    {
        
        setAliquotsInRow(aliquots);
        this.min = min;
        this.max = max;
        this.value = value;
        setShowValue(String.valueOf(value));
    }
    
    /**
     * Same as setSeekAliquots but uses the margin-spaced setAliquots layout.
     */
    public void setSeekAliquotsSingle(ArrayList<Aliquot> aliquots, boolean clickable, int min, int max, int value)
    {
        
        setAliquots(aliquots, clickable);
        this.min = min;
        this.max = max;
        this.value = value;
        setShowValue(String.valueOf(value));
    }
 
    /**
     * Same as setSeekAliquots but gives the second button the larger weight.
     */
    public void setSeekWeightedAliquots(ArrayList<Aliquot> aliquots, int min, int max, int value)
    {
        setWeightedAliquots(aliquots);
        this.min = min;
        this.max = max;
        this.value = value;
        setShowValue(String.valueOf(value));
    }
    
}
