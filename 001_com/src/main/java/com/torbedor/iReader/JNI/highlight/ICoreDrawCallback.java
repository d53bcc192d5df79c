/*
 * Declares the drawing hooks an implementer supplies: paragraph and action triggers drawn onto a
 * Canvas that report the rectangles they cover, plus decoration, hand, turn-page, magnifier and
 * selection drawing, ad items on a PageView, and a recorded Picture. drawPageBegin and drawPageEnd
 * bracket page drawing. Each comes in a parameterless form and in a form carrying an element
 * count, a bounding box and the canvas. Other members only pass state in, such as the clip
 * rectangle, select-mode index, turn-page points and visibility.
 */
package com.torbedor.iReader.JNI.highlight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.torbedor.iReader.JNI.controler.PageView;
import com.torbedor.iReader.JNI.ui.JNIAdItem;

public interface ICoreDrawCallback {

	/**
	 * Returns a single rectangle for the drawn trigger, whereas drawParagraphTriggerNew below
	 * returns an array and also takes two colours.
	 */
	public RectF drawParagraphTrigger(Canvas canvas,
			MarkRenderDrawParam paginateTriggerPainter);

	// 新的段评轮廓绘制，返回多个绘制轮廓。
	public RectF[] drawParagraphTriggerNew(Canvas canvas,
			MarkRenderDrawParam paginateTriggerPainter, int color1, int color2);

	public RectF drawActionTrigger(Canvas canvas,
			MarkRenderDrawParam param);

	public void drawDecorationAfterDrawPage(Canvas canvas, String para,
			String noshuPageAttr);

	public void drawHand(Canvas canvas);

	public void drawAfterRend(Canvas canvas, MarkRenderDrawParam param);

	public void drawBeforeRend(Canvas canvas, MarkRenderDrawParam param);

	public void drawTurnPageArea(Canvas canvas);

	public boolean isSupportDict();

	public void drawActiveImageEffect(Canvas canvas, RectF rcOnScreen);

	public void onDrawPageAdItem(PageView pv, JNIAdItem ra);

	public void drawGalleryImageEffect(Canvas canvas, RectF rcOnScreen,
			int screenWidth, int screenHeight);

	public void setPageClipRect(RectF clipRect);

	public void drawPageBegin(int iElemCount, RectF rcBox, Canvas canvas);

	public void drawPageEnd(int iElemCount, RectF rcBox, Canvas canvas);
	
	public void setSelectModeByIndex(int index);

	public void setHighlightTurnPagePoints(float aX, float aLeftY,
			float aRightY, float aLineHeight);

	public void requestRefreshView();

	public void drawPageBegin();

	public void drawPageEnd();

	public void setDrawVisibility(boolean visibility);

	public void drawMagnifier(Bitmap drawBitmap, Canvas memcanvas,
			int screenWidth, int screenHeight, float toDraw_MagYscale);

	public void drawMagnifierView(View mMagnifierView, Canvas memCanvas,
			int viewWidth, int viewHeight, float scaleMax);

	public void setPoints(PointF p, MarkLineInfo currentLine, int point);
	
	public void drawSelectRend(Canvas canvas, RectF layoutRect, RectF contentRect, int flag);

	public void correctMarkParargaphAttrBeforeDrawPage(int pageIndex,
			long para, int iOffsetPara, int iOffsetParaEnd, int color);

	/**
	 * Pairs with drawPicture, which receives only a canvas, so what it draws must come from state
	 * held by the implementer.
	 */
	public Picture getPicture();

	public void drawPicture(Canvas canvas);

	public void notifyJavaHighlighter(int flag);
}
