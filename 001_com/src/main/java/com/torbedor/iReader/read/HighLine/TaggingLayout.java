/*
 * A LinearLayout drawn as a bubble: a nine-patch background with a small triangle pointer above or
 * below it. setTriangle chooses the pointer's x and side, and setPadding reserves room for the
 * pointer on that side. onDraw shrinks the bubble by the pointer height, then draws the bubble,
 * the children and the pointer clamped inside the margins. Because padding depends on the side,
 * setTriangle must come before setPadding.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.widget.LinearLayout;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class TaggingLayout extends LinearLayout {
    private NinePatch			tagNinePatch;
    private Rect				triangleRect;

    private Bitmap				triangleDownBitmap, triangleOnBitmap;
    /**
     * triangleX is the left edge passed to drawBitmap, and the clamp in onDraw rewrites it.
     */
    private int					triangleX, triangleMargin, triangleWidth, triangleHeight;
    private boolean				triangleDown;

    public TaggingLayout(Context context)
    {
        super(context);
        initResources(context);
    }

    private void initResources(Context context)
    {
        triangleDownBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.magnifier_triangle_down);
        triangleOnBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.magnifier_triangle_on);
        Bitmap bubbleBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.tagging);
        // The tagging bitmap must carry nine-patch chunk data for the bubble to stretch.
        byte[] chunk = bubbleBitmap.getNinePatchChunk();
        triangleRect = new Rect();
        tagNinePatch = new NinePatch(bubbleBitmap, chunk, null);
        // Keeps the pointer at least 10dp from the bubble's side edges.
        triangleMargin = Util.dipToPixel(context, 10);
        triangleWidth = triangleDownBitmap.getWidth();
        triangleHeight = triangleDownBitmap.getHeight();
    }

    public int getTriangleHeight()
    {
        return triangleHeight;
    }

    public int getTriangleWidth()
    {
        return triangleWidth;
    }

    public void onDraw(Canvas canvas)
    {
        // One Rect is reused per draw. The pointer side loses triangleHeight so the pointer fits
        // outside the bubble.
        this.getDrawingRect(triangleRect);
        if(!triangleDown){
            triangleRect.top += triangleHeight;
        }else{//triangleDown = true
            triangleRect.bottom -= triangleHeight;
        }


        // Drawn before super.onDraw so the children paint over the bubble.
        tagNinePatch.draw(canvas, triangleRect);

        super.onDraw(canvas);

        int width = triangleRect.width();
        // E.g. width 300, margin 30px and triangle 20px: x 290 becomes 250, and x -5 becomes 30.
        if (triangleX + triangleDownBitmap.getWidth() > width - triangleMargin)
        {
            triangleX = width - triangleMargin - triangleDownBitmap.getWidth();
        }
        else if (triangleX < 0)
        {
            triangleX = triangleMargin;
        }

        if(triangleDown){
            // The -4 and +3 offsets make the pointer overlap the bubble edge slightly, so no gap
            // shows.
            canvas.drawBitmap(triangleDownBitmap, triangleX, triangleRect.bottom -4, null);
        }else{
            canvas.drawBitmap(triangleOnBitmap, triangleX, triangleRect.top - triangleHeight +3, null);
        }
    }

    /**
     * After this, onDraw would draw recycled bitmaps, so call it only when the view is discarded.
     */
    public void recycle()
    {
        if (!BitmapUtil.isBitmapInvalid(triangleDownBitmap))
            triangleDownBitmap.recycle();
        if (!BitmapUtil.isBitmapInvalid(triangleOnBitmap))
            triangleOnBitmap.recycle();
    }

    /**
     * The caller's value for the pointer side is ignored and becomes triangleHeight plus the
     * opposite side's padding, e.g. height 12 and bottom 8 give top 20.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if(!triangleDown){
            top = triangleHeight+bottom;
        }else{
            bottom = triangleHeight + top;
        }
        super.setPadding(left, top, right, bottom);
    }

    public void setTriangle(int x, boolean isDown1)//游标center x, 游标位置
    {
        this.triangleX = x;
        this.triangleDown = isDown1;
    }
}
