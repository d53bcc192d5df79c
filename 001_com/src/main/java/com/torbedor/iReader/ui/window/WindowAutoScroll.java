/*
 * A reader panel that controls the speed of automatic page turning. Tapping the decrease or
 * increase view moves the speed by one within the bounds given to init(). Holding either view
 * repeats that step every 100 ms while it stays pressed, and the speed label updates on each step.
 * Speed changes reach the ListenerAutoScroll through a handler message sent 100 ms after the last
 * change, and the state view asks the listener to change the scroll status. init() and
 * setAutoScrollListener() must be called before build(), because build() shows the current speed
 * and attaches the page-type listener once.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.read.edu.R;

/**
 * @ClassName: WindowAutoScroll
 * @Description: 阅读自动翻页窗口
 */
public class WindowAutoScroll extends WindowBase
    {

        /** 滚动的最大速度 */
        public static final int        SCROLL_MAX_SPPEED = 100;

        /** 滚动的最小速度 */
        public static final int        SCROLL_MIN_SPPEED = 1;

        /** 通知速度变化的消息 */
        private static final int       SCROLL_MESSAGE    = 2;

        /** 减速按钮 */
        private View                   decelerateView;

        /** 加速按钮 */
        private View                   accelerateView;

        /**
         * Shows the speed label text followed by the current value; it is refreshed on every
         * onAjust().
         */
        private TextView               speedText;
        /** 停止滚动，退出滚动按钮 */
        private View                   scrollStateView;

        /**
         * The upper bound set by init(). It is 0 until init() runs, so any step before that clamps
         * the speed to 0.
         */
        private int                    maxSpeed;

        /**
         * The lower bound set by init(). onAjust() keeps the speed within minSpeed and maxSpeed.
         */
        private int                    minSpeed;

        /**
         * The current speed. The handler reads it at delivery time, not when the message is
         * scheduled.
         */
        private int                    speed;
        
        private TextView               pageTypeText;

        /**
         * This is read only once, in build(). Setting it later does not reach pageTypeText.
         */
        private View.OnClickListener   autoScrollListener;
        
        private ListenerAutoScroll     listenerAutoScroll;

        /**
         * A single tap on a step view schedules a speed update only when the step actually changed
         * the speed. At a bound, onAjust() returns true and nothing new is scheduled, although a
         * message that is already pending still sends the current speed.
         */
        private View.OnClickListener   clickListener     = new View.OnClickListener()
                                                         {
            
                                                             @Override
                                                             public void onClick(View v)
                                                             {
                                                                 if (v == scrollStateView)
                                                                 {
                                                                     // The state view always passes true to the listener.
                                                                     if (listenerAutoScroll != null)
                                                                         listenerAutoScroll.changeScrollStatus(true);
                                                                 }
                                                                 else if (v == decelerateView)
                                                                 {
                                                                     if (onAjust(-1))
                                                                     {

                                                                     }
                                                                     else
                                                                     {
                                                                         scheduleScrollMessage();
                                                                     }
                                                                 }
                                                                 else if (v == accelerateView)
                                                                 {
                                                                     if (onAjust(1))
                                                                     {

                                                                     }
                                                                     else
                                                                     {
                                                                         scheduleScrollMessage();
                                                                     }
                                                                 }
                                                             }
                                                         };

        /**
         * A long press starts repeated stepping. Returning true consumes the press, so no click
         * fires as well when the view is released.
         */
        private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
                                                         {

                                                             @Override
                                                             public boolean onLongClick(View v)
                                                             {
                                                                 if (v == decelerateView)
                                                                 {
                                                                     adjustRepeatedly(v, -1);
                                                                 }
                                                                 else if (v == accelerateView)
                                                                 {
                                                                     adjustRepeatedly(v, 1);
                                                                 }
                                                                 return true;
                                                             }
                                                         };

        /**
         * Sends the value of speed at delivery time. Many quick steps therefore produce one
         * changeSpeed() call carrying the final value.
         */
        private Handler                scrollHandler     = new Handler()
                                                         {
                                                             @Override
                                                             public void handleMessage(Message msg)
                                                             {
                                                                 super.handleMessage(msg);
                                                                 switch (msg.what)
                                                                 {
                                                                 case SCROLL_MESSAGE:
                                                                     if (listenerAutoScroll != null)
                                                                     {
                                                                         listenerAutoScroll.changeSpeed(speed);
                                                                     }
                                                                     break;

                                                                 default:
                                                                     break;
                                                                 }
                                                             }
                                                         };
        
        /**
         * Steps once, then reposts itself every 100 ms while the view stays pressed, even when it
         * is stuck at a bound. Holding increase from speed 10 for about one second, for example,
         * reaches roughly 20. After release, the pending run steps once more and then schedules
         * the single speed message.
         */
        private void adjustRepeatedly(final View v, final int direction)
            {
                onAjust(direction);

                if (v.isPressed())
                {
                    scrollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run()
                            {
                                adjustRepeatedly(v, direction);
                            }
                    }, 100);
                }
                else
                {
                    scheduleScrollMessage();
                    return;
                }
            }
        
        private void scheduleScrollMessage()
            {
                // Dropping any pending message first restarts the 100 ms delay, so the listener
                // only hears about the speed once changes pause.
                scrollHandler.removeMessages(SCROLL_MESSAGE);
                scrollHandler.sendEmptyMessageDelayed(SCROLL_MESSAGE, 100);
            }

        public WindowAutoScroll(Context context)
            {
                super(context);
            }

        public WindowAutoScroll(Context context, AttributeSet attrs)
            {
                super(context, attrs);
            }

        public WindowAutoScroll(Context context, AttributeSet attrs, int defStyleAttr)
            {
                super(context, attrs, defStyleAttr);
            }

        /**
         * Every child view is looked up from the freshly inflated layout, so this must run before
         * onAjust() or setAotoScrollText() touch speedText or pageTypeText.
         */
        @Override
        public void build(int type)
            {
                super.build(type);
                enableAnimation();
                ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.pop_auto_scroll, null);
                // The first and third entries of DiffShapeScreenUtil.getPaddingArray() become the
                // left and right padding; top and bottom padding are zero.
                view.setPadding(DiffShapeScreenUtil.getPaddingArray()[0], 0, DiffShapeScreenUtil.getPaddingArray()[2], 0);
                decelerateView = view.findViewById(R.id.tv_decelerate);
                accelerateView = view.findViewById(R.id.tv_accelerate);
                decelerateView.setOnClickListener(clickListener);
                accelerateView.setOnClickListener(clickListener);

                decelerateView.setOnLongClickListener(longClickListener);
                accelerateView.setOnLongClickListener(longClickListener);
                scrollStateView = view.findViewById(R.id.run_scroll_state);
                scrollStateView.setOnClickListener(clickListener);
                speedText = (TextView) view.findViewById(R.id.run_scroll_size);
                // The label is built from the speed set by init(). If init() has not been called
                // yet, it shows 0.
                speedText.setText(APP.getString(R.string.tip_scroll_speed) + " " + speed);
                pageTypeText = (TextView) view.findViewById(R.id.menu_auto_scroll_page_type_id);
                pageTypeText.setText(Html.fromHtml(APP.getString(R.string.menu_auto_scroll_page_type1)));
                // Whatever listener setAutoScrollListener() stored at this moment is attached; if
                // none was set, null is passed.
                pageTypeText.setOnClickListener(autoScrollListener);
                addButtom(view);
            }

        /**
         * Stores the bounds and starting speed without clamping or refreshing the label.
         */
        public void init(int max, int min, int current)
            {
                maxSpeed = max;
                minSpeed = min;
                speed = current;
            }

        /**
         * Adds mul to the speed, clamps the result to the bounds and refreshes the label. It
         * returns true when clamping happened, at either bound. For example, with a maximum of 100
         * and speed 100, onAjust(1) gives 101, clamps it back to 100 and returns true.
         */
        public boolean onAjust(int mul)
            {
                speed += mul;
                boolean max = false;
                if (speed > maxSpeed)
                {
                    max = true;
                    speed = maxSpeed;
                }
                else if (speed < minSpeed)
                {
                    max = true;
                    speed = minSpeed;
                }
                speedText.setText(APP.getString(R.string.tip_scroll_speed) + " " + speed);
                return max;
            }

        /**
         * Type 1 and type 0 select the two page-type strings, and any other value leaves the text
         * unchanged. pageTypeText is null until build() runs.
         */
        public void setAotoScrollText(int type)
            {
                if (type == 1)
                {
                    pageTypeText.setText(Html.fromHtml(APP.getString(R.string.menu_auto_scroll_page_type1)));
                }
                else if (type == 0) {
                    pageTypeText.setText(Html.fromHtml(APP.getString(R.string.menu_auto_scroll_page_type2)));
                }
                
            }
        
        /**
         * Must be called before build(), because build() is the only place that attaches this
         * listener.
         */
        public void setAutoScrollListener(View.OnClickListener listener)
            {
                autoScrollListener = listener;
            }
       
        /**
         * Receives the speed and status callbacks. Messages delivered while this is null are
         * dropped.
         */
        public void setListenerAutoScroll(ListenerAutoScroll listenerAutoScroll)
            {
                this.listenerAutoScroll = listenerAutoScroll;
            }
    }
