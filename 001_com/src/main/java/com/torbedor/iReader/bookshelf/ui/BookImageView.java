/*
 * Draws one bookshelf grid cell that shows either a single book cover with its title, or a folder
 * with up to four small covers, its name, a book count, a selection checkbox and a new-books
 * badge. Layout sizes are static fields shared by every instance: the first onMeasure with a
 * positive width derives cover, small-cover and row sizes from that width, and later measures only
 * recompute the per-cell text height. Callers fill bookHolders and build cover drawables through
 * createCover or updateCover. loadCoverFor then supplies bitmaps from the cache or from an
 * asynchronous request, and setCoverBitmap fades each cover in. Folder open and close effects are
 * inner Animation subclasses that interpolate public start and end fields into the current fields
 * onDraw reads; computeAnimTargets, setFolderAnimTargets and layoutInsetFolder or
 * layoutOuterFolder must fill the start and end fields before an animation starts.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.BookCoverInfo;
import app.core.ShelfBookHolder;
import app.core.CheckboxDrawable;
import app.core.CountBadgeDrawable;
import app.core.FolderDrawable;
import app.core.ProgressStateCallback;
import app.core.BookAnimationCallback;
import app.core.BookBgAnimationListener;
import app.core.FolderSelectAllCallback;
import app.core.StringUtil;

/**
 * onDraw below does not call super, so an image set through the ImageView API is not painted;
 * everything visible comes from the cover drawables and the paints held here.
 */
public class BookImageView extends ImageView {

	public static final int FIRST_INDEX = 0;
	/**
	 * Position key of the main cover, used when the cell holds a single book. It is kept apart
	 * from the folder positions 0 to 3 so that getCoverAt, setCoverBitmap, createCover and
	 * applyCoverAnimation can all switch on one int.
	 */
	public static final int DEFAULT_INDEX = 10; //仅针对非文件夹下的书有效
	public static final int POSITION_TOP_LEFT = 0;
	public static final int POSITION_TOP_RIGHT = 1;
	public static final int POSITION_BOTTOM_LEFT = 2;
	public static final int POSITION_BOTTOM_RIGHT = 3;
	private static final int FOLDER_TITLE_SIZE_DP = 14;
	private static final int FOLDER_SPACING = 2;
	private static final int FOLDER_COUNT_PADDING = 8;
	private static final int SHADER_BOTTOM_HEIGHT = 4;
	private static final int FOLDER_INNER_PADDING = 8;
	private static final int ROW_GAP = 4;
	/**
	 * Caps the size of bookHolders in insertBookHolder and addBookHolder. It is a mutable static,
	 * so a change applies to every cell.
	 */
	public static int MAX_FOLDER_COVERS = 4; //文件夹中显示书的最大数

	public static int HEADER_PADDING = Util.dipToPixel2(APP.getAppContext(), 10); //封面到顶部的距离

	/**
	 * Size of the edge shadow strips that drawShaders stretches along the cover sides and top.
	 */
	public static final int SHADER_WIDTH = Util.dipToPixel2(APP.getAppContext(), 5);
	public static final int SHADER_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 5);
	public static final int SHADER_BOTTOM_OFFSET = Util.dipToPixel2(APP.getAppContext(), 10);

	public static final int LEFT_PADDING = Util.dipToPixel2(APP.getAppContext(), 10); //封面左边距
	public static final int RIGHT_PADDING = LEFT_PADDING; //封面右边距
	public static final int TOP_PADDING = Util.dipToPixel2(APP.getAppContext(), 10); //封面上边距

	public static final int BOTTOM_TEXT_RESERVE = Util.dipToPixel2(APP.getAppContext(), 10); //底部文字区域高度

	public static final int COVER_INSET = Util.dipToPixel2(APP.getAppContext(), 5); //封面（文件夹）到边框距离

	/**
	 * Inner margin of the small-cover grid inside a folder, applied on both the left and right of
	 * the two columns.
	 */
	public static final int COVER_MARGIN = Util.dipToPixel2(APP.getAppContext(), 6);
	public static final int COVER_MARGIN_RIGHT = COVER_MARGIN;
	/**
	 * Both fields start at the margin value. The first onMeasure replaces them with the vertical
	 * offset that centres the two rows of small covers inside the cover area.
	 */
	public static int FOLDER_ROW_Y = COVER_MARGIN_RIGHT;
	public static int FOLDER_ROW_HEIGHT = COVER_MARGIN_RIGHT;
	public static final int COVER_GAP = Util.dipToPixel2(APP.getAppContext(), 5); // 间隔
	public static final int COVER_GAP_VERTICAL = COVER_GAP; // 间隔

	public static final int SMALL_GAP = Util.dipToPixel2(APP.getAppContext(), 2); // 间隔
	/**
	 * Shared layout statics. A value of -1 means onMeasure has not yet run with a positive width;
	 * loadCover and loadCoverFor map a -1 cover size to 0 before requesting bitmaps.
	 */
	public static int SMALL_COVER_WIDTH = -1;
	public static int SMALL_COVER_HEIGHT = -1;

	public static int COVER_WIDTH = -1;
	public static int COVER_HEIGHT = -1;
	public static int VIEW_WIDTH = -1;
	public static int VIEW_HEIGHT = -1;
	public static int FOLDER_CENTER_X = -1;
	public static int FOLDER_CENTER_Y = -1;

	/**
	 * Ratio of small to full cover width. The first onMeasure replaces the initial value with
	 * SMALL_COVER_WIDTH / COVER_WIDTH, and setFolderAnimTargets uses it as the end scale of the
	 * main cover.
	 */
	public static float SMALL_COVER_SCALE = 0.4022f;

	/**
	 * Largest VIEW_HEIGHT measured so far. It also acts as the flag that the width-derived statics
	 * exist, because the first branch of onMeasure runs only while it is still -1.
	 */
	public static int MAX_VIEW_HEIGHT = -1;

	/**
	 * Set in onMeasure. LAST_COVER_CENTER_Y is the vertical centre of the full cover and
	 * LABEL_OFFSET_Y that of the top small-cover row, both counted from the view top including
	 * HEADER_PADDING.
	 */
	public static int LAST_COVER_CENTER_Y = -1;
	public static int LABEL_OFFSET_X = -1;
	public static int LABEL_OFFSET_Y = -1;
	/**
	 * Offset that onDraw applies before drawing anything. For folders, closeRect adds it so that
	 * the hit area is in view coordinates rather than canvas coordinates.
	 */
	public static int imagePaddingTop = -1;
	public boolean isCheckable;
	/**
	 * These flags pick branches in onDraw. showFolderCovers draws the small covers at their
	 * animated positions through drawCoversByCount instead of the fixed slots, and showBackground
	 * draws the animated bgRect instead of a background of cover size.
	 */
	public boolean showFolderCovers;
	public boolean showBackground;
	/**
	 * 图片是否使用封面
	 */
	public boolean useBookCoverDrawable;
	public ProgressStateCallback startViewVisibleListener;
	public BookAnimationCallback transAnimationListener;
	public BookBgAnimationListener bgAnimationListener;
	/**
	 * Number of small covers that drawCoversByCount paints in animated mode. Values outside 1 to 4
	 * draw none.
	 */
	public int bookCounts;
	/**文件夹的名字*/
	public String folderName;
	public Paint bgPaint;
	public RectF bgRect;
	private Paint selectionStrokePaint;
	public BookCoverDrawable bottomLeftCover;
	private TextPaint folderNamePaint;
	public BookCoverDrawable bottomRightCover;
	private TextPaint folderCountPaint;
	/**
	 * 主封面
	 */
	public BookCoverDrawable mainCover;
	/**
	 * Together with cachedText and cachedWidth, this forms a one-entry cache for getNameLayout.
	 */
	private StaticLayout cachedLayout;
	public BookCoverDrawable topRightCover;
	//自定义文件夹名
	public FolderDrawable classifyNameDrawable;
	private String cachedText;
	/**
	 * Created on the first drawCheckbox call and reused afterwards.
	 */
	public CheckboxDrawable checkDrawable;
	private int cachedWidth;
	/**
	 * Checkbox hit area, recomputed at the start of every onDraw and read by isPointInCloseRect.
	 */
	public Rect closeRect;
	public RectF selectRect;
	public Paint selectPaint;
	/**文件夹全选的监听*/
	private FolderSelectAllCallback folderSelectAllListener;
	/**
	 * Side of the square hit area that onDraw uses for closeRect on a non-folder cell.
	 */
	public int closeSize;
	/**
	 * 封面动画进度
	 */
	public float animProgress;
	public BookCoverDrawable topLeftCover;
	private Bitmap shaderLeft;
	private Bitmap shaderRight;
	private Bitmap shaderTop;
	private Bitmap shaderBottom;
	private Bitmap folderBg;
	private Rect shaderRect;
	/**
	 * Built once by createPressedFilter. setPressed puts it on the main cover and removes it
	 * again.
	 */
	public ColorMatrixColorFilter colorFilter; // 封面按下时使用的颜色滤镜
	/**
	 * Loaded from resources in initViews. They are the start and end colours of the background
	 * animations.
	 */
	private int defaultBgColor;
	private int folderBgColor;

	/**动画起始坐标*/
	public float coverStartX = 0;
	/**
	 * Start, end and current coordinates of each cover during the folder animations. The
	 * animations write the current values and the draw methods translate by them, so they are only
	 * meaningful after the matching setup method has filled in start and end.
	 */
	public float topLeftStartX = 0;
	public float topRightStartX = 0;
	public float bottomLeftStartX = 0;
	public float bottomRightStartX = 0;
	public float coverStartY = 0;
	public float topLeftStartY = 0;
	public float topRightStartY = 0;
	public float bottomLeftStartY = 0;
	public float bottomRightStartY = 0;

	/**动画结束坐标*/
	public float coverEndX = 0;
	public float topLeftEndX = 0;
	public float topRightEndX = 0;
	public float bottomLeftEndX = 0;
	public float bottomRightEndX = 0;
	public float coverEndY = 0;
	public float topLeftEndY = 0;
	public float topRightEndY = 0;
	public float bottomLeftEndY = 0;
	public float bottomRightEndY = 0;

	/**实际显示的坐标*/

	public float coverX = 0;
	public float topLeftX = 0;
	public float topRightX = 0;
	public float bottomLeftX = 0;
	public float bottomRightX = 0;

	public float coverY = 0;
	public float topLeftY = 0;
	public float topRightY = 0;
	public float bottomLeftY = 0;
	public float bottomRightY = 0;
	/**
	 * 新增書標誌
	 */
	public int badgeCount = 0;
	public CountBadgeDrawable badgeDrawable = null;
	/**
	 * getContext() already works in a field initializer because the ImageView constructor has
	 * finished before instance fields are initialized.
	 */
	public final int badgeWidth = Util.dipToPixel2(getContext(), 32);
	public final int badgeHeight = Util.dipToPixel2(getContext(), 32);
	/**
	 * Cover rectangle in view coordinates. It is created in onMeasure and stays null before the
	 * first measure.
	 */
	public Rect singleBookBounds = null;

	/**
	 * Current scale of the main cover. FolderScaleAnimation moves it from coverScaleFrom to
	 * coverScaleTo.
	 */
	public float coverScale = 1;
	public float coverScaleFrom = 1;
	public float coverScaleTo = 1;

	/**
	 * These defaults are computed from the statics as they stand at construction, so COVER_WIDTH
	 * and COVER_HEIGHT may still be -1. layoutInsetFolder and layoutOuterFolder overwrite them.
	 */
	public float bgStartLeft = LEFT_PADDING;
	public float bgStartRight = LEFT_PADDING + COVER_WIDTH;
	public float bgStartTop = TOP_PADDING;
	public float bgStartBottom = TOP_PADDING + COVER_HEIGHT;
	public float bgEndLeft = 0;
	public float bgEndRight = LEFT_PADDING + COVER_WIDTH + RIGHT_PADDING;
	public float bgEndTop = 0;
	public float bgEndBottom = TOP_PADDING + COVER_HEIGHT + BOTTOM_TEXT_RESERVE;

	/**
	 * Current background rectangle, written by the three rectangle animations and read by
	 * drawBackground.
	 */
	public float bgLeft = 0;
	public float bgRight = 0;
	public float bgTop = 0;
	public float bgBottom = 0;

	/**
	 * defaultBgColor and folderBgColor are still 0 when these initializers run, so initViews
	 * assigns the real colours afterwards.
	 */
	public int bgStartColor = defaultBgColor;
	public int bgEndColor = folderBgColor;
	public int bgColor = bgStartColor;
	/**
	 * Reused on every frame while drawBadge and drawCheckbox step scaleAnimation, so no
	 * Transformation is allocated per frame.
	 */
	public Transformation scaleTransformation = new Transformation();
	public FolderSpreadAnimation folderSpreadAnimation = new FolderSpreadAnimation();
	public FolderScaleAnimation folderScaleAnimation = new FolderScaleAnimation();
	public BackgroundAnimation backgroundAnimation = new BackgroundAnimation();
	public boolean isFolder = false;
	/**
	 * Per-instance values set in onMeasure: the cover centre, the height below it, and the centre
	 * of the top small-cover row.
	 */
	public int coverCenterY = -1;
	public int bottomHalfHeight = -1;
	public int smallCoverCenterY = -1;
	public Drawable folderBackground = null;
	/**
	 * 文件夹中选择的书数量
	 */
	public int selectedBookCount = 0;
	/**文件夹中的总书数量*/
	public int folderTotalCount = 0;
	public int folderBgAlpha = 64;
	/**
	 * 角标缩放动画
	 */
	public ScaleAnimation scaleAnimation = null;
	/**
	 * 文件夹中得书列表长度最大为4
	 */
	public ArrayList<ShelfBookHolder> bookHolders = new ArrayList<ShelfBookHolder>();
	/**
	 * -1 means the text area height is measured automatically; setShelfRowBottomTextBlockHeightPx
	 * stores any fixed value of 0 or more.
	 */
	private int customBottomTextHeight = -1;
	/**
	 * Height of the text area from the last onMeasure. getBottomTextReserveHeightPx falls back to
	 * BOTTOM_TEXT_RESERVE while it is -1.
	 */
	public int bottomTextReserveHeight = -1;
	/**
	 *当前的浏览状态
	 */
	public ImageStatus imageStatus = ImageStatus.Normal;
	/**
	 * One fade animation serves every cover. Restarting it through startCoverAnimation shifts the
	 * offsets in coverAnimValues so covers that are already fading keep their progress.
	 */
	private CoverFadeAnimation progressAnimation = new CoverFadeAnimation();
	// 各封面淡入动画的起点，-1 表示未参与动画；下标 0 为主封面，1~4 为文件夹中的四个小封面
	private float[] coverAnimValues = new float[]{-1, -1, -1, -1, -1};

	/**
	 * All three constructors end in initViews, so colours, paints, rects and shader bitmaps are
	 * ready before the first draw.
	 */
	public BookImageView(Context context) {
		super(context);
		initViews(context);
	}

	public BookImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public BookImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Created lazily. Its size, colour and typeface match countPaint in measureFolderHeight, so
	 * the height that is measured and the text that is drawn agree.
	 */
	private void initFolderCountPaint() {
		if (folderCountPaint == null) {
			folderCountPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			folderCountPaint.setTextSize(Util.sp2px(getContext(), 12.0f));
			folderCountPaint.setColor(0x59000000);
			folderCountPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		}
	}

	/**
	 * Returns the cached layout only when both the text and the width match; the paint is not part
	 * of the key. A null layout is stored but never served, because the hit test also requires
	 * cachedLayout to be non-null.
	 */
	private StaticLayout getNameLayout(String text, TextPaint paint, int maxWidth) {
		if (cachedLayout != null && text.equals(cachedText) && maxWidth == cachedWidth) {
			return cachedLayout;
		}
		StaticLayout layout = createLayout(text, paint, maxWidth);
		cachedLayout = layout;
		cachedText = text;
		cachedWidth = maxWidth;
		return layout;
	}

	/**
	 * Reloads only the slots that are still null. drawShaders calls it before every draw, so a
	 * bitmap missing at construction can still arrive later.
	 */
	private void loadShaderBitmaps() {
		if (shaderLeft == null) {
			shaderLeft = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_left);
		}
		if (shaderRight == null) {
			shaderRight = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_right);
		}
		if (shaderTop == null) {
			shaderTop = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_top);
		}
		if (shaderBottom == null) {
			shaderBottom = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_bottom);
		}
	}

	/**
	 * Calls resumeVoice on each cover that exists. CoverFadeAnimation reaches it through
	 * stopAnimationsOf when a fade ends.
	 */
	private void stopCoverAnimations() {
		if (mainCover != null) mainCover.resumeVoice();
		if (bottomLeftCover != null) bottomLeftCover.resumeVoice();
		if (bottomRightCover != null) bottomRightCover.resumeVoice();
		if (topLeftCover != null) topLeftCover.resumeVoice();
		if (topRightCover != null) topRightCover.resumeVoice();
	}

	/**
	 * Returns null for a width of zero or less, or for null text; callers must handle that. From
	 * Android M onward the builder limits the text to two lines and ends it with an ellipsis.
	 */
	private static StaticLayout createLayout(String text, TextPaint paint, int width) {
		if (width <= 0 || text == null) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
					.setAlignment(Layout.Alignment.ALIGN_NORMAL)
					.setLineSpacing(0.0f, 1.0f)
					.setIncludePad(false)
					.setMaxLines(2)
					.setEllipsize(TextUtils.TruncateAt.END)
					.setEllipsizedWidth(width)
					.build();
		}
		return createLegacyLayout(text, paint, width);
	}

	/**
	 * Builds the same two-line limit before Android M by hand. For example, if a title wraps to
	 * four lines and the first line ends at character 12, characters 0 to 11 stay as line one and
	 * the rest is shortened to one line width with a trailing ellipsis, joined by a newline.
	 */
	private static StaticLayout createLegacyLayout(String text, TextPaint paint, int width) {
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		// Text that already fits in one or two lines is returned unchanged.
		if (layout.getLineCount() <= 2) {
			return layout;
		}
		int firstLineEnd = layout.getLineEnd(0);
		String second = text.substring(firstLineEnd);
		CharSequence secondEllipsized = TextUtils.ellipsize(second, paint, width, TextUtils.TruncateAt.END);
		StringBuilder truncated = new StringBuilder();
		truncated.append(text.substring(0, firstLineEnd));
		truncated.append('\n');
		truncated.append(secondEllipsized);
		return new StaticLayout(truncated.toString(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
	}

	/**
	 * Shared by measureNameHeight, measureFolderHeight and initNamePaint, so measured heights use
	 * the same font metrics as the drawn titles.
	 */
	private static void applyTitlePaintStyle(Context context, TextPaint paint) {
		paint.setAntiAlias(true);
		paint.setTextSize(Util.sp2px(context, 14.0f));
		paint.setColor(Color.BLACK);
		paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
	}

	/**
	 * Returns 0 when there is no context or no positive width. Otherwise the result is the inner
	 * padding, plus the title height, plus the row gap.
	 */
	public static int measureNameHeight(Context context, String bookName, int coverWidth) {
		if (context == null || coverWidth <= 0) {
			return 0;
		}
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		applyTitlePaintStyle(context, paint);
		int verticalPadding = Util.dipToPixel2(context, FOLDER_INNER_PADDING);
		int bottomPadding = Util.dipToPixel2(context, ROW_GAP);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// 书名按两行计算：2 * (descent - ascent) + max(0, leading)
		int lineHeightPx = metrics.descent - metrics.ascent;
		// The fallback reserves two lines even for short or empty names, so single-book cells line
		// up. For example, with ascent -15, descent 4 and leading 0, one line is 19 px and the
		// reserve is 38 px.
		int heightWithFallback = lineHeightPx * 2 + Math.max(0, metrics.leading);

		if (!StringUtil.isEmpty(bookName)) {
			StaticLayout layout = createLayout(bookName, paint, coverWidth);
			// A layout with more lines than the fallback still wins through the max; a null layout
			// counts as the fallback.
			int layoutHeight = layout != null ? layout.getHeight() : heightWithFallback;
			heightWithFallback = Math.max(layoutHeight, heightWithFallback);
		}

		return verticalPadding + heightWithFallback + bottomPadding;
	}

	/**
	 * Computes the folder text area as a single title line and a single count line with paddings.
	 * The result depends only on font metrics and not on the name length, and is 0 without a
	 * context or a positive width.
	 */
	public static int measureFolderHeight(Context context, String folderName, int bookCount, int coverWidth) {
		if (context == null || coverWidth <= 0) {
			return 0;
		}

		TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		applyTitlePaintStyle(context, titlePaint);

		TextPaint countPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		countPaint.setTextSize(Util.sp2px(context, 12.0f));
		countPaint.setColor(0x59000000);
		countPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

		// A negative book count is clamped to 0 before it is formatted. A null or empty name is
		// treated as empty.
		String countText = context.getResources().getString(R.string.bookshelf_folder_book_count, Math.max(0, bookCount));
		if (StringUtil.isEmpty(folderName)) {
			folderName = "";
		}

		TextUtils.ellipsize(folderName, titlePaint, coverWidth, TextUtils.TruncateAt.END);
		TextUtils.ellipsize(countText, countPaint, coverWidth, TextUtils.TruncateAt.END);

		Paint.FontMetricsInt titleMetrics = titlePaint.getFontMetricsInt();
		Paint.FontMetricsInt countMetrics = countPaint.getFontMetricsInt();
		int titleLayoutHeight = titleMetrics.descent - titleMetrics.ascent;
		int countLayoutHeight = countMetrics.descent - countMetrics.ascent;

		// The order of padding, title line, gap and count line matches getFolderNameBaseline and
		// getFolderCountBaseline, so the drawn text fits inside this height.
		return Util.dipToPixel2(context, FOLDER_INNER_PADDING)
				+ titleLayoutHeight
				+ Util.dipToPixel2(context, ROW_GAP)
				+ countLayoutHeight
				+ Util.dipToPixel2(context, ROW_GAP);
	}

	/**
	 * Maps a cover position to its slot in coverAnimValues: top-left 1, top-right 2, bottom-left
	 * 3, bottom-right 4, main cover 0. Without animation the alpha is set to 1 at once. Missing
	 * covers and unknown positions are ignored.
	 */
	private void applyCoverAnimation(int position, boolean useAnimation) {
		switch (position) {
			case POSITION_TOP_LEFT:
				if (topLeftCover != null) {
					if (useAnimation)
						startCoverAnimation(progressAnimation, 1);
					else
						topLeftCover.alpha = 1.0f;
				}
				break;
			case POSITION_TOP_RIGHT:
				if (topRightCover != null) {
					if (useAnimation)
						startCoverAnimation(progressAnimation, 2);
					else
						topRightCover.alpha = 1.0f;
				}
				break;
			case POSITION_BOTTOM_LEFT:
				if (bottomLeftCover != null) {
					if (useAnimation)
						startCoverAnimation(progressAnimation, 3);
					else
						bottomLeftCover.alpha = 1.0f;
				}
				break;
			case POSITION_BOTTOM_RIGHT:
				if (bottomRightCover != null) {
					if (useAnimation)
						startCoverAnimation(progressAnimation, 4);
					else
						bottomRightCover.alpha = 1.0f;
				}
				break;
			case DEFAULT_INDEX:
				// mainCover
				if (mainCover != null) {
					if (useAnimation)
						startCoverAnimation(progressAnimation, 0);
					else
						mainCover.alpha = 1.0f;
				}
				break;
		}
	}

	/**
	 * Places the count line under the name: name baseline, plus the name descent, plus the row
	 * gap, plus the count ascent. Both paints must be initialized first, as drawFolderCount does.
	 */
	private float getFolderCountBaseline() {
		float nameBaseline = getFolderNameBaseline();
		return nameBaseline + folderNamePaint.descent() + Util.dipToPixel2(getContext(), ROW_GAP) + (-folderCountPaint.ascent());
	}

	/**
	 * The baseline sits the inner padding below the cover bottom, lowered by the ascent so that
	 * the glyph tops start at that padding.
	 */
	private float getFolderNameBaseline() {
		return TOP_PADDING + COVER_HEIGHT + Util.dipToPixel2(getContext(), FOLDER_INNER_PADDING) + (-folderNamePaint.ascent());
	}

	/**
	 * Draws the name of the first holder under the cover, limited to two lines by the layout. It
	 * skips drawing when there is no holder, no name, no measured width or no layout.
	 */
	private void drawBookTitle(Canvas canvas) {
		ShelfBookHolder bookInfo = getBookHolder(0);
		if (bookInfo == null || StringUtil.isEmpty(bookInfo.bookName)) {
			return;
		}
		initNamePaint();
		int titleWidth = COVER_WIDTH;
		if (titleWidth <= 0) {
			return;
		}
		StaticLayout staticLayout = getNameLayout(bookInfo.bookName, folderNamePaint, titleWidth);
		if (staticLayout == null) {
			return;
		}
		// Uses the same inner padding as the folder title, so book and folder titles start at the
		// same height.
		float titleTop = TOP_PADDING + COVER_HEIGHT + Util.dipToPixel2(getContext(), FOLDER_INNER_PADDING);
		canvas.save();
		canvas.translate(LEFT_PADDING, titleTop);
		staticLayout.draw(canvas);
		canvas.restore();
	}

	/**
	 * Strokes whatever bgRect holds at that moment: drawBackground sets the animated rectangle,
	 * and drawSingleBookBackground sets the cover rectangle in translated coordinates.
	 */
	private void drawSelectionBorder(Canvas canvas) {
		if (selectionStrokePaint == null) {
			selectionStrokePaint = new Paint();
			selectionStrokePaint.setAntiAlias(true);
			selectionStrokePaint.setStyle(Paint.Style.STROKE);
			// The stroke is at most 2 px wide, even on dense screens where 1 dp is larger.
			selectionStrokePaint.setStrokeWidth(Math.min(Util.dipToPixel2(APP.getAppContext(), 1), 2));
			selectionStrokePaint.setColor(0xFFECECEC);
		}
		canvas.drawRoundRect(bgRect, BookCoverDrawable.CORNER_RADIUS_SMALL_PX, BookCoverDrawable.CORNER_RADIUS_SMALL_PX, selectionStrokePaint);
	}

	/**
	 * Static entry point that lets the inner fade animation reach the private stopCoverAnimations.
	 */
	public static void stopAnimationsOf(BookImageView imageView) {
		imageView.stopCoverAnimations();
	}

	private void initNamePaint() {
		if (folderNamePaint == null) {
			folderNamePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			applyTitlePaintStyle(getContext(), folderNamePaint);
		}
	}


	/**
	 * Returns null when the index is at or past the end of the list. A negative index is not
	 * caught here and reaches ArrayList.get.
	 */
	public ShelfBookHolder getBookHolder(int index) {
		if (bookHolders.size() <= index) {
			return null;
		}

		return bookHolders.get(index);
	}

	/**
	 * Reverse lookup of the position keys used by createCover. Any other value gives null.
	 */
	public BookCoverDrawable getCoverAt(int position) {
		switch (position) {
			case DEFAULT_INDEX:
				return mainCover;
			case POSITION_BOTTOM_RIGHT:
				return bottomRightCover;
			case POSITION_BOTTOM_LEFT:
				return bottomLeftCover;
			case POSITION_TOP_RIGHT:
				return topRightCover;
			case POSITION_TOP_LEFT:
				return topLeftCover;
			default:
				return null;
		}
	}

	public void incrementSelectedCount() {
		this.selectedBookCount++;
	}

	/**
	 * cover pressed
	 */
	public final void createPressedFilter() {
		if (colorFilter != null) {
			return;
		}
		ColorMatrix tmpColorMatrix = new ColorMatrix();
		float[] colorTransform = {0.8f, 0, 0, 0, 0.7f, //
				0, 0.8f, 0, 0, 0.7f, //
				0, 0, 0.8f, 0, 0.7f, //
				0, 0, 0, 1, 0};

		tmpColorMatrix.set(colorTransform);
		colorFilter = new ColorMatrixColorFilter(tmpColorMatrix);
	}

	/**
	 * Loads the two background colours, the background and selection paints, the shader and folder
	 * bitmaps, and the hit rectangles. The start, end and current background colours are reset
	 * here because their field initializers saw zero colours.
	 */
	public void initViews(Context context) {
		defaultBgColor = this.getResources().getColor(R.color.color_fffcfcfc);
		folderBgColor = this.getResources().getColor(R.color.color_fff0f0f0);
		bgStartColor = defaultBgColor;
		bgEndColor = folderBgColor;
		bgColor = bgStartColor;
		/** 每个item的背景色*/

		bgRect = new RectF();
		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(defaultBgColor);

		shaderLeft = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_left);
		shaderRight = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_right);
		shaderTop = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_top);
		shaderBottom = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_bottom);
		folderBg = VolleyLoader.getInstance().get(context, R.drawable.book_folder_bg);

		shaderRect = new Rect();
		closeRect = new Rect();

		closeSize = Util.dipToPixel(this.getResources(), 40);
		selectRect = new RectF();

		selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int color = context.getResources().getColor(R.color.color_99_000000);
		selectPaint.setColor(color);
	}

	/**
	 * Re-applies the current shared sizes to every existing drawable. onMeasure calls it each
	 * time, so covers created before the first measure, when the sizes were -1, get correct
	 * bounds.
	 */
	public void updateCoverBounds() {
		if (mainCover != null) {
			mainCover.layoutBounds(0, 0, COVER_WIDTH, COVER_HEIGHT);
		}
		if (topLeftCover != null) {
			topLeftCover.layoutBounds(0, 0, SMALL_COVER_WIDTH, SMALL_COVER_HEIGHT);
		}
		if (topRightCover != null) {
			topRightCover.layoutBounds(0, 0, SMALL_COVER_WIDTH, SMALL_COVER_HEIGHT);
		}
		if (bottomLeftCover != null) {
			bottomLeftCover.layoutBounds(0, 0, SMALL_COVER_WIDTH, SMALL_COVER_HEIGHT);
		}
		if (bottomRightCover != null) {
			bottomRightCover.layoutBounds(0, 0, SMALL_COVER_WIDTH, SMALL_COVER_HEIGHT);
		}
		if (classifyNameDrawable != null) {
			// The folder name drawable spans the cover width and is FolderDrawable.MARGIN high.
			classifyNameDrawable.setBounds(0, 0, COVER_WIDTH, FolderDrawable.MARGIN);
		}
	}

	/**
	 * 只保留前四个bookinfo,并且保持一定的顺序
	 */
	public boolean insertBookHolder(ShelfBookHolder holder) {
		if (bookHolders.size() == MAX_FOLDER_COVERS && !bookHolders.contains(holder)) {
			bookHolders.remove(MAX_FOLDER_COVERS - 1);
			bookHolders.add(0, holder);
			return true;
		}
		if (bookHolders.size() < MAX_FOLDER_COVERS) {
			bookHolders.add(0, holder);
			return true;
		}
		return false;
	}

	/**
	 * Appends at the end, unlike insertBookHolder. It returns false when the list is full or
	 * already holds the holder.
	 */
	public boolean addBookHolder(ShelfBookHolder holder) {
		if (bookHolders.size() < MAX_FOLDER_COVERS && !bookHolders.contains(holder)) {
			bookHolders.add(holder);
			return true;
		}
		return false;
	}

	/**
	 * Only folders in Edit or Selected state report a hit. In Normal state the checkbox area is
	 * not clickable.
	 */
	public boolean isPointInCloseRect(int x, int y) {
		if (isFolder && closeRect != null && imageStatus != ImageStatus.Normal && closeRect.contains(x, y)) {
			return true;
		}
		return false;
	}

	/**
	 * Requires a prior onMeasure, because singleBookBounds is null until then.
	 */
	public boolean isTouchOnSingleBook(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		return getSingleBookBounds().contains(x, y);
	}

	/**
	 * Requests the cover bitmap asynchronously. index is either a folder position or
	 * DEFAULT_INDEX, and it is passed on as the request position.
	 */
	public void loadCover(ShelfBookHolder holder, final int index) {
		final int position = index;
		// Before the first measure, the -1 cover size is passed as 0.
		VolleyLoader.getInstance().get(this, CloudSyncManager.buildCoverUrl(holder.bookType, holder.bookId), holder.bookDesc, new ImageListener() {

			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				if (BitmapUtil.isBitmapInvalid(response.mBitmap)) {
					return;
				}

				ShelfBookHolder holder;

				// The main cover belongs to holder 0, so DEFAULT_INDEX is mapped back to list
				// index 0 before the lookup.
				if (index == BookImageView.DEFAULT_INDEX) {
					holder = getBookHolder(0);
				} else {
					holder = getBookHolder(index);
				}
				// The response is applied only if the holder at that index still carries the
				// requested cache key. If the cell was rebound to another book while the request
				// was running, the old bitmap is dropped.
				if (response.mCacheKey != null && holder != null && response.mCacheKey.equals(holder.bookDesc) && !BitmapUtil.isBitmapInvalid(response.mBitmap)) {
					setCoverBitmap(position, response.mBitmap, true);
				}
			}

			@Override
			public void onErrorResponse(ErrorVolley error) {

			}

		}, (COVER_WIDTH == -1 ? 0 : COVER_WIDTH),
				(COVER_HEIGHT == -1 ? 0 : COVER_HEIGHT), position);
	}

	/**
	 * Schedules a redraw for the next animation frame. The folder animations call it on every
	 * step.
	 */
	public void onBookCoverRefreshed() {
		ViewCompat.postInvalidateOnAnimation(this);
	}

	/**
	 * Calls releaseVoice on each cover that exists.
	 */
	public void startCoverAnimations() {
		if (mainCover != null) mainCover.releaseVoice();
		if (bottomLeftCover != null) bottomLeftCover.releaseVoice();
		if (bottomRightCover != null) bottomRightCover.releaseVoice();
		if (topLeftCover != null) topLeftCover.releaseVoice();
		if (topRightCover != null) topRightCover.releaseVoice();
	}

	/**
	 * 重置所有的停止点为-1
	 */
	public void resetCoverAnimValues() {
		for (int i = 0; i < coverAnimValues.length; i++) {
			coverAnimValues[i] = -1;
		}
		animProgress = 0;
	}

	/**
	 * Chooses the text area height in this order: a fixed custom height, then BOTTOM_TEXT_RESERVE
	 * while the width is unknown, then the folder measurement, then the single-book measurement
	 * for holder 0.
	 */
	public int measureBottomTextHeight() {
		if (customBottomTextHeight >= 0) {
			return customBottomTextHeight;
		}
		if (COVER_WIDTH <= 0) {
			return BOTTOM_TEXT_RESERVE;
		}
		if (isFolder) {
			// bookHolders is capped at MAX_FOLDER_COVERS, so the total count wins when it has been
			// set. A folder of 9 books reports 9, not the 4 held covers.
			int bookCount = Math.max(folderTotalCount, getChildHolderCount());

			return measureFolderHeight(getContext(), folderName, bookCount, COVER_WIDTH);
		}
		ShelfBookHolder holder = getBookHolder(0);
		String bookName = holder != null ? holder.bookName : "";
		return measureNameHeight(getContext(), bookName, COVER_WIDTH);
	}

	/**
	 * Builds a 200 ms scale animation but does not attach it to the view. drawBadge and
	 * drawCheckbox start it on their first frame and step it by polling getTransformation. The
	 * Animation class fires the end callback from inside that call once the duration has passed.
	 */
	public void startScaleAnimation(float fromXscale, float toXscale, float fromYscale, float toYscale,
									float alpha, float alpha2, final Runnable onEnd) {
		scaleAnimation = new ScaleAnimation(fromXscale, toXscale, fromYscale, toYscale);
		scaleAnimation.setDuration(200);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				LOG.E("BookShelf", "animation onAnimationStart");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				LOG.E("BookShelf", "animation Repeat");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				LOG.E("BookShelf", "animation onAnimationEnd");
				// Posting moves onEnd, which may start the next scale step or clear the badge, out
				// of the draw pass in which the end callback fired.
				post(new Runnable() {

					@Override
					public void run() {
						if (onEnd != null) {
							onEnd.run();
						}
					}
				});
			}
		});
		// The redraw is what starts the new animation, since the draw methods set its start time.
		invalidate();
	}

	/**
	 * Fills the spread animation start points with the four fixed slot positions, then gives each
	 * cover the next slot as its end. The bottom-right cover instead moves right to VIEW_WIDTH,
	 * where the clip in drawBottomRightCover hides it.
	 */
	public void computeAnimTargets() {
		topLeftStartX = COVER_MARGIN + LEFT_PADDING;
		topRightStartX = COVER_MARGIN + LEFT_PADDING + SMALL_COVER_WIDTH + COVER_GAP;
		bottomLeftStartX = COVER_MARGIN + LEFT_PADDING;
		bottomRightStartX = COVER_MARGIN + LEFT_PADDING + SMALL_COVER_WIDTH + COVER_GAP;
		topLeftStartY = TOP_PADDING + FOLDER_ROW_Y;
		topRightStartY = TOP_PADDING + FOLDER_ROW_Y;
		bottomLeftStartY = TOP_PADDING + FOLDER_ROW_Y + SMALL_COVER_HEIGHT + COVER_GAP_VERTICAL;
		bottomRightStartY = TOP_PADDING + FOLDER_ROW_Y + SMALL_COVER_HEIGHT + COVER_GAP_VERTICAL;
		// 每个封面移到下一个位置，右下角的封面移出视图
		topLeftEndX = topRightStartX;
		topRightEndX = bottomLeftStartX;
		bottomLeftEndX = bottomRightStartX;
		bottomRightEndX = VIEW_WIDTH;
		topLeftEndY = topRightStartY;
		topRightEndY = bottomLeftStartY;
		bottomLeftEndY = bottomRightStartY;
		bottomRightEndY = bottomRightStartY;
	}

	/**
	 * The holder for the position must exist, because it is dereferenced without a check. Its
	 * extra info, when present, updates readState before the cover is built.
	 */
	public void updateCover(final Context context, final int position, Bitmap bitmap, String sbookDesc, final boolean useAnimation, boolean fromlocal, boolean isnew, boolean fromMainCover) {
		ShelfBookHolder holder;
		if (position == BookImageView.DEFAULT_INDEX) {
			holder = getBookHolder(0);
		} else {
			holder = getBookHolder(position);
		}
		BookCoverInfo info = holder.extra;
		if (info != null) {
			holder.readState = info.status;
		}
		holder.bookDesc = sbookDesc;
		// Arguments are passed by position: fromlocal becomes isCache, isnew becomes appendFolder,
		// a bookId of 0 becomes fromFolder, and the bookmark type is fixed at 0.
		createCover(context, position, holder.bookName, holder.bookPath, bitmap, info, fromlocal, isnew, holder.flag, holder.bookType, holder.progress, holder.chapterIndex, holder.resourceName, holder.hasBookmark, holder.isLocal, holder.bookId == 0, 0);
		// The cover is created with the given bitmap and then immediately reloaded from the cache
		// or the network by bookDesc.
		loadCoverFor(holder, position);
	}

	/**
	 * When the holder has no cache key, it gets one from the download icon path hash of its cover
	 * URL. That key is what loadCover compares its responses against.
	 */
	public void loadCoverFor(ShelfBookHolder holder, final int position) {
		if (TextUtils.isEmpty(holder.bookDesc)) {
			holder.bookDesc = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudSyncManager.buildCoverUrl(holder.bookType, holder.bookId));
		}
		// Book type 13 fetches no bitmap and only triggers a redraw.
		if (holder.bookType == 13) {
			ViewCompat.postInvalidateOnAnimation(this);
		} else {
			// A valid cached bitmap is applied at once without a fade. Otherwise loadCover fetches
			// it and fades it in when it arrives.
			Bitmap coverBitmap = VolleyLoader.getInstance().getCachedBitmap(holder.bookDesc,
					(COVER_WIDTH == -1 ? 0 : COVER_WIDTH), (COVER_HEIGHT == -1 ? 0 : COVER_HEIGHT));
			if (!BitmapUtil.isBitmapInvalid(coverBitmap))
				setCoverBitmap(position, coverBitmap, false);
			else
				loadCover(holder, position);
		}
	}

	/**
	 * 按书籍路径更新对应的封面
	 *
	 * @param bookPath   文件地址
	 * @param bookDesc 文件名唯一标示
	 * @return 是否找到对应的书
	 */
	public boolean updateCoverByPath(String bookPath, String bookDesc) {
		// Matches holders by exact path and stops at the first match. Each holder's bookPath must
		// be non-null, since equals is called on it.
		if (StringUtil.isEmpty(bookPath)) {
			return false;
		}
		int count = getChildHolderCount();
		for (int i = 0; i < count; i++) {
			ShelfBookHolder holder = getBookHolder(i);

			LOG.I("LOF", "holder.mBookPath:" + holder.bookPath + " bookPath:" + bookPath);
			// A cell with one holder draws it as the main cover, so index 0 maps to DEFAULT_INDEX
			// there.
			int pos = count == 1 ? BookImageView.DEFAULT_INDEX : i;
			if (holder.bookPath.equals(bookPath)) {
				holder.bookDesc = bookDesc;
				BookCoverDrawable coverDrawable = getCoverAt(pos);
				if (coverDrawable != null) {
					// Looks up the cached bitmap under the new key at the current cover size.
					coverDrawable.setCover(VolleyLoader.getInstance().get(bookDesc, COVER_WIDTH, COVER_HEIGHT));
					ViewCompat.postInvalidateOnAnimation(this);
				}
				return true;

			}
		}
		return false;
	}

	/**
	 * Puts the bitmap on the cover at that position, starts or skips its fade, and schedules a
	 * redraw. Unknown positions only redraw.
	 */
	public void setCoverBitmap(int position, Bitmap bitmap, boolean useAnimation) {
		switch (position) {
			case POSITION_TOP_LEFT:
				if (topLeftCover != null) {
					topLeftCover.setCover(bitmap);
				}
				break;
			case POSITION_TOP_RIGHT:
				if (topRightCover != null) {
					topRightCover.setCover(bitmap);
				}
				break;
			case POSITION_BOTTOM_LEFT:
				if (bottomLeftCover != null) {
					bottomLeftCover.setCover(bitmap);
				}
				break;
			case POSITION_BOTTOM_RIGHT:
				if (bottomRightCover != null) {
					bottomRightCover.setCover(bitmap);
				}
				break;
			case DEFAULT_INDEX:
				// mainCover
				if (mainCover != null) {
					mainCover.setCover(bitmap);
				}
				break;
		}

		applyCoverAnimation(position, useAnimation);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	/**
	 * Alpha is the shared progress plus the cover's own offset, capped at 1. For example, a cover
	 * with offset 0.4 at progress 0.7 gets 1.1, which is clamped to 1; slots at -1 are left as
	 * they are.
	 */
	public void applyCoverAlpha() {
		if (coverAnimValues[0] != -1 && mainCover != null) {
			mainCover.alpha = animProgress + coverAnimValues[0];
			if (mainCover.alpha > 1) {
				mainCover.alpha = 1;
			}
		}
		if (coverAnimValues[1] != -1 && topLeftCover != null) {
			topLeftCover.alpha = animProgress + coverAnimValues[1];
			if (topLeftCover.alpha > 1) {
				topLeftCover.alpha = 1;
			}
		}
		if (coverAnimValues[2] != -1 && topRightCover != null) {
			topRightCover.alpha = animProgress + coverAnimValues[2];
			if (topRightCover.alpha > 1) {
				topRightCover.alpha = 1;
			}
		}
		if (coverAnimValues[3] != -1 && bottomLeftCover != null) {
			bottomLeftCover.alpha = animProgress + coverAnimValues[3];
			if (bottomLeftCover.alpha > 1) {
				bottomLeftCover.alpha = 1;
			}
		}

		if (coverAnimValues[4] != -1 && bottomRightCover != null) {
			bottomRightCover.alpha = animProgress + coverAnimValues[4];
			if (bottomRightCover.alpha > 1) {
				bottomRightCover.alpha = 1;
			}
		}
	}

	/**
	 * Setup for a background that grows outward: it starts at the cover rectangle and ends
	 * COVER_INSET larger on each side, changing from the default colour to the folder colour.
	 */
	public void layoutInsetFolder() {
		bgStartLeft = LEFT_PADDING;
		bgStartRight = LEFT_PADDING + COVER_WIDTH;
		bgStartTop = TOP_PADDING;
		bgStartBottom = TOP_PADDING + COVER_HEIGHT;
		bgEndLeft = LEFT_PADDING - COVER_INSET;
		bgEndRight = LEFT_PADDING + COVER_WIDTH + COVER_INSET;
		bgEndTop = TOP_PADDING - COVER_INSET;
		bgEndBottom = TOP_PADDING + COVER_HEIGHT + COVER_INSET;
		bgStartColor = defaultBgColor;
		bgEndColor = folderBgColor;
	}

	/**
	 * Shows "+n" centred on the cover for n below 100 and "99+" from 100 on; for example, 7 shows
	 * "+7" and 150 shows "99+". The badge grows from 0 to 1.3, shrinks back to 1, stays for 300
	 * ms, then is cleared and onEnd runs.
	 */
	public void showBadge(int badgeCount, final Runnable onEnd) {
		this.badgeCount = badgeCount;
		int halfBadgeWidth = badgeWidth >> 1;
		badgeDrawable = new CountBadgeDrawable(getContext(), false,
				R.drawable.bookshelf__folder_grid_view__num_background, Util.sp2px(getContext(), 15.0f), false);
		// Bounds are centred on the origin, so drawBadge only has to translate to the cover
		// centre.
		badgeDrawable.setBounds(-halfBadgeWidth, -halfBadgeWidth, halfBadgeWidth, halfBadgeWidth);
		StringBuilder countText = new StringBuilder();
		if (badgeCount < 100) {
			countText.append("+");
			countText.append(badgeCount);
		} else {
			countText.append("99+");
		}
		badgeDrawable.setDrawText(countText.toString());
		// The chain only advances while drawBadge polls scaleAnimation, which requires a folder
		// cell with badgeCount above zero.
		startScaleAnimation(0f, 1.3f, 0f, 1.3f, 255f, 255f, new Runnable() {

			@Override
			public void run() {
				startScaleAnimation(1.3f, 1f, 1.3f, 1f, 255f, 255f, new Runnable() {

					@Override
					public void run() {
						BookImageView.this.postDelayed(new Runnable() {

							@Override
							public void run() {
								BookImageView.this.badgeCount = 0;
								badgeDrawable = null;
								invalidate();
								if (onEnd != null) {
									onEnd.run();
								}
							}
						}, 300);
					}
				});
			}
		});
	}

	/**
	 * Prepares the view for reuse by clearing the holders, the small covers, folder data, counts,
	 * badge, background rectangle and colours, and state. mainCover and the animation coordinates
	 * are not touched here.
	 */
	public void resetState() {
		this.bookHolders.clear();
		customBottomTextHeight = -1;
		bottomTextReserveHeight = -1;
		this.topLeftCover = null;
		this.topRightCover = null;
		this.bottomLeftCover = null;
		this.bottomRightCover = null;
		this.classifyNameDrawable = null;
		this.folderName = null;
		this.bookCounts = 0;
		this.selectedBookCount = 0;
		this.folderTotalCount = 0;
		this.badgeCount = 0;
		this.badgeDrawable = null;
		this.bgLeft = 0;
		this.bgRight = 0;
		this.bgTop = 0;
		this.bgBottom = 0;
		this.bgStartColor = defaultBgColor;
		this.bgColor = defaultBgColor;
		this.bgEndColor = folderBgColor;
		this.isCheckable = false;
		this.showBackground = false;
		this.imageStatus = ImageStatus.Normal;
	}

	/**
	 * Reverse of layoutInsetFolder: the background shrinks from the inset rectangle back to the
	 * cover, fading from the folder colour to the default colour.
	 */
	public void layoutOuterFolder() {
		bgStartLeft = LEFT_PADDING - COVER_INSET;
		bgStartRight = LEFT_PADDING + COVER_WIDTH + COVER_INSET;
		bgStartTop = TOP_PADDING - COVER_INSET;
		bgStartBottom = TOP_PADDING + COVER_HEIGHT + COVER_INSET;
		bgEndLeft = LEFT_PADDING;
		bgEndRight = LEFT_PADDING + COVER_WIDTH;
		bgEndTop = TOP_PADDING;
		bgEndBottom = TOP_PADDING + COVER_HEIGHT;

		// 颜色动画
		bgStartColor = folderBgColor;
		bgEndColor = defaultBgColor;

	}

	/**
	 * Sets up FolderScaleAnimation so that the main cover moves from its full position to the
	 * top-right slot and shrinks to SMALL_COVER_SCALE, while the background colour turns to the
	 * folder colour.
	 */
	public void setFolderAnimTargets() {
		coverStartX = LEFT_PADDING;
		coverStartY = TOP_PADDING;
		coverEndX = COVER_MARGIN + LEFT_PADDING + SMALL_COVER_WIDTH + COVER_GAP;
		coverEndY = TOP_PADDING + FOLDER_ROW_Y;
		coverScaleFrom = 1;
		coverScaleTo = SMALL_COVER_SCALE;
		bgStartColor = defaultBgColor;
		bgEndColor = folderBgColor;
	}

	/**
	 * Builds the drawable for one position and replaces any earlier one. Small covers get a fixed
	 * small size of 35 by 48 and true as the last constructor argument, while the main cover gets
	 * false. Each cover is laid out at the current shared size and attached to this view.
	 */
	public void createCover(final Context context, int position, String bookName, String bookPath, Bitmap bitmap,
							BookCoverInfo info, boolean isCache, boolean appendFolder, byte flag, int bookType, int progress, int chapterIndex, String url, boolean hasBookmark, boolean isLocal, boolean fromFolder, int bookMarkType) {
		switch (position) {
			case POSITION_TOP_LEFT:
				topLeftCover = new BookCoverDrawable(context, bookName, bookPath, bitmap, info, isCache, appendFolder, flag, bookType, progress, chapterIndex, url, fromFolder, true);
				topLeftCover.smallWidth = 35;
				topLeftCover.smallHeight = 48;
				topLeftCover.setBookMarkType(bookMarkType);
				topLeftCover.setmIsShelfRecommend(hasBookmark);
				topLeftCover.layoutBounds(0, 0, SMALL_COVER_WIDTH, SMALL_COVER_HEIGHT);
				topLeftCover.attachView(isLocal, this);
				break;
			case POSITION_TOP_RIGHT:
				topRightCover = new BookCoverDrawable(context, bookName, bookPath, bitmap, info, isCache, appendFolder, flag, bookType, progress, chapterIndex, url, fromFolder, true);
				topRightCover.smallWidth = 35;
				topRightCover.smallHeight = 48;
				topRightCover.setBookMarkType(bookMarkType);
				topRightCover.setmIsShelfRecommend(hasBookmark);
				topRightCover.layoutBounds(0, 0, SMALL_COVER_WIDTH, SMALL_COVER_HEIGHT);
				topRightCover.attachView(isLocal, this);
				break;
			case POSITION_BOTTOM_LEFT:
				bottomLeftCover = new BookCoverDrawable(context, bookName, bookPath, bitmap, info, isCache, appendFolder, flag, bookType, progress, chapterIndex, url, fromFolder, true);
				bottomLeftCover.smallWidth = 35;
				bottomLeftCover.smallHeight = 48;
				bottomLeftCover.setBookMarkType(bookMarkType);
				bottomLeftCover.setmIsShelfRecommend(hasBookmark);
				bottomLeftCover.layoutBounds(0, 0, SMALL_COVER_WIDTH, SMALL_COVER_HEIGHT);
				bottomLeftCover.attachView(isLocal, this);
				break;
			case POSITION_BOTTOM_RIGHT:
				bottomRightCover = new BookCoverDrawable(context, bookName, bookPath, bitmap, info, isCache, appendFolder, flag, bookType, progress, chapterIndex, url, fromFolder, true);
				bottomRightCover.smallWidth = 35;
				bottomRightCover.smallHeight = 48;
				bottomRightCover.setBookMarkType(bookMarkType);
				bottomRightCover.setmIsShelfRecommend(hasBookmark);
				bottomRightCover.layoutBounds(0, 0, SMALL_COVER_WIDTH, SMALL_COVER_HEIGHT);
				bottomRightCover.attachView(isLocal, this);
				break;
			/* mainCover */
			case DEFAULT_INDEX:
				mainCover = new BookCoverDrawable(context, bookName, bookPath, bitmap, info, isCache, appendFolder, flag, bookType, progress, chapterIndex, url, fromFolder, false);
				mainCover.setBookMarkType(bookMarkType);
				mainCover.setmIsShelfRecommend(hasBookmark);
				mainCover.layoutBounds(0, 0, COVER_WIDTH, COVER_HEIGHT);
				mainCover.attachView(isLocal, this);
				break;
		}
	}

	/**
	 * Folds the progress already made into each active slot, sets the new slot to 0, and restarts
	 * the shared animation from the beginning. For example, when a second cover arrives at
	 * progress 0.4, the first keeps 0.4 as its offset and continues from alpha 0.4.
	 */
	public void startCoverAnimation(Animation animation, int position) {
		for (int i = 0; i < coverAnimValues.length; i++) {
			if (coverAnimValues[i] != -1) {
				coverAnimValues[i] = coverAnimValues[i] + animProgress;
			}
		}
		coverAnimValues[position] = 0;
		// While the view is not visible, the offsets are still updated but no animation runs, so
		// alphas stay where they are until another fade runs.
		if (getVisibility() == View.VISIBLE) {
			super.startAnimation(animation);
		}
	}

	/**
	 * Never goes below 0.
	 */
	public void decrementSelectedCount() {
		this.selectedBookCount--;
		if (selectedBookCount < 0)
			selectedBookCount = 0;
	}

	public void startBackgroundAnimation(long duration) {
		backgroundAnimation.setDuration(duration);
		startAnimation(backgroundAnimation);
	}

	public BookCoverDrawable getBookCoverDrawable() {
		return mainCover;
	}

	/**
	 * Returns the default reserve until the first measure has stored a value.
	 */
	public int getBottomTextReserveHeightPx() {
		return bottomTextReserveHeight < 0 ? BOTTOM_TEXT_RESERVE : bottomTextReserveHeight;
	}

	public int getChildHolderCount() {
		return bookHolders.size();
	}

	public String getFolderName() {
		return folderName;
	}

	public float getImagePaddingTop() {
		return imagePaddingTop;
	}

	public Rect getSingleBookBounds() {
		return singleBookBounds;
	}

	public ImageStatus getmImageStatus() {
		return imageStatus;
	}

	/**
	 * The scale is applied after the translation, so the cover shrinks toward its own top-left
	 * corner at coverX, coverY.
	 */
	public void drawMainCover(Canvas canvas) {
		if (mainCover != null) {
			canvas.save();
			canvas.translate(coverX, coverY);
			canvas.scale(coverScale, coverScale);

			mainCover.draw(canvas);
			canvas.restore();
		}
	}

	public void startFolderScaleAnimation(long duration) {
		folderScaleAnimation.setDuration(duration);
		startAnimation(folderScaleAnimation);
	}

	public void drawTopLeftCover(Canvas canvas) {
		if (topLeftCover != null) {
			canvas.save();
			canvas.translate(topLeftX, topLeftY);
			topLeftCover.draw(canvas);
			canvas.restore();
		}
	}

	public void startFolderSpreadAnimation(long duration) {
		folderSpreadAnimation.setDuration(duration);
		startAnimation(folderSpreadAnimation);
	}

	/**
	 * The draw methods cascade: each one draws the covers before it first. drawBottomRightCover
	 * therefore paints all four, and drawCoversByCount only has to pick the last one needed.
	 */
	public void drawTopRightCover(Canvas canvas) {
		drawTopLeftCover(canvas);
		if (topRightCover != null) {
			canvas.save();
			canvas.translate(topRightX, topRightY);
			topRightCover.draw(canvas);
			canvas.restore();
		}
	}

	public void drawBottomLeftCover(Canvas canvas) {
		drawTopRightCover(canvas);
		if (bottomLeftCover != null) {
			canvas.save();
			canvas.translate(bottomLeftX, bottomLeftY);
			bottomLeftCover.draw(canvas);
			canvas.restore();
		}
	}

	public void drawBottomRightCover(Canvas canvas) {
		drawBottomLeftCover(canvas);
		if (bottomRightCover != null) {
			canvas.save();
			// Clips to the bottom-right slot and the area right and below it, so the cover is cut
			// off at the slot edge while it slides out to VIEW_WIDTH.
			canvas.clipRect(COVER_MARGIN + LEFT_PADDING + SMALL_COVER_WIDTH + COVER_GAP, TOP_PADDING + FOLDER_ROW_Y + SMALL_COVER_HEIGHT + COVER_GAP_VERTICAL, VIEW_WIDTH - RIGHT_PADDING - COVER_MARGIN_RIGHT, VIEW_HEIGHT);
			canvas.translate(bottomRightX, bottomRightY);
			bottomRightCover.draw(canvas);
			canvas.restore();
		}
	}

	public void drawBackground(Canvas canvas) {
		// The animated edges are truncated to whole pixels before drawing.
		bgRect.set((int) bgLeft, (int) bgTop, (int) bgRight, (int) bgBottom);
		bgPaint.setColor(bgColor);
		canvas.drawRoundRect(bgRect, BookCoverDrawable.CORNER_RADIUS_SMALL_PX, BookCoverDrawable.CORNER_RADIUS_SMALL_PX, bgPaint);
		drawSelectionBorder(canvas);
	}

	/**
	 * A count of n paints the first n covers through the cascade.
	 */
	public void drawCoversByCount(Canvas canvas) {
		switch (bookCounts) {
			case 1:
				drawTopLeftCover(canvas);
				break;
			case 2:
				drawTopRightCover(canvas);
				break;
			case 3:
				drawBottomLeftCover(canvas);
				break;
			case 4:
				drawBottomRightCover(canvas);
				break;
		}
	}

	/**
	 * Draws a cover-sized background with its border at the cover origin.
	 */
	public void drawSingleBookBackground(Canvas canvas) {
		canvas.save();
		canvas.translate(LEFT_PADDING, TOP_PADDING);
		bgRect.set(0, 0, COVER_WIDTH, COVER_HEIGHT);
		canvas.drawRoundRect(bgRect, BookCoverDrawable.CORNER_RADIUS_SMALL_PX, BookCoverDrawable.CORNER_RADIUS_SMALL_PX, bgPaint);
		drawSelectionBorder(canvas);
		canvas.restore();
	}

	/**
	 * Draws in a fixed order: background, covers, title, selection dim layer, count or checkbox,
	 * badge. The checkbox and badge therefore stay above the dim layer, and the visibility
	 * listener is told 1 after every draw.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (closeRect != null) {
			if (isFolder) {
				// 文件的选择图标设置
				final int x = LEFT_PADDING + COVER_WIDTH - CheckboxDrawable.width;
				final int y = Math.round(getImagePaddingTop() + TOP_PADDING + COVER_HEIGHT - CheckboxDrawable.height);
				closeRect.set(x, y, x + CheckboxDrawable.width, y + CheckboxDrawable.height);
			} else {
				// For single books the hit area is a closeSize square ending at the cover bottom
				// and the view's right edge.
				closeRect.set(getMeasuredWidth() - RIGHT_PADDING - closeSize, COVER_HEIGHT - closeSize, getMeasuredWidth(), COVER_HEIGHT);
			}
		}

		canvas.translate(0, getImagePaddingTop());

		if (!isFolder) {
			// for book cover
			if (showBackground) {
				drawBackground(canvas);
			}
			if (useBookCoverDrawable) {
				drawMainCover(canvas);
			} else {
				drawSingleBook(canvas);
			}
		} else {
			if (showBackground) {
				drawBackground(canvas);
			} else {
				// Without the animated background, a folder gets a static background of cover
				// size.
				drawSingleBookBackground(canvas);
			}
			if (showFolderCovers) {
				drawCoversByCount(canvas);
			} else {
				drawFolderCoverSlots(canvas);
			}

			drawFolderTitle(canvas);
			drawSelectionOverlay(canvas);
			drawFolderCount(canvas);
			drawBadge(canvas);
		}

		if (startViewVisibleListener != null)
			startViewVisibleListener.onState(1);
	}

	/**
	 * The first measure with a positive width fixes all shared sizes for every instance, and later
	 * calls keep them even if the width changes. Each call recomputes this cell's text height and
	 * writes VIEW_HEIGHT, so the static holds the value of the cell measured last.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int inWidth = MeasureSpec.getSize(widthMeasureSpec);

		if (inWidth > 0 && MAX_VIEW_HEIGHT == -1) {
			COVER_WIDTH = inWidth - LEFT_PADDING - RIGHT_PADDING;
			// Covers use a 3:4 ratio. For example, a width of 300 px with 30 px padding on each
			// side gives a cover of 240 by 320 px.
			COVER_HEIGHT = COVER_WIDTH * 4 / 3;
			// Half of the width left after both margins and the column gap. With 18 px margins and
			// a 15 px gap: (240 - 36 - 15) >> 1 = 94, so the small height is 94 * 4 / 3 = 125.
			SMALL_COVER_WIDTH = (COVER_WIDTH - COVER_MARGIN - COVER_MARGIN_RIGHT - COVER_GAP) >> 1;


			SMALL_COVER_HEIGHT = SMALL_COVER_WIDTH * 4 / 3;

			// Centres the two rows vertically in the cover. Continuing the example: (320 - 250 -
			// 15) >> 1 = 27.
			FOLDER_ROW_HEIGHT = FOLDER_ROW_Y = (COVER_HEIGHT - (SMALL_COVER_HEIGHT << 1) - COVER_GAP_VERTICAL) >> 1;

			imagePaddingTop = HEADER_PADDING;

			LAST_COVER_CENTER_Y = coverCenterY = HEADER_PADDING + TOP_PADDING + (COVER_HEIGHT >> 1);

			FOLDER_CENTER_X = inWidth >> 1;

			SMALL_COVER_SCALE = (float) SMALL_COVER_WIDTH / COVER_WIDTH;

			bottomTextReserveHeight = measureBottomTextHeight();
			VIEW_HEIGHT = HEADER_PADDING + TOP_PADDING + COVER_HEIGHT + bottomTextReserveHeight;

			// Also marks the statics as computed, which sends every later measure into the else
			// branch.
			MAX_VIEW_HEIGHT = Math.max(MAX_VIEW_HEIGHT, VIEW_HEIGHT);
			VIEW_WIDTH = inWidth;
			bottomHalfHeight = VIEW_HEIGHT - coverCenterY;

			FOLDER_CENTER_Y = COVER_MARGIN + LEFT_PADDING + (SMALL_COVER_WIDTH >> 1);

			LABEL_OFFSET_Y = smallCoverCenterY = FOLDER_ROW_Y + TOP_PADDING + HEADER_PADDING + (SMALL_COVER_HEIGHT >> 1);

			// Cover area in view coordinates, which isTouchOnSingleBook tests against.
			singleBookBounds = new Rect(LEFT_PADDING, HEADER_PADDING + TOP_PADDING, VIEW_WIDTH - RIGHT_PADDING, VIEW_HEIGHT - bottomTextReserveHeight);
		} else {
			coverCenterY = HEADER_PADDING + TOP_PADDING + (COVER_HEIGHT >> 1);
			bottomTextReserveHeight = measureBottomTextHeight();
			VIEW_HEIGHT = HEADER_PADDING + TOP_PADDING + COVER_HEIGHT + bottomTextReserveHeight;
			MAX_VIEW_HEIGHT = Math.max(MAX_VIEW_HEIGHT, VIEW_HEIGHT);

			bottomHalfHeight = VIEW_HEIGHT - coverCenterY;
			smallCoverCenterY = FOLDER_ROW_Y + TOP_PADDING + HEADER_PADDING + (SMALL_COVER_HEIGHT >> 1);

			singleBookBounds = new Rect(LEFT_PADDING, HEADER_PADDING + TOP_PADDING, VIEW_WIDTH - RIGHT_PADDING, VIEW_HEIGHT - bottomTextReserveHeight);
		}
		// Sizes are re-applied to the drawables on every measure, so covers created earlier pick
		// up the shared sizes.
		updateCoverBounds();

		// The height is this cell's own VIEW_HEIGHT, so cells with taller titles or folder text
		// measure taller.
		setMeasuredDimension(inWidth, VIEW_HEIGHT);
	}

	/**
	 * Passes the current state to the main cover before drawing it, then adds the title and, in
	 * Edit or Selected state, the matching checkbox.
	 */
	public void drawSingleBook(Canvas canvas) {
		if (mainCover != null) {
			canvas.save();
			canvas.translate(LEFT_PADDING, TOP_PADDING);
			mainCover.setmImageStatus(imageStatus);
			mainCover.draw(canvas);
			canvas.restore();
		}
		drawBookTitle(canvas);
		if (imageStatus == ImageStatus.Edit) // 编辑状态
		{

			drawCheckbox(canvas, R.drawable.ic_shelf_checkbox_off);
		} else if (imageStatus == ImageStatus.Selected) // 选择状态
		{

			drawCheckbox(canvas, R.drawable.ic_shelf_checkbox_on);
		}
	}

	/**
	 * Draws nothing for non-folders. In Edit or Selected state it draws the selected count at the
	 * checkbox corner, or an empty checkbox when nothing is selected. In Normal state it draws the
	 * total book count below the name.
	 */
	public void drawFolderCount(Canvas canvas) {
		if (!isFolder)
			return;

		if (imageStatus != ImageStatus.Normal) {
			canvas.save();
			if (selectedBookCount > 0) {
				int halfEditWidth = CheckboxDrawable.width;

				CountBadgeDrawable editBadge = new CountBadgeDrawable(getContext(), false);
				editBadge.setBounds(0, 0, halfEditWidth, halfEditWidth);
				// Counts of 100 or more show as "99+".
				editBadge.setDrawText("" + (selectedBookCount < 100 ? selectedBookCount : "99+"));
				canvas.translate(COVER_WIDTH - CheckboxDrawable.width + LEFT_PADDING, COVER_HEIGHT - CheckboxDrawable.height + TOP_PADDING);
				editBadge.draw(canvas);
			} else {
				drawCheckbox(canvas, R.drawable.ic_shelf_checkbox_off);
			}
			canvas.restore();
		}

		if (imageStatus == ImageStatus.Normal) {
			initNamePaint();
			initFolderCountPaint();
			int bookCount = Math.max(folderTotalCount, getChildHolderCount());
			String countText = getResources().getString(R.string.bookshelf_folder_book_count, Math.max(0, bookCount));
			TextUtils.TruncateAt mode = TextUtils.TruncateAt.END;
			CharSequence ellipsizedCount = TextUtils.ellipsize(countText, folderCountPaint, COVER_WIDTH, mode);
			// The count is shortened to the cover width so that it cannot run into the next cell.
			canvas.drawText(ellipsizedCount.toString(), LEFT_PADDING, getFolderCountBaseline(), folderCountPaint);
		}
	}

	public void setBookCounts(int counts) {
		bookCounts = counts;
	}

	public void setBookCoverDrawableBottomLeft(BookCoverDrawable coverDrawable) {
		this.bottomLeftCover = coverDrawable;
	}

	public void setBookCoverDrawableTopLeft(BookCoverDrawable coverDrawable) {
		this.topLeftCover = coverDrawable;
	}

	public void setBookCoverDrawableTopRight(BookCoverDrawable coverDrawable) {
		this.topRightCover = coverDrawable;
	}

	/**
	 * Routes through setPressed, which only acts under the shelf grid parent.
	 */
	public void setDrawableColorFilter(boolean bInFilter) {
		setPressed(bInFilter);
	}

	public void setFolder(boolean bFolder) {
		this.isFolder = bFolder;
	}

	public void setFolderBackground(int resId) {
		this.folderBackground = IreaderApplication.getInstance().getResources().getDrawable(resId);
	}

	public void setFolderBgAlpha(int alpha) {
		this.folderBgAlpha = alpha;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public void setFolderSelectedBookCounts(int counts) {
		this.selectedBookCount = counts;
	}

	public void setFolderTotalBookCount(int counts) {
		this.folderTotalCount = counts;
	}

	public void setIBgAnimationListener(BookBgAnimationListener l) {
		this.bgAnimationListener = l;
	}

	public void setOnFolderSelectAllListener(FolderSelectAllCallback l) {
		this.folderSelectAllListener = l;
	}

	/**
	 * Acts only when the parent is the shelf grid, and returns early if the state does not change.
	 * The filter is applied only when this child's adapter position, its child index plus the
	 * first visible position, equals the drag start: child 3 with first visible 12 must match 15.
	 */
	@Override
	public void setPressed(boolean pressed) {

		if (getParent() != null && getParent() instanceof AbsViewGridBookShelf) {
			AbsViewGridBookShelf pView = (AbsViewGridBookShelf) getParent();
			if (isPressed() == pressed) {
				return;

			}
			super.setPressed(pressed);
			if (mainCover == null) {
				return;
			}
			if (pView.dragFromPosition != (pView.indexOfChild(this) + pView.getFirstVisiblePosition())) {
				return;
			}
			if (pressed) {
				createPressedFilter();
				mainCover.setColorFilter(colorFilter);
			} else {
				mainCover.setColorFilter(null);
			}
			mainCover.setIsPress(pressed);
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/**
	 * @param px 底部文字区域高度；&lt;0 恢复默认计算
	 */
	public void setShelfRowBottomTextBlockHeightPx(int px) {
		// Any negative value returns to automatic measuring through measureBottomTextHeight.
		customBottomTextHeight = px < 0 ? -1 : px;
	}

	/**
	 * Clears any running animation when the visibility changes, and clears the main cover's
	 * pressed filter. INVISIBLE pauses and VISIBLE resumes the cover's voice, while GONE does
	 * neither.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (getVisibility() != visibility) {
			clearAnimation();
		}
		if (mainCover != null) {
			mainCover.setColorFilter(null);
			if (INVISIBLE == visibility) {
				mainCover.pauseVoice();
			} else if (VISIBLE == visibility) {
				mainCover.resumeVoice();
			}
		}
		super.setVisibility(visibility);
	}

	/**
	 * The argument must not be null, because its bounds are set right away to the cover width and
	 * FolderDrawable.MARGIN.
	 */
	public void setmClassfyNameDrawable(FolderDrawable classfyNameDrawable) {
		this.classifyNameDrawable = classfyNameDrawable;
		int right = COVER_WIDTH;
		int bottom = FolderDrawable.MARGIN;
		classifyNameDrawable.setBounds(0, 0, right, bottom);
	}

	public void setmIStartViewVisibleListener(ProgressStateCallback startViewVisibleListener) {
		this.startViewVisibleListener = startViewVisibleListener;
	}

	public void setmITransAnimationListener(BookAnimationCallback ta) {
		this.transAnimationListener = ta;
	}

	/**
	 * Uses postInvalidate, so a thread other than the UI thread can also request the redraw.
	 */
	public void setmImageStatus(ImageStatus imagestate) {
		this.imageStatus = imagestate;
		postInvalidate();
	}

	/** Shader遮罩层 */
	public boolean shouldDrawBottomShader() {
		return false;
	}

	/**
	 * Draws the four small covers at fixed slots and passes the current state to each one. The
	 * bottom row sits SMALL_GAP lower than the positions that computeAnimTargets uses.
	 */
	public void drawFolderCoverSlots(Canvas canvas) {
		canvas.save();
		if (topLeftCover != null) {
			canvas.save();
			canvas.translate(COVER_MARGIN + LEFT_PADDING, TOP_PADDING + FOLDER_ROW_Y + 0);
			topLeftCover.setmImageStatus(imageStatus);
			topLeftCover.draw(canvas);
			canvas.restore();
		}
		if (topRightCover != null) {
			canvas.save();
			canvas.translate(COVER_MARGIN + LEFT_PADDING + SMALL_COVER_WIDTH + COVER_GAP, TOP_PADDING + FOLDER_ROW_Y + 0);
			topRightCover.setmImageStatus(imageStatus);
			topRightCover.draw(canvas);
			canvas.restore();
		}
		if (bottomLeftCover != null) {
			canvas.save();
			canvas.translate(COVER_MARGIN + LEFT_PADDING, TOP_PADDING + FOLDER_ROW_Y + SMALL_COVER_HEIGHT + COVER_GAP_VERTICAL + 0 + SMALL_GAP);
			bottomLeftCover.setmImageStatus(imageStatus);
			bottomLeftCover.draw(canvas);
			canvas.restore();
		}
		if (bottomRightCover != null) {
			canvas.save();
			canvas.translate(COVER_MARGIN + LEFT_PADDING + SMALL_COVER_WIDTH + COVER_GAP, TOP_PADDING + FOLDER_ROW_Y + SMALL_COVER_HEIGHT + COVER_GAP_VERTICAL + 0 + SMALL_GAP);
			bottomRightCover.setmImageStatus(imageStatus);
			bottomRightCover.draw(canvas);
			canvas.restore();
		}
		canvas.restore();
	}

	/**
	 * Draws one line shortened to the cover width, at the baseline that measureFolderHeight
	 * accounts for. Nothing is drawn for an empty name.
	 */
	public void drawFolderTitle(Canvas canvas) {
		if (StringUtil.isEmpty(folderName)) {
			return;
		}
		initNamePaint();
		canvas.drawText(TextUtils.ellipsize(folderName, folderNamePaint, COVER_WIDTH, TextUtils.TruncateAt.END).toString(), LEFT_PADDING, getFolderNameBaseline(), folderNamePaint);
	}

	/**
	 * Scales the badge around its bounds centre while scaleAnimation is running. Mapping the point
	 * (1, 1) through the unpivoted scale matrix gives the current x and y scale factors directly.
	 */
	public void drawBadge(Canvas canvas) {
		if (isFolder && badgeCount > 0) {
			canvas.save();
			Rect boundRect = new Rect(badgeDrawable.getBounds());
			canvas.translate((COVER_WIDTH >> 1) + LEFT_PADDING, (COVER_HEIGHT >> 1) + TOP_PADDING);
			long currentTime = AnimationUtils.currentAnimationTimeMillis();
			if (scaleAnimation != null) {
				// Animations that have ended are not polled again unless they fill after, so the
				// badge keeps its last bounds.
				if (!scaleAnimation.hasEnded() || scaleAnimation.getFillAfter()) {
					if (!scaleAnimation.hasStarted()) {
						scaleAnimation.setStartTime(currentTime);
					}

					float[] pts = new float[]{1f, 1f};
					scaleAnimation.getTransformation(currentTime, scaleTransformation);
					scaleTransformation.getMatrix().mapPoints(pts);
					// The size comes from the fixed badgeWidth and badgeHeight rather than the
					// current bounds, so repeated frames do not compound the scale.
					int newWidth = Math.round(badgeWidth * pts[0]);
					int newHeight = Math.round(badgeHeight * pts[1]);
					LOG.E("BookImageView", "new With : " + newWidth + "newHeight :　" + newHeight);

					int centerX = boundRect.centerX();
					int centerY = boundRect.centerY();
					boundRect.set(centerX - (newWidth / 2)
							, centerX - (newHeight / 2)
							, centerX + (newWidth / 2)
							, centerX + (newHeight / 2));
					// Requests the next frame while the animation runs; this polling is what moves
					// showBadge's chain forward.
					invalidate();
				}
			}
			badgeDrawable.setBounds(boundRect);
			badgeDrawable.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Dims the cover for folders that are selected, or in edit mode with at least one selected
	 * book.
	 */
	public void drawSelectionOverlay(Canvas canvas) {
		if (!isFolder) {
			return;
		}
		boolean showSelected = imageStatus == ImageStatus.Selected
				|| (imageStatus == ImageStatus.Edit && selectedBookCount > 0);
		if (!showSelected) {
			return;
		}
		canvas.save();
		canvas.translate(LEFT_PADDING, TOP_PADDING);
		selectRect.set(0, 0, COVER_WIDTH, COVER_HEIGHT);
		canvas.drawRoundRect(selectRect, BookCoverDrawable.CORNER_RADIUS_SMALL_PX, BookCoverDrawable.CORNER_RADIUS_SMALL_PX, selectPaint);
		canvas.restore();
	}

	/**
	 * Draws the checkbox in the cover's bottom-right corner in the given state resource, tinted
	 * with the theme colour on every call. It shares scaleAnimation with the badge, so a running
	 * badge animation also scales the checkbox.
	 */
	public void drawCheckbox(Canvas canvas, int nride) {
		if (checkDrawable == null) {
			checkDrawable = new CheckboxDrawable();
		}
		checkDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.bookshelf_download_cicle), PorterDuff.Mode.SRC_ATOP);
		canvas.save();
		canvas.translate(COVER_WIDTH - CheckboxDrawable.width + LEFT_PADDING, COVER_HEIGHT - CheckboxDrawable.height + TOP_PADDING);
		Rect boundRect = new Rect(checkDrawable.getBounds());
		long currentTime = AnimationUtils.currentAnimationTimeMillis();
		if (scaleAnimation != null) {
			if (!scaleAnimation.hasEnded() || scaleAnimation.getFillAfter()) {
				if (!scaleAnimation.hasStarted()) {
					scaleAnimation.setStartTime(currentTime);
				}

				float[] pts = new float[]{1f, 1f};
				scaleAnimation.getTransformation(currentTime, scaleTransformation);
				scaleTransformation.getMatrix().mapPoints(pts);
				int newWidth = Math.round(CheckboxDrawable.width * pts[0]);
				int newHeight = Math.round(CheckboxDrawable.height * pts[1]);
				LOG.E("BookImageView", "new With : " + newWidth + "newHeight :　" + newHeight);

				int centerX = boundRect.centerX();
				int centerY = boundRect.centerY();
				// Resizes around the current bounds centre, using the same scale readout as
				// drawBadge.
				boundRect.set(centerX - (newWidth / 2)
						, centerY - (newHeight / 2)
						, centerX + (newWidth / 2)
						, centerY + (newHeight / 2));
				invalidate();
			}
		}
		checkDrawable.setBounds(boundRect);
		checkDrawable.drawState(canvas, nride);
		canvas.restore();

	}

	/**
	 * Draws shadow strips around the cover. The side strips are shortened and the top strip is
	 * pulled in by the corner radius, so the strips do not overlap the rounded corners.
	 */
	public void drawShaders(Canvas canvas) {
		loadShaderBitmaps();
		canvas.save();
		canvas.translate(LEFT_PADDING, TOP_PADDING);
		int shaderBottomOffset = BookCoverDrawable.CORNER_RADIUS_SMALL_PX;
		shaderRect.set(-SHADER_WIDTH, shaderBottomOffset, 0, COVER_HEIGHT - shaderBottomOffset);
		canvas.drawBitmap(shaderLeft, null, shaderRect, null);
		shaderRect.set(COVER_WIDTH, shaderBottomOffset, COVER_WIDTH + SHADER_WIDTH, COVER_HEIGHT - shaderBottomOffset);
		canvas.drawBitmap(shaderRight, null, shaderRect, null);
		shaderRect.set(-SHADER_WIDTH + shaderBottomOffset, -SHADER_HEIGHT, COVER_WIDTH + SHADER_WIDTH - shaderBottomOffset, 0);
		canvas.drawBitmap(shaderTop, null, shaderRect, null);
		// The bottom strip is drawn when shouldDrawBottomShader is true, or when the theme is
		// neither the default one nor a wood theme; the && binds tighter than the ||.
		if (shouldDrawBottomShader() || !ThemeManager.getInstance().isDefaultTheme() && !ThemeManager.getInstance().getBoolean(R.bool.is_wood)) {
			shaderRect.set(-SHADER_WIDTH + shaderBottomOffset, COVER_HEIGHT, COVER_WIDTH + SHADER_WIDTH - shaderBottomOffset, COVER_HEIGHT + SHADER_BOTTOM_OFFSET);
			canvas.drawBitmap(shaderBottom, null, shaderRect, null);
		}

		canvas.restore();

	}

	/**
	 * Normal shows plain covers; Edit shows checkboxes and counts; Selected additionally dims the
	 * cover.
	 */
	public enum ImageStatus {
		Normal, Edit, Selected
	}

	/**
	 * Moves the four small covers from their start to their end points, animates the background
	 * rectangle and colour, and redraws on each step. The targets must be set first through
	 * computeAnimTargets and a background layout method.
	 */
	public class FolderSpreadAnimation extends Animation {

		@Override
		public void applyTransformation(float interpolatedTime, Transformation t) {
			topLeftX = topLeftStartX + (topLeftEndX - topLeftStartX) * interpolatedTime;
			topRightX = topRightStartX + (topRightEndX - topRightStartX) * interpolatedTime;
			bottomLeftX = bottomLeftStartX + (bottomLeftEndX - bottomLeftStartX) * interpolatedTime;
			bottomRightX = bottomRightStartX + (bottomRightEndX - bottomRightStartX) * interpolatedTime;

			topLeftY = topLeftStartY + (topLeftEndY - topLeftStartY) * interpolatedTime;
			topRightY = topRightStartY + (topRightEndY - topRightStartY) * interpolatedTime;
			bottomLeftY = bottomLeftStartY + (bottomLeftEndY - bottomLeftStartY) * interpolatedTime;
			bottomRightY = bottomRightStartY + (bottomRightEndY - bottomRightStartY) * interpolatedTime;

			bgLeft = bgStartLeft + (bgEndLeft - bgStartLeft) * interpolatedTime;
			bgRight = bgStartRight + (bgEndRight - bgStartRight) * interpolatedTime;
			bgTop = bgStartTop + (bgEndTop - bgStartTop) * interpolatedTime;
			bgBottom = bgStartBottom + (bgEndBottom - bgStartBottom) * interpolatedTime;
			// Passes the progress and the two colours to Util.getColor for the current background
			// colour.
			bgColor = Util.getColor(interpolatedTime, bgStartColor, bgEndColor);
			onBookCoverRefreshed();
		}

		/**
		 * The view runs initialize on the first frame, so the interpolator and the listener that
		 * reports 1 at start and 2 at end to transAnimationListener are set on every start.
		 */
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			setInterpolator(new AccelerateDecelerateInterpolator());
			setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					if (transAnimationListener != null)
						transAnimationListener.onState(1);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (transAnimationListener != null)
						transAnimationListener.onState(2);
				}
			});
		}

	}

	/**
	 * Moves and scales the main cover between the points set in setFolderAnimTargets, and animates
	 * the background like the spread animation. It reports to the same transAnimationListener.
	 */
	public class FolderScaleAnimation extends Animation {

		@Override
		public void applyTransformation(float interpolatedTime, Transformation t) {
			coverX = coverStartX + (coverEndX - coverStartX) * interpolatedTime;
			coverY = coverStartY + (coverEndY - coverStartY) * interpolatedTime;

			coverScale = coverScaleFrom + (coverScaleTo - coverScaleFrom) * interpolatedTime;

			// 背景
			bgLeft = bgStartLeft + (bgEndLeft - bgStartLeft) * interpolatedTime;
			bgRight = bgStartRight + (bgEndRight - bgStartRight) * interpolatedTime;
			bgTop = bgStartTop + (bgEndTop - bgStartTop) * interpolatedTime;
			bgBottom = bgStartBottom + (bgEndBottom - bgStartBottom) * interpolatedTime;
			bgColor = Util.getColor(interpolatedTime, bgStartColor, bgEndColor);
			onBookCoverRefreshed();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			setInterpolator(new AccelerateDecelerateInterpolator());
			setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					if (transAnimationListener != null)
						transAnimationListener.onState(1);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (transAnimationListener != null)
						transAnimationListener.onState(2);
				}
			});
		}

	}

	/**
	 * Animates only the background rectangle and colour and reports 1 and 2 to
	 * bgAnimationListener. Its duration comes from startBackgroundAnimation.
	 */
	public class BackgroundAnimation extends Animation {

		@Override
		public void applyTransformation(float interpolatedTime, Transformation t) {
			bgLeft = bgStartLeft + (bgEndLeft - bgStartLeft) * interpolatedTime;
			bgRight = bgStartRight + (bgEndRight - bgStartRight) * interpolatedTime;
			bgTop = bgStartTop + (bgEndTop - bgStartTop) * interpolatedTime;
			bgBottom = bgStartBottom + (bgEndBottom - bgStartBottom) * interpolatedTime;
			bgColor = Util.getColor(interpolatedTime, bgStartColor, bgEndColor);
			ViewCompat.postInvalidateOnAnimation(BookImageView.this);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			setInterpolator(new AccelerateDecelerateInterpolator());
			setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (bgAnimationListener != null) {
						bgAnimationListener.onStatusChanged(1);
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (bgAnimationListener != null) {
						bgAnimationListener.onStatusChanged(2);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

		}

	}

	/**
	 * Drives the cover fade-ins. Each step stores the progress and recomputes every active cover's
	 * alpha from its offset.
	 */
	public class CoverFadeAnimation extends Animation {

		private CoverFadeAnimation() {
		}

		@Override
		public void applyTransformation(float interpolatedTime, Transformation t) {
			animProgress = interpolatedTime;
			applyCoverAlpha();
			invalidate();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The duration is fixed at 500 ms on every start.
			setDuration(500);
			setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					// When a fade ends, each cover gets resumeVoice through stopAnimationsOf.
					BookImageView.stopAnimationsOf(BookImageView.this);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {

				}

			});
		}
	}
}
