/*
 * Draws the reader's page decorations when the native layout core calls back through
 * ICoreDrawCallback. These include highlight fills and underlines, selection handles, the
 * magnifier lens, annotation count bubbles, the bookmark ribbon, turn-page hint areas and the
 * gallery index badge. UI events such as showing the selection window, creating a highlight or
 * refreshing the view go out as Handler messages with numeric codes. The highlight paints are
 * static, so each new instance rebuilds them, and setColorLightPercent and setSelectColor recolor
 * them for every instance. Before the callbacks that read it run, the matching setter must have
 * been called: setIdeaManager, setCore, setCurrentWidth or setPoints.
 */
package com.torbedor.iReader.JNI.runtime;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.controler.PageView;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.highlight.ICoreDrawCallback;
import com.torbedor.iReader.JNI.highlight.MarkLineInfo;
import com.torbedor.iReader.JNI.highlight.MarkRenderDrawParam;
import com.torbedor.iReader.JNI.reflect.JNIPaintInfobar;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import app.core.IdeaInfo;

/**
 * Holds per-page drawing state that the core's callbacks read: the screen size from
 * setCurrentWidth, the selection geometry from setPoints, the bookmarks and the idea manager. Most
 * callbacks read these fields without null checks.
 */
public class HighLighter implements ICoreDrawCallback {
    public static final int BOUND_CAN_PINCH_IMG = 3;
    public static final int CLOSE_WINDOW = 1;
    public static final int CREATE_HIGHLIGHT = 2;
    public static final int HIGHLIGHT_COLOR = 1429098321; // 高亮背景颜色
    public static final int HIGHLIGHT_MARKLINE_COLOR = -34816; // 备注线颜色
    public static final int HIGHLIGHT_MARKLINE_WIDTH = 1; //备注宽度
    public static final int LINE_COLOR_BLUE = -12408335;
    public static final int LINE_COLOR_GREEN = -11093194;
    public static final int LINE_COLOR_ORANGE = -36352;
    public static final int LINE_COLOR_PURPLE = -6004769;
    /**
     * MARK_LINE_START, MARK_LINE_MIDDLE and MARK_LINE_END are distinct bits, tested with & against
     * lineState and mShowFlag, so a single line can carry several of them at once.
     */
    public static final int MARK_LINE_END = 4;
    public static final int MARK_LINE_MIDDLE = 2;
    public static final int MARK_LINE_START = 1;
    public static final int MARK_TYPE_SELECT = -1;
    /**
     * Given in dp and converted once in the constructor into mRadius, the pixel radius of every
     * handle circle.
     */
    public static final int RADIUS = 4;   //划线的开始和结束边上的原点半径
    public static final int SEARCH_KEYWORDS_COLOR = -24064; // 搜索关键字的高亮背景颜色
    public static final int SEARCH_KEYWORDS_ROUND = 3;   //搜索关键字的背景圆角大小
    public static final int SHOW_FLAG_BEGIN = 1;
    public static final int SHOW_FLAG_END = 2;
    public static final int SHOW_TOAST_CONTENT_LIMIT = 3;
    public static final int SHOW_WINDOW = 0;
    private static final String TAG = "HighLighter";
    /**
     * Shared by all instances. A value of 0 leaves colors unchanged; a positive value makes
     * changeColorByLight rebuild colors with a new HSL lightness.
     */
    private static float mColorLightPercent = 0.0F;
    /**
     * Remembers the last color passed to setSelectColor, so setColorLightPercent(0) can put the
     * select paints back to it.
     */
    private static int mSelectColor;
    private static boolean mIsNightMode;
    /**
     * Color of the highlight being drawn right now. Each callback that looks up a highlight
     * overwrites it, and drawIdeaIcon replaces any value outside the four LINE_COLOR_* constants
     * with orange.
     */
    private int mActionColor;
    private boolean mBookMarkAniming;
    private Bitmap mBookMarkBitmap;
    private Bitmap mBookMarkBitmapNight;
    private Paint mBookMarkPaint;
    private Path mBookMarkPath;
    private float mBookMarkWidthPx;
    private float mBookMarkHeightPx;
    private Paint mBookMarkPaintNight;
    /**
     * May be null; currPageIsHasBookMark and pageIsHasBookMark then report false, and getBookMarks
     * returns an empty list.
     */
    private List<BookMark> mBookMarks;
    private LayoutCore mCore;
    private int mCurrentHeight;
    private int mCurrentWidth;
    private int mDiameter;
    private Bitmap mEnglishBeginBitmap;
    private Bitmap mEnglishBeginBitmapNight;
    private static Paint mEnglishBeginPaint;
    private Handler mHandler;
    private Rect mHandRect;
    private Path mHighlightDashpath;
    private ShapeDrawable mIdeaCountBgDrawable;
    private RectF mIdeaCountBgRectF;
    private String mIdeaCountStr;
    private static Paint mIdeaCountPaint;
    private RectF mIdeaCountTxtRectF;
    private IdeaManager mIdeaDataManager;
    private Bitmap mLeftBitmap;
    private MarkLineInfo mLineInfo;
    private Bitmap mMagnifier;
    private int mMagniHeight;
    private Point mMagniPoint;
    private int mMagniWidth;
    private Paint mNightPaint;
    private Path mPath;
    private Picture mPicture;
    private int mScreenWid;
    private SelectMode mSelectMode;
    /**
     * Bit set received in setPoints; drawHand tests bit 1 for the start handle and bit 2 for the
     * end handle.
     */
    private int mShowFlag;
    private int mTranslateY;
    private Paint mTurnPageAnimPaint;
    private RectF mTurnPageAreaAnim;
    private RectF mTurnPageAreaNext;
    private RectF mTurnPageAreaPrev;
    private int mTurnPageAreaWidth;
    /**
     * Stays null until setHighlightTurnPagePoints runs, and both turn-page drawing methods skip
     * drawing while it is null.
     */
    private TwoPointF mTurnPagePoints;
    private PointF mTouchPointF;
    private TwoPointF mTwoPointF;
    private int dip1;
    private int dip10;
    private int dip20;
    private int dip2;
    private int dip30;
    private int dip50;
    private boolean mIsVertical;
    private boolean mIsVerticalLayout;
    private float mRadius;
    private int mRoundSearchKeyWords;
    /**
     * These paints are static but are created anew in each constructor, so the newest instance's
     * paints are the ones every instance draws with.
     */
    private static Paint mPaintHighlight = null;
    private static Paint mPaintHighlightRemark = null;
    private static Paint mPaintHighlightSelect = null;
    private static Paint mPaintHighlightDashSelect = null;
    private int sp12;
    public enum SelectMode {line, rect;}
    /**
     * Side length in pixels of the square trigger area (15dp) that is centred on the end of a
     * highlighted line.
     */
    private int triggerLength;
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, TreeSet<Integer>> chapters;
    private TextPaint textPaint;
    /**
     * Converts every dp and sp size once. It then builds the paints, ribbon path and bitmaps that
     * the drawing callbacks reuse on every frame, so the draw paths create few objects.
     */
    public HighLighter(Handler handle) {
        dip1 = Util.dipToPixel2(1);
        dip2 = Util.dipToPixel(APP.getAppContext(), 2);
        dip50 = Util.dipToPixel(APP.getAppContext(), 50);
        dip30 = Util.dipToPixel(APP.getAppContext(), 30);
        dip20 = Util.dipToPixel(APP.getAppContext(), 20);
        dip10 = Util.dipToPixel(APP.getAppContext(), 10);
        sp12 = Util.sp2px(APP.getAppContext(), 12);
        triggerLength = Util.dipToPixel(APP.getAppContext(), 15);
        mSelectMode = SelectMode.line;
        chapters = new HashMap<Integer, TreeSet<Integer>>();
        textPaint = new TextPaint();
        // The stroke width shared by the remark underline and the two selection paints, 1dp
        // converted to pixels.
        int lineWidth = Util.dipToPixel2(APP.getAppContext(), HIGHLIGHT_MARKLINE_WIDTH);
        mRadius = Util.dipToPixel2(APP.getAppContext(), RADIUS);
        mPaintHighlight = new Paint();
        mPaintHighlight.setColor(HIGHLIGHT_COLOR);
        mPaintSearchKeyWords = new Paint();
        mPaintSearchKeyWords.setColor(SEARCH_KEYWORDS_COLOR);
        mPaintHighlightRemark = new Paint();
        mPaintHighlightRemark.setColor(HIGHLIGHT_MARKLINE_COLOR);
        mPaintHighlightRemark.setStrokeWidth(lineWidth);
        // Dash pattern of 5dp drawn and 5dp skipped, with a phase of 1; it is applied to the
        // stroked selection paint below.
        DashPathEffect pathEffect = new DashPathEffect(new float[]{Util.dipToPixel(APP.getAppContext(), 5),
                Util.dipToPixel(APP.getAppContext(), 5)}, 1f);
        mPaintHighlightSelect = new Paint();
        mPaintHighlightSelect.setStrokeWidth(lineWidth);
        mPaintHighlightDashSelect = new Paint();
        mPaintHighlightDashSelect.setStrokeWidth(lineWidth);
        mPaintHighlightDashSelect.setStyle(Paint.Style.STROKE);
        mPaintHighlightDashSelect.setPathEffect(pathEffect);
        mHighlightDashpath = new Path();
        // Must come after both select paints exist, because setSelectColor recolors them. The
        // saved "HighlightColor" preference is used, and LINE_COLOR_ORANGE when nothing is stored.
        int selColor = SPHelper.getInstance().getInt("HighlightColor", LINE_COLOR_ORANGE);
        setSelectColor(selColor);
        // One tenth of the display width, for example 108px on a 1080px display;
        // setHighlightTurnPagePoints sizes the turn-page areas from it.
        mTurnPageAreaWidth = DeviceInfor.DisplayWidth() / 10;
        mRoundSearchKeyWords = Util.dipToPixel2(APP.getAppContext(), SEARCH_KEYWORDS_ROUND);
        mIdeaCountBgDrawable = new ShapeDrawable(new OvalShape());
        // The oval's paint gets black at 20% alpha when no light percent is set, and white at 20%
        // otherwise. getPercentColor scales only the alpha, so for black the alpha is
        // (int)(255*0.2) = 51.
        mIdeaCountBgDrawable.getPaint().setColor(getPercentColor((mColorLightPercent == 0.0F) ? (Color.BLACK) : (Color.WHITE), 0.2f));
        mIdeaCountBgRectF = new RectF();
        mIdeaCountTxtRectF = new RectF();
        mIdeaCountPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIdeaCountPaint.setTextSize(Util.sp2px(APP.getAppContext(), 8));
        mIdeaCountPaint.setColor(Color.argb(0x99, 0xff, 0xff, 0xff));
        mIdeaCountPaint.setTextAlign(Paint.Align.CENTER);
        mEnglishBeginPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEnglishBeginPaint.setTextSize(Util.sp2px(APP.getAppContext(), 10));
        mEnglishBeginPaint.setColor(APP.getResources().getColor(R.color.color_common_accent_disable));
        mEnglishBeginPaint.setTextAlign(Paint.Align.CENTER);
        setNightMode(ConfigMgr.getInstance().getReadConfig().isNightMode());
        mHandler = handle;
        mTwoPointF = new TwoPointF();
        mPicture = new Picture();
        mTouchPointF = new PointF();
        mTurnPageAreaAnim = new RectF();
        mIsVerticalLayout = false;
        mIsVertical = false;
        mNightPaint = new Paint();
        // Black with alpha round(255*0.6) = 153; it is laid over image borders in night mode.
        mNightPaint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));

        mBookMarkBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookmark2);
        mBookMarkBitmapNight = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookmark2_night);
        // The ribbon is a 20dp by 30dp rectangle whose bottom edge dips into a V with its point at
        // the centre, 24.5dp down. At density 2 that is 40 by 60px, with the notch point at (20,
        // 49).
        final float scale = APP.getAppContext().getResources().getDisplayMetrics().density;
        mBookMarkWidthPx = 20.0f * scale;
        mBookMarkHeightPx =  30.0f * scale;
        mBookMarkPath = new Path();
        mBookMarkPath.moveTo(0, 0);
        mBookMarkPath.lineTo(mBookMarkWidthPx, 0);
        mBookMarkPath.lineTo(mBookMarkWidthPx, mBookMarkHeightPx);
        mBookMarkPath.lineTo(mBookMarkWidthPx / 2, 24.5f * scale);
        mBookMarkPath.lineTo(0, mBookMarkHeightPx);
        mBookMarkPath.close();
        mBookMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBookMarkPaint.setStyle(Paint.Style.FILL);
        mBookMarkPaint.setColor(-13778306);
        mBookMarkPaintNight = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBookMarkPaintNight.setStyle(Paint.Style.FILL);
        mBookMarkPaintNight.setColor(-15037866);
        mEnglishBeginBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.read_english_begin);
        mEnglishBeginBitmapNight = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.read_english_begin_night);
        // Runs while mCurrentWidth is still 0, so mScreenWid starts at 0 until drawMagnifier
        // updates it.
        initMagnifier();
    }
    /**
     * With a percent above 0, converts the color to HSL and rebuilds it with the same hue and
     * saturation, taking the lightness from the static mColorLightPercent. With 0 or a negative
     * percent the color comes back unchanged.
     */
    private static int changeColorByLight(int color, float colorLightPercent) {
        int result = color;
        if (colorLightPercent > 0.0F) {
            float[] hslArray = new float[3];
            Util.rgb2hsl(color, hslArray);
            result = Util.hsl2rgb(hslArray[0], hslArray[1], mColorLightPercent);
        }
        return result;
    }
    private static Paint mPaintSearchKeyWords;
    /**
     * Draws a pill with the annotation count at the end of a highlighted line; drawActionTrigger
     * and drawParagraphTrigger both use it. It changes triggerRect in place, and callers return
     * that same object as the touch area.
     */
    private void drawIdeaIcon(Canvas canvas, int markType, long markId, int index, int paragraphID, final int paragraphSrcOffset, RectF triggerRect, int screenAnnotationCount) {
        switch (mActionColor) {
            case LINE_COLOR_ORANGE:
            case LINE_COLOR_GREEN:
            case LINE_COLOR_PURPLE:
            case LINE_COLOR_BLUE:
                break;
            default:
                mActionColor = LINE_COLOR_ORANGE;
                break;
        }
        if (screenAnnotationCount > 0) {
            LOG.I(TAG, "drawActionTrigger count:" + screenAnnotationCount + " markType:" + markType + " mIsNightMode:" + mIsNightMode + " mActionColor:" + mActionColor + " LINE_COLOR_ORANGE:" + LINE_COLOR_ORANGE + " mIsVertical:" + mIsVertical + " mIsVerticalLayout:" + mIsVerticalLayout);
            // Mark type 1 uses the highlight's own color and white text at 60% alpha, or 40% when
            // a light percent is set. Type -3 uses a neutral translucent pill. Any other type
            // keeps the paint colors from the previous call.
            if (markType == MARK_LINE_START) {
                mIdeaCountBgDrawable.getPaint().setColor(changeColorByLight(mActionColor, mColorLightPercent));
                mIdeaCountPaint.setColor(getPercentColor(Color.WHITE, mColorLightPercent == 0.0F ? 0.6f : 0.4f));
            } else if (markType == -3) {
                mIdeaCountBgDrawable.getPaint().setColor((mColorLightPercent == 0.0F) ? getPercentColor(Color.BLACK, 0.2f) : getPercentColor(Color.WHITE, 0.2f));
                mIdeaCountPaint.setColor((mColorLightPercent == 0.0F) ? getPercentColor(Color.WHITE, 0.6f) : getPercentColor(Color.BLACK, 0.4f));
            }
            // A trigger that crosses the right edge is moved inward so its right side sits dip2
            // inside the page. For example, with width 1080, dip2 = 4 and a rect from 1070 to 1100
            // (30 wide), the rect becomes 1046 to 1076. The vertical branch compares against the
            // height instead.
            if (!mIsVertical) {//横排
                if (((int) triggerRect.left < mCurrentWidth) && ((int) triggerRect.right > mCurrentWidth - dip2)) {
                    triggerRect.offsetTo(mCurrentWidth - triggerRect.width() - dip2, triggerRect.top);
                    triggerRect.right = mCurrentWidth - dip2;
                }
            } else {//竖排
                if (((int) triggerRect.left < mCurrentHeight) && ((int) triggerRect.right > mCurrentHeight - dip2)) {
                    triggerRect.offsetTo(mCurrentHeight - triggerRect.width() - dip2, triggerRect.top);
                    triggerRect.right = mCurrentHeight - dip2;
                }
            }
            mIdeaCountBgRectF.set(triggerRect.left, triggerRect.top, triggerRect.right, triggerRect.bottom);
            // Half of the inner height, used as the corner radius so the pill has fully round
            // ends. The pill also reaches diameter/2 beyond each side. For example, a 30px trigger
            // with dip2 = 4 gives (30-8)/2 = 11.
            float diameter = ((triggerRect.bottom - triggerRect.top) - (dip2 * 2)) / 2f;
            mIdeaCountTxtRectF.set(triggerRect.left - diameter / 2, triggerRect.top + dip2, triggerRect.right + diameter / 2, triggerRect.bottom - dip2);
            canvas.drawRoundRect(mIdeaCountTxtRectF, diameter, diameter, mIdeaCountBgDrawable.getPaint());
            // Centres the text baseline vertically by taking out the font's top and bottom metrics
            // and the diameter; dip2 is added back when the text is drawn.
            float top = ((((mIdeaCountBgRectF.bottom + mIdeaCountBgRectF.top - mIdeaCountPaint.getFontMetricsInt().bottom - mIdeaCountPaint.getFontMetricsInt().top) - diameter) / 2));
            // Counts of 100 or more are shown as "99+" so the text fits inside the small pill.
            if (screenAnnotationCount > 99) {
                mIdeaCountStr = "99+";
            } else {
                mIdeaCountStr = String.valueOf(screenAnnotationCount);
            }
            canvas.drawText(mIdeaCountStr, mIdeaCountBgRectF.centerX(), top + dip2, mIdeaCountPaint);
        }
    }
    /**
     * Keeps the RGB channels and scales only the alpha; for example, opaque white at 0.6 gets
     * alpha (int)(255*0.6) = 153.
     */
    private int getPercentColor(int color, float percent) {
        return Color.argb((int) (Color.alpha(color) * percent), Color.red(color), Color.green(color), Color.blue(color));
    }
    /**
     * Loads the handle and lens bitmaps and sets the lens sizes that drawMagnifier uses.
     * mMagniHeight is 1.5 times the lens bitmap height, for example 60 for a 40px bitmap.
     */
    private void initMagnifier() {
        mLeftBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.copy_icon_up);
        mMagnifier = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.magnifier_plus);
        mMagniHeight = mMagnifier.getHeight() * 2 - (mMagnifier.getHeight() >> 1);
        mMagniWidth = Util.dipToPixel(APP.getAppContext(), 120);
        mDiameter = Util.dipToPixel(APP.getAppContext(), 100);
        mTranslateY = Util.dipToPixel(APP.getAppContext(), 70);
        mMagniPoint = new Point();
        mScreenWid = mCurrentWidth;
        // Sized to the handle bitmap; drawMagnifier uses its bottom (the bitmap height) in the
        // vertical canvas shift of the lens content.
        mHandRect = new Rect(0, 0, mLeftBitmap.getWidth(), mLeftBitmap.getHeight());
        mTurnPageAnimPaint = new Paint();
        mTurnPageAnimPaint.setColor(570490624);
        mPath = new Path();
    }
    /**
     * Static, so it can run before any instance exists, and the null checks allow for that. It
     * also hands the value to JNIPaintInfobar. A positive percent relightens the select paints
     * from their current colors, and 0 restores mSelectColor. The dash paint is restored only when
     * the solid select paint exists.
     */
    public static void setColorLightPercent(float colorLightPercent) {
        mColorLightPercent = colorLightPercent;
        JNIPaintInfobar.mColorLightPercent = colorLightPercent;
        if (mColorLightPercent > 0.0f) {
            setPaintColorByLight(mPaintHighlightSelect, colorLightPercent);
            setPaintColorByLight(mPaintHighlightDashSelect, colorLightPercent);
        } else {
            if (mPaintHighlightSelect != null) {
                mPaintHighlightSelect.setColor(mSelectColor);
                if (mPaintHighlightDashSelect != null) {
                    mPaintHighlightDashSelect.setColor(mSelectColor);
                }
            }
        }
    }
    /**
     * Same choice as setPaintColorByLight, applied to a GradientDrawable: relightened when the
     * percent is positive, otherwise the color is set as given.
     */
    private static void setDrawableColorByLight(GradientDrawable drawable, int color, float colorLightPercent) {
        if (colorLightPercent > 0) {
            drawable.setColor(changeColorByLight(color, colorLightPercent));
        } else {
            drawable.setColor(color);
        }
    }
    /**
     * Relightens a paint starting from its current color; hue and saturation stay as they are, so
     * calling it again gives the same result.
     */
    private static void setPaintColorByLight(Paint paint, float colorLightPercent) {
        if (paint == null) {
            return;
        }
        setPaintColorByLight(paint, paint.getColor(), colorLightPercent);
    }
    /**
     * Records an empty 0x0 picture, so later drawPicture calls and the magnifier's drawPicture
     * step draw nothing until something new is recorded.
     */
    public void clearPicture() {
        if (mPicture != null) {
            mPicture.beginRecording(0, 0);
            mPicture.endRecording();
        }
    }
    public void closeWindow() {
        // Sends UI message code 2003; it is reached through notifyJavaHighlighter with
        // CLOSE_WINDOW.
        mHandler.sendEmptyMessage(2003);
    }
    @Override
    public void correctMarkParargaphAttrBeforeDrawPage(int markType, long markId, int index, int paragraphID, final int paragraphSrcOffset) {
        BookHighLight bookHighLight = mIdeaDataManager.getIdeaByUnique(markId);
        if (bookHighLight != null) {
            mActionColor = bookHighLight.color;
            bookHighLight.mIdea = new IdeaInfo();
            bookHighLight.mIdea.chapterId = index + 1;
            bookHighLight.mIdea.paragraphId = paragraphID;
            bookHighLight.mIdea.highlightId = bookHighLight.id;
            bookHighLight.mIdea.type = 1;
            bookHighLight.mIdea.paragraphOffset = paragraphSrcOffset;
            mIdeaDataManager.addHighLight(bookHighLight);
            DBAdapter.getInstance().updateHighLight(bookHighLight);
        }
    }
    /**
     * Linear scan that stops at the first bookmark the core places on the current page; setCore
     * must have been called first.
     */
    public boolean currPageIsHasBookMark() {
        if (mBookMarks == null) {
            return false;
        }
        for (BookMark bookMark : mBookMarks) {
            if (mCore.isPositionInCurPage(bookMark.mPositon)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public RectF drawActionTrigger(Canvas canvas, MarkRenderDrawParam param) {
        if (param.markType == 101) {
            if ((param.lineState & MARK_LINE_START) != 0) {
                //英语开始
                mIdeaCountBgRectF.set(param.markRect.left, param.markRect.bottom - dip2, param.markRect.left + mEnglishBeginBitmap.getWidth(), param.markRect.bottom - dip2 + mEnglishBeginBitmap.getHeight());
                // If the icon would pass the canvas's right edge, it is moved left so it ends dip2
                // inside it. The returned rect is the shared mIdeaCountBgRectF, which the next
                // drawIdeaIcon call overwrites.
                if (mIdeaCountBgRectF.right > canvas.getWidth()) {
                    mIdeaCountBgRectF.offset(canvas.getWidth() - mIdeaCountBgRectF.right - dip2, 0);
                }
                canvas.drawBitmap(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? mEnglishBeginBitmapNight : mEnglishBeginBitmap, null, mIdeaCountBgRectF, mEnglishBeginPaint);
                return mIdeaCountBgRectF;
            }
            return null;
        }

        if ((param.lineState & MARK_LINE_END) == 0) {
            return null;
        }

        if (param.markType == 1)//对划线才显示
        {
            BookHighLight bookHighLight = mIdeaDataManager.getHighLightByUnique(param.markId);
            if (bookHighLight == null) {
                return null;
            }
            mActionColor = bookHighLight.color;
            // Counts annotations in this paragraph, using the same chapter + 1 convention; a count
            // of 0 means no bubble and no touch area.
            int screenAnnotationCount = mIdeaDataManager.getParagraphCount(param.chapterIndex + 1, param.paragraphID, bookHighLight);
            if (screenAnnotationCount <= 0) {
                return null;
            }
            // A square of side triggerLength centred on the right end of the mark at the line's
            // bottom. With triggerLength 30px, integer division gives a half-width of 15px.
            RectF triggerRect = new RectF(param.markRect.right - triggerLength / 2, param.lineRect.bottom - triggerLength / 2,
                    param.markRect.right + triggerLength / 2,
                    param.lineRect.bottom + triggerLength / 2);
            drawIdeaIcon(canvas, param.markType, param.markId, param.chapterIndex, param.paragraphID, param.paragraphSrcOffset,triggerRect, screenAnnotationCount);
            return triggerRect;
        }
        return null;
    }
    @Override
    public void drawActiveImageEffect(Canvas canvas, RectF area) {
        if (canvas != null && area != null) {
            Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.video_in_book_board);
            NinePatch ninePatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
            Rect rect = new Rect((int) area.left - 3, (int) area.top - 3, (int) area.right + 3, (int) area.bottom + 3);
            ninePatch.draw(canvas, rect);
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                canvas.drawRect(rect, mNightPaint);
            }
        }
    }
    @Override
    public void drawAfterRend(Canvas canvas, MarkRenderDrawParam param) {
        if (param.markType == 0 || param.markType == 1) {
            BookHighLight item = mIdeaDataManager.getHighLightByUnique(param.markId);
            if (item != null) {
                mActionColor = item.color;
                setPaintColorByLight(mPaintHighlightRemark, mActionColor, mColorLightPercent);
            }
            canvas.drawLine(param.markRect.left, param.lineRect.bottom, param.markRect.right, param.lineRect.bottom, mPaintHighlightRemark);
        }
    }
    @Override
    public void drawBeforeRend(Canvas canvas, MarkRenderDrawParam param) {
        if (param.markType == 2) {
            canvas.drawRect(param.markRect, mPaintHighlight);
        } else if (param.markType == 103) {
            canvas.drawRect(param.markRect, mEnglishBeginPaint);
        }
    }
    public void drawDecorationAfterDrawPage(Canvas canvas) {
        // The ribbon is hidden during auto-scroll, in effect mode 3 on a single page, while the
        // bookmark animation runs, and when no bookmark falls on the page.
        if (!mCore.mIsAutoScrolling && !(mCore.getcurrentEffectMode() == 3 && !mCore.isTwoPage()) &&
                !mBookMarkAniming && currPageIsHasBookMark()) {
            // Falls back to the display width until setCurrentWidth has given a width. At 1080px
            // wide and density 2, the ribbon starts at 1080 - 40 - 30 = 1010, so its right side is
            // 15dp from the edge.
            float left = mCurrentWidth > 0 ? mCurrentWidth : DeviceInfor.DisplayWidth(APP.getAppContext());
            float bookmarkRight = left - mBookMarkWidthPx - Util.dipToPixel(APP.getAppContext(), 15);
            canvas.save();
            canvas.translate(bookmarkRight, 0);
            canvas.drawPath(mBookMarkPath, ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? mBookMarkPaintNight : mBookMarkPaint);
            canvas.restore();
        }
    }
    @Override
    public void drawPageBegin(int bookId, RectF borderRect, Canvas canvas) {
    }
    @Override
    public void drawPageBegin() {
    }
    @Override
    public void drawPageEnd(int bookId, RectF pageRectF, Canvas canvas) {
    }
    @Override
    public void drawPageEnd() {
    }
    @Override
    public void drawGalleryImageEffect(Canvas canvas, RectF area, int selectIdx, int imgCount) {
        textPaint.setAntiAlias(true);
        textPaint.setColor(0x55000000);
        RectF rect = new RectF(area.left + dip10, area.bottom - dip30, area.left + dip50, area.bottom - dip10);
        canvas.drawRoundRect(rect, dip10, dip10, textPaint);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(sp12);
        String msg = (selectIdx + 1) + " / " + imgCount;
        float all = 0;
        float[] widths = new float[msg.length()];
        textPaint.getTextWidths(msg, widths);
        for (float w : widths) {
            all += w;
        }
        final float fontHeight = Math.abs(textPaint.ascent()) + textPaint.descent();
        canvas.drawText(msg, area.left + dip30 - all / 2, area.bottom - dip20 - fontHeight / 2 + Math.abs(textPaint.ascent()), textPaint);
    }
    @Override
    public void drawHand(Canvas canvas) {
        if (mIsVerticalLayout) {//竖版
            drawHandVertical(canvas);
        } else {//横版
            boolean drawBegin = (mShowFlag & MARK_LINE_START) == MARK_LINE_START;
            // The end handle is gated on bit value 2, the same bit setPoints receives in showFlag.
            boolean drawEnd = (mShowFlag & MARK_LINE_MIDDLE) == MARK_LINE_MIDDLE;
            if (mSelectMode == SelectMode.rect) {
                if (drawBegin) {
                    canvas.drawCircle(mLineInfo.topMarkRect.left, mLineInfo.topMarkRect.top - mRadius, mRadius, mPaintHighlightSelect);
                    canvas.drawLine(mLineInfo.topMarkRect.left, mLineInfo.topMarkRect.top, mLineInfo.topMarkRect.left,
                            mLineInfo.topMarkRect.bottom, mPaintHighlightSelect);
                }
                if (drawEnd) {
                    canvas.drawCircle(mLineInfo.bottomMarkRect.right, mLineInfo.bottomMarkRect.bottom + mRadius, mRadius, mPaintHighlightSelect);
                    canvas.drawLine(mLineInfo.bottomMarkRect.right, mLineInfo.bottomMarkRect.bottom, mLineInfo.bottomMarkRect.right,
                            mLineInfo.bottomMarkRect.top, mPaintHighlightSelect);
                }
            } else {
                if (drawBegin) {
                    canvas.drawCircle(mLineInfo.topMarkRect.left, mLineInfo.topLineRect.bottom, mRadius, mPaintHighlightSelect);
                }
                if (drawEnd) {
                    canvas.drawCircle(mLineInfo.bottomMarkRect.right, mLineInfo.bottomLineRect.bottom, mRadius, mPaintHighlightSelect);
                }
            }
        }
    }
    /**
     * The vertical-text version of drawHand: in rect mode the bars run along the top and bottom
     * edges with circles to the right and left, and in line mode the circles sit on the left edge
     * of the line rects.
     */
    public void drawHandVertical(Canvas canvas) {
        boolean drawBegin = (mShowFlag & MARK_LINE_START) == MARK_LINE_START;
        boolean drawEnd = (mShowFlag & MARK_LINE_MIDDLE) == MARK_LINE_MIDDLE;
        if (mSelectMode == SelectMode.rect) {
            if (drawBegin) {
                canvas.drawCircle(mLineInfo.topMarkRect.right + mRadius, mLineInfo.topMarkRect.top, mRadius, mPaintHighlightSelect);
                canvas.drawLine(mLineInfo.topMarkRect.right, mLineInfo.topMarkRect.top, mLineInfo.topMarkRect.left,
                        mLineInfo.topMarkRect.top, mPaintHighlightSelect);
            }
            if (drawEnd) {
                canvas.drawCircle(mLineInfo.bottomMarkRect.left - mRadius, mLineInfo.bottomMarkRect.bottom, mRadius, mPaintHighlightSelect);
                canvas.drawLine(mLineInfo.bottomMarkRect.left, mLineInfo.bottomMarkRect.bottom, mLineInfo.bottomMarkRect.right,
                        mLineInfo.bottomMarkRect.bottom, mPaintHighlightSelect);
            }
        } else {
            if (drawBegin) {
                canvas.drawCircle(mLineInfo.topLineRect.left, mLineInfo.topMarkRect.top, mRadius, mPaintHighlightSelect);
            }
            if (drawEnd) {
                canvas.drawCircle(mLineInfo.bottomLineRect.left, mLineInfo.bottomMarkRect.bottom, mRadius, mPaintHighlightSelect);
            }
        }
    }
    @Override
    public void drawMagnifier(Bitmap canvasBitmap, Canvas canvas, int x, int y, float scale) {
        mMagniPoint.x = x;
        if (y < mDiameter / 2) {
            mMagniPoint.y = mDiameter / 2;
        } else if (y > mCurrentHeight - mDiameter * 2 / 3) {
            mMagniPoint.y = mCurrentHeight - mDiameter * 2 / 3;
        } else {
            mMagniPoint.y = y;
        }
        mScreenWid = mCurrentWidth;
        // With x or the clamped y at 0 nothing is drawn, so the caller gets no lens for such a
        // touch.
        if (x == 0 || mMagniPoint.y == 0) {
            return;
        }
        int top = mMagniPoint.y - mDiameter;
        int left = x - (mDiameter >> 1);
        int translateY = -(mDiameter - mHandRect.bottom);//画布移动的距离
        if (top < 0) //超过顶部，放下边
        {
            top = mMagniPoint.y + mTranslateY;
            translateY = mDiameter / 2 + mTranslateY;
        }
        //处理左右超出屏幕的问题
        if (left < 0) {
            // Keeps the clipping circle inside the screen width horizontally.
            left = 0;
        } else if (left + mDiameter > mCurrentWidth) {
            left = mCurrentWidth - mDiameter;
        }

        //剪切显示有效的的屏幕区域
        canvas.save();
        // Clips to the lens circle and then shifts the canvas vertically, so the page bitmap and
        // any recorded picture show through the circle. The scale argument is not used in this
        // method.
        mPath.reset();
        mPath.addCircle(left + mDiameter / 2, top + mDiameter / 2, mDiameter / 2,
                Path.Direction.CW);
        canvas.clipPath(mPath);
        canvas.translate(0, translateY);
        canvas.drawBitmap(canvasBitmap, 0, 0, null);
        canvas.drawPicture(mPicture);
        canvas.restore();
        //显示放大水晶镜
        canvas.save();
        // The lens frame's left edge is worked out again from mScreenWid with the same clamping,
        // so the frame lines up with the clipped circle.
        left = mMagniPoint.x - (mDiameter >> 1);

        if (left + mDiameter > mScreenWid) {//超过右边
            left = mScreenWid - mDiameter;
        } else if (left < 0) //超过左边
        {
            left = 0;
        }
        canvas.translate(left, top);
        Rect rect = new Rect(0, 0, mDiameter, mDiameter);
        NinePatch ninePatch = new NinePatch(mMagnifier, mMagnifier.getNinePatchChunk(), null);
        ninePatch.draw(canvas, rect);
        canvas.restore();
    }
    @Override
    public void drawMagnifierView(View view, Canvas canvas, int x, int y, float scale) {
        mMagniPoint.x = x;
        if (y < mDiameter / 2) {
            mMagniPoint.y = mDiameter / 2;
        } else if (y > mCurrentHeight - mDiameter * 2 / 3) {
            mMagniPoint.y = mCurrentHeight - mDiameter * 2 / 3;
        } else {
            mMagniPoint.y = y;
        }
        mScreenWid = mCurrentWidth;
        if (x == 0 || mMagniPoint.y == 0) {
            return;
        }
        int top = mMagniPoint.y - mDiameter;
        int left = x - (mDiameter >> 1);
        int translateY = -(mDiameter - mHandRect.bottom);//画布移动的距离
        if (top < 0) //超过顶部，放下边
        {
            top = mMagniPoint.y + mTranslateY;
            translateY = mDiameter / 2 + mTranslateY;
        }
        //处理左右超出屏幕的问题
        if (left < 0) {
            left = 0;
        } else if (left + mDiameter > mCurrentWidth) {
            left = mCurrentWidth - mDiameter;
        }
        //剪切显示有效的的屏幕区域
        canvas.save();
        mPath.reset();
        mPath.addCircle(left + mDiameter / 2, top + mDiameter / 2, mDiameter / 2,
                Path.Direction.CW);
        canvas.clipPath(mPath);
        canvas.translate(0, translateY);
        view.draw(canvas);
        canvas.drawPicture(mPicture);
        canvas.restore();
        //显示放大水晶镜
        canvas.save();
        left = mMagniPoint.x - (mDiameter >> 1);
        if (left + mDiameter > mScreenWid) {//超过右边
            left = mScreenWid - mDiameter;
        } else if (left < 0) {//超过左边
            left = 0;
        }
        canvas.translate(left, top);
        Rect rect = new Rect(0, 0, mDiameter, mDiameter);
        NinePatch ninePatch = new NinePatch(mMagnifier, mMagnifier.getNinePatchChunk(), null);
        ninePatch.draw(canvas, rect);
        canvas.restore();
    }
    @Override
    public RectF drawParagraphTrigger(Canvas canvas, MarkRenderDrawParam param) {
        if (param.markType == -3) {
            if (mIdeaDataManager.hasIdeas(param.chapterIndex + 1, param.paragraphID)) {
                return null;
            }
        }

        int screenAnnotationCount = mIdeaDataManager.getParagraphCount(param.chapterIndex + 1, param.paragraphID, null);
        if (screenAnnotationCount <= 0) {
            return null;
        }
        RectF triggerRect = new RectF(param.markRect.right - triggerLength / 2, param.lineRect.bottom - triggerLength / 2,
                param.markRect.right + triggerLength / 2,
                param.lineRect.bottom + triggerLength / 2);
        drawIdeaIcon(canvas, param.markType, param.markId, param.chapterIndex, param.paragraphID, param.paragraphSrcOffset, triggerRect, screenAnnotationCount);
        return triggerRect;
    }
    @Override
    public void drawPicture(Canvas canvas) {
        if (mPicture == null) {
            return;
        }
        canvas.save();
        mPicture.draw(canvas);
        canvas.restore();
    }
    @Override
    public void drawSelectRend(Canvas canvas, RectF directRect, RectF positionRect, int lineFlag) {
        if (mSelectMode == null) {
            return;
        }
        switch (mSelectMode) {
            case line: {
                canvas.drawLine(directRect.left, positionRect.bottom, directRect.right, positionRect.bottom, mPaintHighlightSelect);
            }
            break;
            case rect: {
                canvas.drawRect(directRect, mPaintHighlight);
            }
            break;
        }
    }
    @Override
    public void drawTurnPageArea(Canvas canvas) {
        Paint p = new Paint();
        p.setColor(301924352);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        if (mTurnPagePoints != null) {
            canvas.save();
            canvas.drawRect(mTurnPageAreaPrev, p);
            canvas.restore();
            canvas.save();
            canvas.drawRect(mTurnPageAreaNext, p);
            canvas.restore();
        }
    }
    /**
     * Grows a rect from the left edge of the previous area (direction true) or the next area by
     * the fraction animValue. For example, a 200px-wide area at animValue 0.25 gives a rect 50px
     * wide.
     */
    public void drawTurnPageAreaAnim(Canvas canvas, boolean direction, float animValue) {
        Paint p = new Paint();
        p.setColor(285278207);
        if (direction) {
            mTurnPageAreaAnim.left = mTurnPageAreaPrev.left;
            mTurnPageAreaAnim.top = mTurnPageAreaPrev.top;
            mTurnPageAreaAnim.right = mTurnPageAreaPrev.left + (mTurnPageAreaPrev.right - mTurnPageAreaPrev.left) * animValue;
            mTurnPageAreaAnim.bottom = mTurnPageAreaPrev.bottom;
        } else {
            mTurnPageAreaAnim.left = mTurnPageAreaNext.left;
            mTurnPageAreaAnim.top = mTurnPageAreaNext.top;
            mTurnPageAreaAnim.right = mTurnPageAreaNext.left + (mTurnPageAreaNext.right - mTurnPageAreaNext.left) * animValue;
            mTurnPageAreaAnim.bottom = mTurnPageAreaNext.bottom;
        }
        if (mTurnPagePoints != null) {
            canvas.save();
            canvas.drawRect(mTurnPageAreaAnim, p);
            canvas.restore();
        }
    }
    public boolean getBookMarkAniming() {
        return mBookMarkAniming;
    }
    /**
     * When no list is set, the result is a new empty list, so anything added to it is not kept.
     */
    public List<BookMark> getBookMarks() {
        return mBookMarks == null ? new ArrayList<BookMark>() : mBookMarks;
    }
    @Override
    public Picture getPicture() {
        return mPicture;
    }
    public SelectMode getSelectMode() {
        return mSelectMode;
    }
    public PointF getTouchPointF() {
        return mTouchPointF;
    }
    public RectF getTurnPageAreaNext() {
        return mTurnPageAreaNext;
    }
    public RectF getTurnPageAreaPrev() {
        return mTurnPageAreaPrev;
    }
    public TwoPointF getTwoPointF() {
        return mTwoPointF;
    }
    public void hideHighLightView() {
        this.mHandler.sendEmptyMessage(8001);
    }
    @Override
    public boolean isSupportDict() {
        // Reports dictionary support only when the "plugin_dict2" plugin says it is installed.
        return PluginFactory.createPlugin("plugin_dict2").isInstall(0, false);
    }
    public void notifyCreateHighlight() {
        // Message 2001 carries the line select mode's ordinal (0) in arg1.
        Message msg = this.mHandler.obtainMessage();
        msg.what = 2001;
        msg.arg1 = HighLighter.SelectMode.line.ordinal();
        this.mHandler.sendMessage(msg);
    }
    @Override
    public void notifyJavaHighlighter(int type) {
        switch (type) {
            case SHOW_WINDOW:
                showWindow();
                break;
            case CLOSE_WINDOW:
                closeWindow();
                break;
            case CREATE_HIGHLIGHT:
                notifyCreateHighlight();
                break;
            case SHOW_TOAST_CONTENT_LIMIT:
                showToastContentLimit();
                break;
        }
    }
    /**
     * True when a bookmark lies between startPos and endPos, both ends included, going by the sign
     * of core.comparePosition.
     */
    public boolean pageIsHasBookMark(String startPos, String endPos) {
        if (mBookMarks == null) {
            return false;
        }
        for (BookMark bookMark : mBookMarks) {
            if (core.comparePosition(startPos, bookMark.mPositon) <= 0
                    && core.comparePosition(endPos, bookMark.mPositon) >= 0) {
                return true;
            }
        }
        return false;
    }
    public void print() {
        Iterator<Integer> it = chapters.keySet().iterator();
        while (it.hasNext()) {
            StringBuffer buffer = new StringBuffer();
            int chapterIdx = it.next();
            TreeSet<Integer> set = chapters.get(chapterIdx);
            for (Object object : set) {
                buffer.append(String.valueOf(object)).append(",");
            }
        }
    }
    public void recycle() {
        mHandler = null;
    }
    @Override
    public RectF[] drawParagraphTriggerNew(Canvas canvas, MarkRenderDrawParam param, int triggerWidth, int triggerHeight) {
        return new RectF[0];
    }
    @Override
    public void drawDecorationAfterDrawPage(Canvas canvas, String startPos, String endPos) {
        if (!mCore.mIsAutoScrolling && !(mCore.getcurrentEffectMode() == 3 && !mCore.isTwoPage()) &&
                !mBookMarkAniming && pageIsHasBookMark(startPos, endPos)) {
            float left = mCurrentWidth > 0 ? mCurrentWidth : DeviceInfor.DisplayWidth(APP.getAppContext());
            float bookmarkRight = left - mBookMarkWidthPx - Util.dipToPixel(APP.getAppContext(), 12);
            canvas.save();
            canvas.translate(bookmarkRight, 0);
            canvas.drawPath(mBookMarkPath, ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? mBookMarkPaintNight : mBookMarkPaint);
            canvas.restore();
        }
    }
    @Override
    public void onDrawPageAdItem(PageView view, JNIAdItem item) {
    }
    @Override
    public void requestRefreshView() {
        this.mHandler.sendEmptyMessage(7008);
    }
    public void setBookMarkAniming(boolean bookMarkAniming) {
        mBookMarkAniming = bookMarkAniming;
    }
    public void setBookMarks(List<BookMark> bookMarks) {
        mBookMarks = bookMarks;
    }
    public void setCore(LayoutCore core) {
        mCore = core;
    }
    /**
     * Until this is called both sizes are 0; the trigger clamping, the magnifier and the ribbon
     * placement all read them.
     */
    public void setCurrentWidth(int w, int h) {
        mCurrentWidth = w;
        mCurrentHeight = h;
    }
    @Override
    public void setDrawVisibility(boolean visibility) {
        // Sends message 7009 with arg1 set to 1 for visible and 0 for hidden.
        int i = visibility ? 1 : 0;
        Message msg = Message.obtain();
        msg.what = 7009;
        msg.arg1 = i;
        mHandler.sendMessage(msg);
    }
    @Override
    public void setHighlightTurnPagePoints(float point1X, float point1Y, float point2X, float point2Y) {
        mTurnPagePoints = new TwoPointF();
        PointF p = mTurnPagePoints.mPoint1;
        p.x = point1X;
        p.y = point1Y;
        p = mTurnPagePoints.mPoint2;
        p.x = point2X;
        p.y = point2Y;
        if (!ConfigMgr.getInstance().getReadConfig().mIsVLayout)//横版
        {
            mTurnPageAreaPrev = new RectF(0, 0, point1X + mTurnPageAreaWidth / 2, point1Y + mTurnPageAreaWidth / 2);
            mTurnPageAreaNext = new RectF(point2X - mTurnPageAreaWidth / 2, point2Y - mTurnPageAreaWidth / 2, point2X + mTurnPageAreaWidth * 2, point2Y + mTurnPageAreaWidth * 2);
        } else {
            mTurnPageAreaPrev = new RectF(point1X - mTurnPageAreaWidth / 2, 0, point1X, point1Y + mTurnPageAreaWidth / 2);
            mTurnPageAreaNext = new RectF(point2X, point2Y - mTurnPageAreaWidth / 2, point2X + mTurnPageAreaWidth / 2, point2Y + mTurnPageAreaWidth * 2);
        }
    }
    public void setIdeaManager(IdeaManager ideaManager) {
        mIdeaDataManager = ideaManager;
    }
    public void setIsVertical(boolean vertical) {
        mIsVertical = vertical;
    }
    public void setNightMode(boolean isOn) {
        mIsNightMode = isOn;
    }
    @Override
    public void setPageClipRect(RectF clipRect) {
    }
    @Override
    public void setPoints(PointF touchPoint, MarkLineInfo lineInfo, int showFlag) {
        mTouchPointF = touchPoint;
        mLineInfo = lineInfo;
        boolean isVerticalLayout = mLineInfo.isVerticalLayout;
        if (isVerticalLayout) {
            mTwoPointF.mPoint1.x = mLineInfo.topMarkRect.right;
            mTwoPointF.mPoint1.y = mLineInfo.topMarkRect.top;
            mTwoPointF.mPoint2.x = mLineInfo.bottomMarkRect.left;
            mTwoPointF.mPoint2.y = mLineInfo.bottomMarkRect.bottom;
        } else {
            mTwoPointF.mPoint1.x = mLineInfo.topMarkRect.left;
            mTwoPointF.mPoint1.y = mLineInfo.topMarkRect.top;
            mTwoPointF.mPoint2.x = mLineInfo.bottomMarkRect.right;
            mTwoPointF.mPoint2.y = mLineInfo.bottomMarkRect.bottom;
        }
        mShowFlag = showFlag;
        mIsVerticalLayout = isVerticalLayout;

        Message msg = mHandler.obtainMessage();
        msg.what = 7007;
        msg.obj = mTwoPointF;
        msg.arg1 = mShowFlag;
        mHandler.sendMessage(msg);
    }
    /**
     * Stored in the static field first, so a later setColorLightPercent(0) can restore this color
     * on both select paints.
     */
    public void setSelectColor(int color) {
        mSelectColor = color;
        setPaintColorByLight(mPaintHighlightSelect, color, mColorLightPercent);
        setPaintColorByLight(mPaintHighlightDashSelect, color, mColorLightPercent);
    }
    public void setSelectMode(SelectMode mode) {
        mSelectMode = mode;
    }
    @Override
    public void setSelectModeByIndex(int index) {
        // Index 0 selects line mode and 1 selects rect mode; any other index throws
        // ArrayIndexOutOfBoundsException.
        mSelectMode = SelectMode.values()[index];
    }
    public void showHighLightView() {
        // Returns to line mode before asking the UI, with message 8000, to show the highlight
        // view.
        mSelectMode = SelectMode.line;
        this.mHandler.sendEmptyMessage(8000);
    }
    public void showToastContentLimit() {
        APP.showToast("\u9009\u62e9\u5185\u5bb9\u8fbe\u5230\u9650\u5236");
    }
    public void showWindow() {
        // Message 2000 carries the shared mTwoPointF selection anchors that setPoints last filled.
        Message msg = this.mHandler.obtainMessage();
        msg.what = 2000;
        msg.obj = getTwoPointF();
        mHandler.sendMessage(msg);
    }
    /**
     * A null paint is ignored, so callers may pass paints that have not been created yet.
     */
    private static void setPaintColorByLight(Paint paint, int color, float colorLightPercent) {
        if (paint == null) {
            return;
        }
        int result = changeColorByLight(color, colorLightPercent);
        paint.setColor(result);
    }
}
