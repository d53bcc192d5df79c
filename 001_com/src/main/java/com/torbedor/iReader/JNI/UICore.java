package com.torbedor.iReader.JNI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

import com.torbedor.iReader.JNI.controler.MainView;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.highlight.ICoreDrawCallback;
import com.torbedor.iReader.JNI.ui.JNIEnum;

/**
 * The drawing and gesture side of the engine: it keeps the page view, turns pages through the
 * core's page index and draws the lines of text of the current page.
 */
public class UICore extends core {
	private static String sInfoTime = "";
	private static float sInfoPower = 1.0f;

	private final JNIHandler mHandler;
	private MainView mMainView;
	private ICoreDrawCallback mDrawCallback;
	private int mWidth, mHeight;
	private int mBgColor = Color.WHITE;
	private int mFontColor = Color.BLACK;
	private float mFontSize = 40;
	private float mLineSpace = 0.5f;
	private int mScrollSpeed;
	private boolean mAutoScroll, mAutoScrollSuspended;
	private boolean mHighlighting, mTTSRunning, mNewHighLighterStyle;
	private String mTTSMarkStart, mTTSMarkEnd;
	private final RectF mSelection = new RectF();
	private RectF mIdeaRect;
	private int[] mPrevArea = new int[0], mMenuArea = new int[0], mNextArea = new int[0];
	private int mGridSize = 4;

	public UICore(JNIHandler handler) {
		super(handler);
		mHandler = handler;
	}

	/** Tells the reader's handler: 90006 the first page is reached, 90007 the last, 90049 a tap while reading aloud (opens the read-aloud panel). */
	private void postMessage(int what) {
		postMessage(what, 0, 0, null);
	}

	/** 90037 toggles the reader menu (arg1 1: show). */
	private void postMessage(int what, int arg1, int arg2, Object obj) {
		android.os.Handler handler = mHandler == null ? null : mHandler.getHandler();
		if (handler != null) {
			handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
		}
	}

	public static void setInformationTimeStatic(String time) {
		sInfoTime = time;
	}

	public static void setInformationPowerStatic(float power) {
		sInfoPower = power;
	}

	public MainView createMainView(Context context) {
		mMainView = new MainView(context, this);
		return mMainView;
	}

	public void setCoreDrawCallback(ICoreDrawCallback callback) {
		mDrawCallback = callback;
	}

	/** areaType is core.AREA_TYPE_*; cells count from 1, row by row. */
	public void setGestureArea(int areaType, int[] prevArea, int[] menuArea, int[] nextArea) {
		mGridSize = areaType == AREA_TYPE_NINE ? 3 : areaType == AREA_TYPE_FOUR ? 2 : 4;
		mPrevArea = prevArea;
		mMenuArea = menuArea;
		mNextArea = nextArea;
	}

	public int getSurfaceWidth() {
		return mWidth;
	}

	public int getSurfaceHeight() {
		return mHeight;
	}

	public void onSurfaceChange(int width, int height) {
		mWidth = width;
		mHeight = height;
		onRefreshPage(true);
	}

	public void onRefreshPage(boolean relayout) {
		if (mMainView != null) {
			mMainView.postInvalidate();
		}
	}

	public void onRefreshInfobar() {
		onRefreshPage(false);
	}

	public void applyConfigChange() {
		onRefreshPage(true);
	}

	public void reloadTurnEffect() {
		onRefreshPage(false);
	}

	public void reloadScrollEffect() {
		onRefreshPage(false);
	}

	public boolean reloadFeeHtml(int[] chapters) {
		if (chapters == null || chapters.length == 0) {
			return false;
		}
		reloadChapter();
		onRefreshPage(true);
		return true;
	}

	public void notifyDownLoadChapFinish(boolean success) {
		if (success) {
			reloadChapter();
		}
		onRefreshPage(success);
	}

	public boolean isTwoPage() {
		return mWidth > mHeight && com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
	}

	public boolean onGotoPage(int page) {
		int count = getBookPageCount();
		if (page < 0 || page >= count) {
			return false;
		}
		boolean ret = onGotoPercent(page / (float) count);
		onRefreshPage(false);
		return ret;
	}

	public boolean onNextPage(int width, int height) {
		if (hasNextPage()) {
			return onGotoPage(getPageIndexCur() + 1);
		}
		if (hasNextChap() && onNextChap()) {
			return true;
		}
		postMessage(90007);
		return false;
	}

	public boolean onPrevPage(int width, int height) {
		if (hasPrevPage()) {
			return onGotoPage(getPageIndexCur() - 1);
		}
		if (hasPrevChap() && onPrevChap()) {
			return true;
		}
		postMessage(90006);
		return false;
	}

	public String getPageContent() {
		return getPositionContent();
	}

	public boolean isCurtPageSupportWriteIdea() {
		return isBookOpened() && getPageContent() != null;
	}

	public void setConfigBg(int color, String imagePath, boolean useImage) {
		mBgColor = color;
		onRefreshPage(false);
	}

	@Override
	public void setConfigFontColor(int color) {
		mFontColor = color;
		super.setConfigFontColor(color);
	}

	@Override
	public void setConfigFontSize(float fontSize) {
		mFontSize = fontSize;
		super.setConfigFontSize(fontSize);
	}

	/** The space between lines, a share of the font size. */
	@Override
	public void setConfigLineSpacePer(float per) {
		mLineSpace = per;
		super.setConfigLineSpacePer(per);
	}

	public void setConfigScrollSpeed(int speed) {
		mScrollSpeed = speed;
	}

	public void setUseNewHighLighterStyle(boolean use) {
		mNewHighLighterStyle = use;
	}

	public void setInformationTimeParam(String time) {
		sInfoTime = time;
	}

	public void setInformationPowerParam(float power) {
		sInfoPower = power;
	}

	public void setInformationIdeaRectParam(RectF rect) {
		mIdeaRect = rect;
	}

	/** Auto-scroll turns a page every (speed x 300) ms: a smaller speed setting reads faster. */
	private final Runnable mAutoScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mAutoScroll && !mAutoScrollSuspended && onNextPage(mWidth, mHeight)) {
				scheduleAutoScroll();
			}
		}
	};

	private void scheduleAutoScroll() {
		android.os.Handler handler = mHandler == null ? null : mHandler.getHandler();
		if (handler != null) {
			handler.removeCallbacks(mAutoScrollStep);
			handler.postDelayed(mAutoScrollStep, Math.max(1, mScrollSpeed) * 300L);
		}
	}

	public void onTryStartAutoScroll() {
		mAutoScroll = true;
		mAutoScrollSuspended = false;
		scheduleAutoScroll();
	}

	public void onStopAutoScroll() {
		mAutoScroll = false;
	}

	public void onSuspendAutoScroll() {
		mAutoScrollSuspended = mAutoScroll;
	}

	public void onResumeAutoScroll() {
		if (mAutoScrollSuspended) {
			mAutoScrollSuspended = false;
			scheduleAutoScroll();
		}
	}

	public boolean onKey(int code, int action) {
		if (action != JNIEnum.KeyAction.KeyAction_Down.ordinal()) {
			return code == JNIEnum.KeyCode.KeyCode_Volume_Up.ordinal() || code == JNIEnum.KeyCode.KeyCode_Volume_Down.ordinal();
		}
		if (code == JNIEnum.KeyCode.KeyCode_Volume_Down.ordinal()) {
			onNextPage(mWidth, mHeight);
			return true;
		}
		if (code == JNIEnum.KeyCode.KeyCode_Volume_Up.ordinal()) {
			onPrevPage(mWidth, mHeight);
			return true;
		}
		return false;
	}

	private static boolean contains(int[] area, int cell) {
		for (int c : area) {
			if (c == cell) {
				return true;
			}
		}
		return false;
	}

	public boolean onSingleTap(int x, int y) {
		if (mWidth <= 0 || mHeight <= 0) {
			return false;
		}
		int cell = Math.min(mGridSize - 1, y * mGridSize / mHeight) * mGridSize + Math.min(mGridSize - 1, x * mGridSize / mWidth) + 1;
		if (mTTSRunning) {
			postMessage(90049);
			return true;
		}
		if (onMarkTap(x, y)) {
			return true;
		}
		if (contains(mNextArea, cell)) {
			return onNextPage(mWidth, mHeight);
		}
		if (contains(mPrevArea, cell)) {
			return onPrevPage(mWidth, mHeight);
		}
		if (contains(mMenuArea, cell)) {
			postMessage(90037, 1, 0, null);
			return true;
		}
		return false;
	}

	public boolean onFliping(int x1, int y1, int x2, int y2, float vx, float vy) {
		if (Math.abs(x2 - x1) < Math.abs(y2 - y1)) {
			return false;
		}
		return x2 < x1 ? onNextPage(mWidth, mHeight) : onPrevPage(mWidth, mHeight);
	}

	public boolean onScroll(int x1, int y1, int x2, int y2, float dx, float dy) {
		return mHighlighting && highlightTo(x2, y2, false);
	}

	/** While selecting, a move drags the selection's end and the lift hands the selection to the highlighter's window; a new touch ends the selection. */
	public boolean onTouchEventBeforeGST(int x, int y, int startX, int startY, int action) {
		if (mHighlighting && action == JNIEnum.TouchAction.TouchAction_Down.ordinal()) {
			exitHighlight();
		}
		if (mHighlighting && action == JNIEnum.TouchAction.TouchAction_Move.ordinal()) {
			highlightTo(x, y, false);
		}
		if (mHighlighting && action == JNIEnum.TouchAction.TouchAction_Up.ordinal() && mDrawCallback != null) {
			mDrawCallback.notifyJavaHighlighter(com.torbedor.iReader.JNI.runtime.HighLighter.SHOW_WINDOW);
		}
		return mHighlighting;
	}

	public void onTouchEventAfterGST(int x, int y, int startX, int startY, int action) {
		if (action == JNIEnum.TouchAction.TouchAction_Up.ordinal() && mHighlighting) {
			highlightTo(x, y, false);
		}
	}

	public boolean onLongPress(int x, int y) {
		if (!isBookOpened()) {
			return false;
		}
		return highlightPoint(x, y);
	}

	public boolean onTwoFingerPress(int x1, int y1, int x2, int y2) {
		if (!highlightPoint(x1, y1)) {
			return false;
		}
		return highlightTo(x2, y2, true);
	}

	public boolean highlightPoint(float x, float y) {
		mHighlighting = true;
		mSelection.set(x, y, x, y);
		onRefreshPage(false);
		return true;
	}

	/** Selects the whole line of text under the point. */
	public boolean highlightSect(float x, float y) {
		float lineHeight = mFontSize * (1 + mLineSpace);
		float top = (float) Math.floor(y / lineHeight) * lineHeight;
		mHighlighting = true;
		mSelection.set(0, top, mWidth, top + lineHeight);
		onRefreshPage(false);
		return true;
	}

	public boolean highlightTo(float x, float y, boolean isRect) {
		if (!mHighlighting) {
			return false;
		}
		mSelection.right = x;
		mSelection.bottom = y;
		onRefreshPage(false);
		return true;
	}

	/** The selected area of the page, or null when nothing is being selected. */
	public RectF getSelection() {
		return mHighlighting ? mSelection : null;
	}

	public boolean onHighlightNextPage() {
		return mHighlighting && onNextPage(mWidth, mHeight);
	}

	public boolean onHighlightPrevPage() {
		return mHighlighting && onPrevPage(mWidth, mHeight);
	}

	public void exitHighlight() {
		mHighlighting = false;
		mSelection.setEmpty();
		onRefreshPage(false);
	}

	public void startTTS() {
		mTTSRunning = true;
	}

	public void stopTTS() {
		mTTSRunning = false;
		clrTTSMark();
	}

	public void addTTSMark(String start, String end, boolean turnPage) {
		mTTSMarkStart = start;
		mTTSMarkEnd = end;
		if (turnPage && start != null && !isPositionInCurPage(start)) {
			onGotoPosition(start);
		}
		onRefreshPage(false);
	}

	public void clrTTSMark() {
		mTTSMarkStart = null;
		mTTSMarkEnd = null;
		onRefreshPage(false);
	}

	/** A tap on a mark on the page (or on the icon drawn for it) posts 90036 with its area, then 90023 (90024 for the icon). On a phone the engine finds its marks itself: nothing is hit here; the engine stand-in (ShadowCore$ShadowUICore) implements it under Robolectric. */
	private boolean onMarkTap(int x, int y) {
		return false;
	}

	/** Hands each line of each mark on the page to the draw callback, before or after the text. On a phone the engine draws its marks itself: nothing is done here; the engine stand-in (ShadowCore$ShadowUICore) implements it under Robolectric. */
	private void drawMarks(Canvas canvas, ICoreDrawCallback callback, boolean beforeText) {
	}

	public Bitmap getBgBitmap() {
		if (mWidth <= 0 || mHeight <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(mBgColor);
		return bitmap;
	}

	public Bitmap getFontBitmap() {
		if (mWidth <= 0 || mHeight <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		drawText(new Canvas(bitmap));
		return bitmap;
	}

	/** Draws the page: background, highlights (through the draw callback), the lines of text, the selection, the read-aloud sentence, the info bar and the bookmark's ribbon. */
	public void drawPage(Canvas canvas) {
		canvas.drawColor(mBgColor);
		if (mDrawCallback != null) {
			drawMarks(canvas, mDrawCallback, true);
		}
		drawText(canvas);
		if (mDrawCallback != null) {
			drawMarks(canvas, mDrawCallback, false);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (mHighlighting) {
			paint.setColor(0x4433B5E5);
			canvas.drawRect(mSelection, paint);
		}
		RectF[] ttsLines = mTTSMarkStart == null || mTTSMarkEnd == null ? null : getLineRectBewteen(mTTSMarkStart, mTTSMarkEnd);
		if (ttsLines != null) {
			paint.setColor(0x4433B5E5);
			for (RectF line : ttsLines) {
				canvas.drawRect(line, paint);
			}
		}
		paint.setColor(mFontColor);
		paint.setTextSize(mFontSize * 0.6f);
		canvas.drawText(sInfoTime + "  " + Math.round(sInfoPower * 100) + "%", mFontSize, canvas.getHeight() - mFontSize * 0.5f, paint);
		if (mDrawCallback != null) {
			mDrawCallback.drawDecorationAfterDrawPage(canvas, getPageMinPosition(), getPageMaxPosition()); // the bookmark's ribbon
			mDrawCallback.drawTurnPageArea(canvas);
			mDrawCallback.drawHand(canvas);
		}
	}

	private void drawText(Canvas canvas) {
		String text = getPageContent();
		if (text == null) {
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(mFontColor);
		paint.setTextSize(mFontSize);
		float left = mFontSize, y = mFontSize * 2, lineHeight = mFontSize * (1 + mLineSpace);
		float maxWidth = canvas.getWidth() - 2 * left;
		for (String para : text.split("\n")) {
			int start = 0;
			do {
				int count = para.length() == 0 ? 0 : Math.max(1, paint.breakText(para, start, para.length(), true, maxWidth, null));
				canvas.drawText(para, start, start + count, left, y, paint);
				start += count;
				y += lineHeight;
			} while (start < para.length());
		}
	}

	public JNIPositionContent[] getTTSContent(String position, int mode, int maxChars) {
		return getTTSContent(position, mode, maxChars, 0, false, new ZLError());
	}

	/** As getTTSContent, keeping only the text of the chapter the position is in. */
	public JNIPositionContent[] getTTSContentByOneChapter(String position, int mode, int maxChars) {
		JNIPositionContent[] contents = getTTSContent(position, mode, maxChars);
		if (contents == null) {
			return null;
		}
		int chapter = getPositionChapterIndex(position);
		ArrayList<JNIPositionContent> list = new ArrayList<JNIPositionContent>();
		for (JNIPositionContent content : contents) {
			if (content != null && getPositionChapterIndex(content.posStart) == chapter) {
				list.add(content);
			}
		}
		return list.toArray(new JNIPositionContent[0]);
	}
}
