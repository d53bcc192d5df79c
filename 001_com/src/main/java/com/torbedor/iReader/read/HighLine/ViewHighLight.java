/*
 * Draws a text-selection overlay on a reading page and turns touch gestures into selection changes
 * carried out by LayoutCore. On touch down, hitTest decides which selection end, if any, is
 * grabbed. Each move extends the selection, places the magnifier and checks the page-turn areas.
 * Holding inside a turn area starts a 10 ms loop in postHighlight that moves the selection onto
 * the adjacent page after 1500 ms. On lift, finishSelection reports to the handler through
 * numbered messages. touchArea, moved, showFlag, highlighting, pendingRetry and lastUpdateTime tie
 * these paths together.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.HighLighter.SelectMode;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ViewHighLight extends View
{
    /**
     * out means no selection end was grabbed; line is the value set in init, so a drag extends
     * from the original touch point; hand_top and hand_bottom are chosen by hitTest.
     */
    public enum TouchArea
    {
        out,
        line,
        hand_top,
        hand_bottom
    }
    
    private HighLighter highLighter;
    
    private Handler     handler;
    
    private LayoutCore  layoutCore;
    
    private Bitmap      copyIconUp;
    private Bitmap      copyIconDown;
    
    /**
     * Sized from the copy_icon_up bitmap with its origin at 0,0, so right and bottom equal the
     * handle's width and height.
     */
    private Rect        handleRect;
    
    /**
     * Hit boxes around the selection's start and end points, recomputed on every hitTest call.
     */
    private RectF       startHandleRect;
    private RectF       endHandleRect;
    
    /**
     * A band one handle-height tall at the top and at the bottom of the view; inside these bands
     * the magnifier's y stays where it was instead of following the finger.
     */
    private int         maxTouchY;
    private int         minTouchY;
    
    /**
     * Stays false until a gesture ends on a handle or a line drag, and drawHand paints nothing
     * before then.
     */
    private boolean     handVisible;
    
    private int         magnifierWidth, magnifierHeight, moveThreshold;
    
    private TouchArea   touchArea;
    
    /**
     * Stays null until showSelection is called; while it is null, hitTest returns out and line
     * drags change nothing.
     */
    private TwoPointF   selection;
    
    /**
     * The end of the selection that stays fixed while the other end is dragged.
     */
    private PointF      dragAnchor;
    
    /** 翻页进度画笔 **/
    private Paint       paint;
    
    private Bitmap      magnifier;
    
    /**
     * Position the magnifier follows; a zero in either coordinate hides it.
     */
    private Point       touchPoint;
    
    /**
     * Obtained on the first touch event and recycled on up, on cancel, or when the view is
     * detached.
     */
    private VelocityTracker velocityTracker;
    
    private float       maxFlingVelocity, minFlingVelocity;
    
    /**
     * True from construction until the first up or cancel event, and reported by isActive.
     */
    private boolean     active;
    
    /**
     * Set once a line drag travels past moveThreshold plus statusBarOffset; after that, every
     * further move extends the selection.
     */
    private boolean     moved;
    
    /**
     * 显示系统状态栏时为菜单头部高度，否则为0
     */
    private int         statusBarOffset;
    /**
     * 手柄显示标记：1 起点，2 终点，3 两者
     */
    private int         showFlag;
    
    private int         viewWidth;
    private int         viewHeight;
    
    /**
     * Page-turn hit areas taken from the highlighter in init; updateTurnPage skips an area that is
     * null.
     */
    private RectF       nextPageArea;
    private RectF       prevPageArea;
    
    /** 翻页图标 **/
    private boolean     turnPageVisible;
    
    private boolean     disabled;
    
    /**
     * Direction of the pending turn chosen by updateTurnPage: true for the next page, false for
     * the previous page.
     */
    private boolean     nextPage;
    
    /**
     * True while the finger rests in a turn area; it keeps the postHighlight loop running and
     * shows the progress bar in the magnifier.
     */
    private boolean     highlighting;
    
    /**
     * Milliseconds the finger must stay in a turn area before the selection moves to the adjacent
     * page; the magnifier's progress bar also fills over this span.
     */
    private final int   holdDuration = 1500;
    private long        lastUpdateTime;
    private boolean     pendingRetry;    // 是否延迟重试
    
    /**
     * Counts up and cancel events since the last down or move; finishSelection runs only on the
     * first of them.
     */
    private int         tapCount = 0;
    
    private boolean     multiPointer;
    
    /**
     * Decides between point and section selection, and whether short line drags extend the
     * selection before the move threshold is reached.
     */
    private boolean     dictInstalled;   // 字典是否安装
    
    public ViewHighLight(Context context, Handler handler, final HighLighter highLighter, final LayoutCore layoutCore, boolean disabled, int widthPixels, int heightPixels)
    {
        super(context);
        
        // These fields must be set before init, because init reads the highlighter's touch point
        // and turn areas.
        this.layoutCore = layoutCore;
        this.handler = handler;
        this.highLighter = highLighter;
        init(context);
        
        this.viewWidth = widthPixels;
        this.viewHeight = heightPixels;
        
        // handleRect is created in init, so these limits must be computed after it. For example, a
        // 40 px handle in a 1920 px view lets the magnifier follow y only while 40 < y < 1880.
        maxTouchY = viewHeight - handleRect.height();
        minTouchY = handleRect.height();
        
        // Added to moveThreshold in dragHandle, so with the system bar shown a line drag must
        // travel further before it counts as moved.
        statusBarOffset = ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? IMenu.MENU_HEAD_HEI : 0;
    }
    
    public ViewHighLight(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        this.init(context);
    }
    
    public ViewHighLight(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        this.init(context);
    }
    
    /**
     * Discards queued handler messages with what 7007; every method below that changes the
     * selection calls this first.
     */
    private void removeScheduledMessages()
    {
        if (handler != null)
            handler.removeMessages(7007);
    }
    
    /**
     * Later draws cover earlier ones: background, then text, then the highlighter's picture. Null
     * or recycled bitmaps are skipped.
     */
    private void drawPage(Canvas canvas)
    {
        Bitmap bg = layoutCore.getBgBitmap();
        Bitmap font = layoutCore.getFontBitmap();
        
        if (bg != null && !bg.isRecycled())
            canvas.drawBitmap(bg, 0, 0, null);
        
        if (font != null && !font.isRecycled())
            canvas.drawBitmap(font, 0, 0, null);
        
        highLighter.getPicture().draw(canvas);
    }
    
    private void drawHand(Canvas canvas)
    {
        if (!handVisible)
            return;
        
        highLighter.drawHand(canvas);
        
    }
    
    private void drawMagnifier(Canvas canvas)
    {
        if (touchPoint.x == 0 || touchPoint.y == 0 || touchArea == TouchArea.out)
        {
            return;
        }
        
        int x = touchPoint.x;
        int y = touchPoint.y;
        
        // magnifierHeight is one and a half times the magnifier bitmap's height. The window
        // normally sits two magnifier heights above the finger.
        int top = y - 2 * magnifierHeight;
        int left = x - magnifierWidth / 2;
        // The page is shifted up by the magnifier height plus the handle height. With y = 500,
        // magnifierHeight = 90 and a 40 px handle, the window covers screen rows 320 to 410 and
        // shows page rows 450 to 540, which end one handle height below the finger, at the same
        // scale.
        int bottom = (-1) * (magnifierHeight + handleRect.bottom);
        
        // Near the top edge the window moves below the finger, and the shift becomes
        // +magnifierHeight. This still shows page rows from y + handle − magnifierHeight to y +
        // handle.
        if (top < 0)
        {
            top = y + handleRect.bottom;
            bottom = magnifierHeight;
        }
        
        // 左移放大镜填充窗口
        if (left < 0)
        {
            left = 0;
        }
        else if (left + magnifierWidth > viewWidth)
        {
            left = viewWidth - magnifierWidth;
        }
        
        {
            canvas.save();
            canvas.clipRect(new Rect(left, top, left + magnifierWidth, top + magnifierHeight));
            canvas.translate(0, bottom);
            
            drawPage(canvas);
            
            canvas.restore();
        }
        
        {
            canvas.save();
            
            // Recomputes the same clamped left so the frame lines up with the clipped page area
            // drawn above.
            left = touchPoint.x - magnifierWidth / 2;
            if (left + magnifierWidth > viewWidth)
            {
                left = viewWidth - magnifierWidth;
            }
            else
            {
                if (left < 0)
                {
                    left = 0;
                }
            }
            
            canvas.translate(left, top);
            Rect drawRect = new Rect(0, 0, magnifierWidth, magnifierHeight);
            new NinePatch(magnifier, magnifier.getNinePatchChunk(), null).draw(canvas, drawRect);
            
            if (!disabled && highlighting)
            {
                // Elapsed hold time as a fraction of holdDuration, capped at 1; for example, after
                // 750 ms the bar fills half the magnifier's width.
                float progress = (float) (System.currentTimeMillis() - lastUpdateTime) / holdDuration;
                if (progress > 1)
                {
                    progress = 1;
                }
                
                RectF rect = new RectF(0, 0, magnifierWidth * progress, magnifierHeight);
                canvas.drawRoundRect(rect, 3, 3, paint);
            }
            
            canvas.restore();
        }
    }
    
    private void drawSelection(Canvas canvas)
    {
        highLighter.drawPicture(canvas);
    }
    
    private void drawTurnPageArea(Canvas canvas)
    {
        if (!turnPageVisible)
            return;
        
        highLighter.drawTurnPageArea(canvas);
    }
    
    private TouchArea hitTest(int x, int y)
    {
        if (selection == null)
        {
            return TouchArea.out;
        }
        
        // Each box extends one handle width and one handle height on every side of its point, so
        // it is twice the handle's size.
        startHandleRect.left = selection.mPoint1.x - handleRect.right;
        startHandleRect.right = selection.mPoint1.x + handleRect.right;
        
        startHandleRect.top = selection.mPoint1.y - handleRect.bottom;
        startHandleRect.bottom = selection.mPoint1.y + handleRect.bottom;
        
        endHandleRect.left = selection.mPoint2.x - handleRect.right;
        endHandleRect.right = selection.mPoint2.x + handleRect.right;
        endHandleRect.top = selection.mPoint2.y - handleRect.bottom;
        endHandleRect.bottom = selection.mPoint2.y + handleRect.bottom;
        
        boolean isTop = false;
        boolean isBottom = false;
        
        // A box counts only when showFlag enables that end: bit 1 is the start and bit 2 is the
        // end.
        if (startHandleRect.contains(x, y) && ((showFlag & 1) == 1))
        {
            isTop = true;
        }
        if (endHandleRect.contains(x, y) && ((showFlag & 2) == 2))
        {
            isBottom = true;
        }
        
        // When the two boxes overlap the touch, the nearer end is grabbed. For start (100,200),
        // end (110,210) and touch (108,208), the start is about 11.3 px away and the end about 2.8
        // px, so the result is hand_bottom anchored at the start.
        if (isTop && isBottom)
        {
            if (TwoPointF.getDistanceOf(x, y, selection.mPoint1.x, selection.mPoint1.y) > TwoPointF.getDistanceOf(x, y, selection.mPoint2.x, selection.mPoint2.y))
            {
                dragAnchor.set(selection.mPoint1.x, selection.mPoint1.y);
                return TouchArea.hand_bottom;
            }
            else
            {
                dragAnchor.set(selection.mPoint2.x, selection.mPoint2.y);
                return TouchArea.hand_top;
            }
        }
        else if (isTop && !isBottom)
        {
            // Grabbing the start leaves the end point as the fixed anchor.
            dragAnchor.set(selection.mPoint2.x, selection.mPoint2.y);
            return TouchArea.hand_top;
        }
        else if (!isTop && isBottom)
        {
            dragAnchor.set(selection.mPoint1.x, selection.mPoint1.y);
            return TouchArea.hand_bottom;
        }
        
        return TouchArea.out;
    }
    
    /**
     * Turns the page in the given direction and extends the selection to (x, y) on the new page.
     * It returns false only when the chapter has no page in that direction and the current page is
     * not a patch page; in that case it shows a toast and changes nothing.
     */
    private boolean moveSelection(boolean isNextPage, float x, float y)
    {
        boolean isPatchPage = false;
        
        removeScheduledMessages();
        
        SelectMode mode = highLighter.getSelectMode();
        if (isNextPage)
        {
            isPatchPage = (!layoutCore.hasNextPageThisChap() && !layoutCore.isPatchPageCur());
            if (!isPatchPage)
            {
                // After a forward turn only the end handle stays active; after a backward turn
                // only the start handle does.
                showFlag = 2;
                if (layoutCore.onHighlightNextPage())
                {
                    // The selection is extended only if LayoutCore reports that the page turn
                    // succeeded; rect mode passes true.
                    layoutCore.highlightTo(x, y, mode == SelectMode.rect ? true : false);
                }
            }
        }
        else
        {
            isPatchPage = (!layoutCore.hasPrevPageThisChap() && !layoutCore.isPatchPageCur());
            if (!isPatchPage)
            {
                showFlag = 1;
                if (layoutCore.onHighlightPrevPage())
                {
                    layoutCore.highlightTo(x, y, mode == SelectMode.rect ? true : false);
                }
            }
        }
        
        if (isPatchPage)
        {
            APP.showToast("\u9009\u62e9\u5185\u5bb9\u8fbe\u5230\u9650\u5236");
            return false;
        }
        
        return true;
    }
    
    private boolean highlightPoint(float x, float y)
    {
        removeScheduledMessages();
        return layoutCore.highlightPoint(x, y);
    }
    
    /**
     * 选中
     */
    private boolean highlightTo(TwoPointF point, boolean isRect)
    {
        // Only mPoint2 is passed on as the target; the other end stays where LayoutCore already
        // has it. showFlag must be 1, 2 or 3, otherwise nothing is selected and false is returned.
        removeScheduledMessages();
        if (showFlag == 1 || showFlag == 2 || showFlag == 3)
        {
            return layoutCore.highlightTo(point.mPoint2.x, point.mPoint2.y, isRect);
        }
        return false;
    }
    
    /**
     * 选择段落
     */
    private boolean highlightSect(float x, float y)
    {
        removeScheduledMessages();
        return layoutCore.highlightSect(x, y);
    }
    
    private void highlightByMode(float x, float y)
    {
        // Without the dictionary, a section is selected around the point; with it, selection
        // happens at the point itself.
        if (!dictInstalled)
        {
            highlightSect(x, y);
        }
        else
        {
            highlightPoint(x, y);
        }
    }
    
    private void init(Context context)
    {
        touchArea = TouchArea.line;
        touchPoint = new Point();
        dragAnchor = new PointF();
        
        magnifier = VolleyLoader.getInstance().get(getContext(), R.drawable.magnifier_plus);
        copyIconUp = VolleyLoader.getInstance().get(getContext(), R.drawable.copy_icon_up);
        copyIconDown = VolleyLoader.getInstance().get(getContext(), R.drawable.copy_icon_down);
        
        // Handle hit boxes and the magnifier's vertical offsets are sized from this icon's
        // dimensions.
        handleRect = new Rect(0, 0, copyIconUp.getWidth(), copyIconUp.getHeight());
        startHandleRect = new RectF();
        endHandleRect = new RectF();
        
        magnifierWidth = Util.dipToPixel(context, 120);
        moveThreshold = Util.dipToPixel(context, 10);
        
        // 2h − h/2 in integer shifts, so a 60 px bitmap gives 120 − 30 = 90 px.
        magnifierHeight = (magnifier.getHeight() << 1) - (magnifier.getHeight() >> 1);
        
        active = true;
        
        // Starting at the highlighter's touch point lets the magnifier appear before the first
        // move event.
        touchPoint.x = (int) highLighter.getTouchPointF().x;
        touchPoint.y = (int) highLighter.getTouchPointF().y;
        
        nextPageArea = highLighter.getTurnPageAreaNext();
        prevPageArea = highLighter.getTurnPageAreaPrev();
        // Both handles are enabled until showSelection or a page turn narrows this.
        showFlag = 3;
        LOG.E("LOG", "AreaNext:" + nextPageArea + ",AreaPrev:" + prevPageArea);
        Util.closeHardwareAccelerated(this);
        
        paint = new Paint();
        paint.setColor(0x2200ff00);
        
        ViewConfiguration configuration = ViewConfiguration.get(context);
        
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        
        dictInstalled = PluginFactory.createPlugin("plugin_dict2").isInstall(0.0, false);
    }
    
    public boolean isActive()
    {
        return active;
    }
    
    public void showSelection(TwoPointF point, int type)
    {
        // A new pair is made, but the two point objects are shared with the argument. type becomes
        // showFlag.
        selection = new TwoPointF();
        selection.mPoint1 = point.mPoint1;
        selection.mPoint2 = point.mPoint2;
        
        showFlag = type;
        
        LOG.E("LOG", "showFlag:" + showFlag);
        invalidate();
        
    }
    
    /**
     * Self-reposting loop that ticks every 10 ms and redraws each time so the progress bar
     * advances. Once the hold has lasted more than holdDuration, it tries a page move. A
     * successful move clears highlighting and stops the loop, and the next move event inside the
     * area restarts it. A refused move sets pendingRetry, which also stops reposting.
     */
    private void postHighlight(final float x, final float y)
    {
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                invalidate();
                if (isHighlighting(ViewHighLight.this))
                {
                    if (System.currentTimeMillis() - lastUpdateTime > holdDuration)
                    {
                        if (moveSelection(isNextPage(ViewHighLight.this), x, y))
                        {
                            highlighting = false;
                            lastUpdateTime = System.currentTimeMillis();
                        }
                        else
                        {
                            pendingRetry = true;
                        }
                    }
                }
                
                // The loop also ends as soon as updateTurnPage or an up event clears highlighting.
                if (isHighlighting(ViewHighLight.this) && !isPendingRetry(ViewHighLight.this))
                {
                    postHighlight(x, y);
                }
            }
        }, 10);
    }
    
    private void dragHandle(int x, int y, TouchArea area)
    {
        
        TwoPointF s = new TwoPointF();
        SelectMode mode = highLighter.getSelectMode();
        switch (area)
        {
            case line:
                if (selection == null)
                    break;
                
                s.mPoint1 = highLighter.getTouchPointF();
                s.mPoint2 = new PointF(x, y);
                
                // With a 30 px threshold and no status bar offset, a 20 px drag extends the
                // selection only when no dictionary is installed; once a drag passes 30 px, moved
                // is set and every later move extends it.
                if (!moved && s.getDistance() > moveThreshold + statusBarOffset)
                {
                    moved = true;
                    turnPageVisible = true;
                    highlightTo(s, false);
                }
                else if (!dictInstalled || moved)
                {
                    turnPageVisible = true;
                    highlightTo(s, false);
                }
                break;
            case hand_bottom:
            {
                turnPageVisible = true;
                
                s.mPoint1 = dragAnchor;
                s.mPoint2 = new PointF(x, y);
                
                // Handle drags go from the anchor to the finger; rect mode asks LayoutCore for a
                // rectangular selection.
                highlightTo(s, mode == SelectMode.rect ? true : false);
            }
                break;
            case hand_top:
            {
                turnPageVisible = true;
                
                s.mPoint1 = dragAnchor;
                s.mPoint2 = new PointF(x, y);
                
                highlightTo(s, mode == SelectMode.rect ? true : false);
            }
                break;
            default:
                break;
        }
        // Runs for every area, including out, so resting in a turn area can start the page-move
        // loop even without a grabbed handle.
        updateTurnPage(x, y);
    }
    
    private void finishSelection()
    {
        
        if (highLighter == null)
        {
            return;
        }
        
        SelectMode mode = highLighter.getSelectMode();
        
        // No handle was grabbed: message 2001 carries the select mode's ordinal.
        if (touchArea == TouchArea.out)
        {
            
            Message msg = handler.obtainMessage();
            msg.what = 2001;
            msg.arg1 = mode.ordinal();
            handler.sendMessage(msg);
            
        }
        else
        {
            
            // A line-mode touch that never passed the move threshold switches to rect mode and
            // selects at the original touch point before reporting. A line drag that did move
            // sends no message and only shows the handles.
            if (!moved && mode == SelectMode.line)
            {
                PointF xy = highLighter.getTouchPointF();
                highLighter.setSelectMode(SelectMode.rect);
                
                highlightByMode(xy.x, xy.y);
                
                sendSelectionMessage();
            }
            else if (mode == SelectMode.rect)
            {
                sendSelectionMessage();
            }
            
            handVisible = true;
        }
        
        // Clearing both flags stops any running postHighlight loop at its next tick.
        highlighting = false;
        pendingRetry = false;
    }
    
    private void updateTurnPage(float x, float y)
    {
        
        if (prevPageArea != null && prevPageArea.contains(x, y) && !disabled)
        {
            // The timer and loop start only when the finger first enters an area; staying inside
            // keeps the original start time. The previous-page area is checked first.
            if (!highlighting)
            {
                lastUpdateTime = System.currentTimeMillis();
                postHighlight(x, y);
            }
            highlighting = true;
            nextPage = false;
        }
        else if (nextPageArea != null && nextPageArea.contains(x, y) && !disabled)
        {
            if (!highlighting)
            {
                lastUpdateTime = System.currentTimeMillis();
                postHighlight(x, y);
            }
            highlighting = true;
            nextPage = true;
        }
        else
        {
            highlighting = false;
            pendingRetry = false;
        }
    }
    
    private void sendSelectionMessage()
    {
        
        Message msg = handler.obtainMessage();
        msg.what = 2000;
        
        // Sends the shown selection if there is one, otherwise the highlighter's current pair; obj
        // stays null if neither exists.
        if (selection != null)
        {
            msg.obj = selection;
        }
        else if (highLighter != null)
        {
            msg.obj = highLighter.getTwoPointF();
        }
        
        handler.sendMessage(msg);
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {
        
        SelectMode mode = highLighter.getSelectMode();
        
        super.onDraw(canvas);
        // The order matters: selection, then handles, then magnifier, then turn icons on top.
        // Modes other than line and rect draw nothing beyond the base view.
        if (mode == SelectMode.line)
        {
            drawSelection(canvas);
            drawHand(canvas);
            drawMagnifier(canvas);
            drawTurnPageArea(canvas);
        }
        else if (mode == SelectMode.rect)
        {
            drawSelection(canvas);
            drawHand(canvas);
            drawMagnifier(canvas);
            drawTurnPageArea(canvas);
        }
        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        if (velocityTracker == null)
        {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        
        final int action = event.getAction();
        final int actionCode = action & MotionEvent.ACTION_MASK;
        final int actionNumber = event.getPointerCount();
        final int actionIndex = event.getActionIndex();
        
        switch (actionCode)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Sent on every touch down, before the hit test.
                final int msgType = 2003;
                handler.sendEmptyMessage(msgType);
                
                touchArea = hitTest(x, y);
                tapCount = 0;
            }
                break;
            
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The first up or cancel after a down or move brings this to 1 and finishes the
                // selection; a repeated one without a new down or move reaches 2 and is ignored.
                tapCount++;
                LOG.E("LOG", "ACTION_UP:" + actionIndex);
                // Zeroed coordinates hide the magnifier on the redraw below.
                touchPoint.x = 0;
                touchPoint.y = 0;
                active = false;
                
                if (tapCount < 2)
                {
                    finishSelection();
                }
                
                invalidate();
                
                if (actionNumber <= 1)
                {
                    multiPointer = false;
                    
                    LOG.E("LOG", "not multiPointer");
                }
                
                turnPageVisible = false;
                highlighting = false;
                
                if (velocityTracker != null)
                {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                
                break;
            
            case MotionEvent.ACTION_MOVE:
                
                tapCount = 0;
                
                touchPoint.x = x;
                if (y < maxTouchY && y > minTouchY)
                {
                    // Offsets the magnifier's y by half a handle: below the finger for the top
                    // handle, above it otherwise.
                    touchPoint.y = (touchArea == TouchArea.hand_top) ? y + (handleRect.bottom >> 1) : y - (handleRect.bottom >> 1);
                }
                dragHandle(x, y, touchArea);
                invalidate();
                
                break;
            default:
                break;
        }
        
        super.onTouchEvent(event);
        
        // Always consumes the event, so this view receives the whole gesture.
        return true;
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Releases the tracker if the view is removed in the middle of a gesture.
        if (velocityTracker != null)
        {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
    
    /**
     * Static accessors read or write the given instance's loop state; each setter returns the
     * value it stored.
     */
    public static boolean isPendingRetry(ViewHighLight thiz)
    {
        return thiz.pendingRetry;
    }
    
    public static boolean isHighlighting(ViewHighLight thiz)
    {
        return thiz.highlighting;
    }
    
    public static boolean isNextPage(ViewHighLight thiz)
    {
        return thiz.nextPage;
    }
    
    public static long getLastUpdateTime(ViewHighLight thiz)
    {
        return thiz.lastUpdateTime;
    }
    
    public static long setLastUpdateTime(ViewHighLight thiz, long lastUpdateTime)
    {
        thiz.lastUpdateTime = lastUpdateTime;
        return lastUpdateTime;
    }
    
    public static boolean setHighlighting(ViewHighLight thiz, boolean highlighting)
    {
        thiz.highlighting = highlighting;
        return highlighting;
    }
    
    public static boolean setPendingRetry(ViewHighLight thiz, boolean pendingRetry)
    {
        thiz.pendingRetry = pendingRetry;
        return pendingRetry;
    }
    
    /**
     * Starts another postHighlight loop on the given view; it runs alongside any loop already
     * running.
     */
    public static void scheduleHighlight(ViewHighLight thiz, float x, float y)
    {
        thiz.postHighlight(x, y);
    }
    
    /**
     * Makes one page-move attempt; false means the chapter limit was reached and a toast was
     * shown.
     */
    public static boolean tryHighlight(ViewHighLight thiz, boolean isNextPage, float x, float y)
    {
        return thiz.moveSelection(isNextPage, x, y);
    }
}
