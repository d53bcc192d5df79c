/*
 * Renders a book cover as a layered drawable: the cover bitmap or an online cover, a wrapped title
 * over a plain cover, a dark mask when not downloaded, a progress bar with a status icon, a
 * new-issue badge and a red reading band. draw runs these layers in a fixed order, each painting
 * over the earlier ones, driven by state set through setCover, setIsDowload, setIsReading, setNews
 * and progressState. setBoundsAndCenter must run before the first draw, because the title and
 * progress paints are built lazily then and keep the widths and positions they took from the
 * bounds at that moment.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

/**
 * 封面
 */
public class BookCoverDrawable extends BitmapDrawable {

    /**
     * These pixel sizes are resolved once, when the class loads, from the application instance,
     * which must already exist by then.
     */
    public static final int PADDING_SMALL = Util.dipToPixel(IreaderApplication.getInstance(), 10);
    public static final int PROGRESS_LEFT_PAD = Util.dipToPixel2(IreaderApplication.getInstance(), 6);    //底部进度条左右留出的空距
    public static final int PROGRESS_WIDTH_DP = Util.dipToPixel2(IreaderApplication.getInstance(), 85);
    public static final int TITLE_PADDING = Util.dipToPixel2(IreaderApplication.getInstance(), 10);    //书名左右边距
    public static final int TITLE_TOP_DP = Util.dipToPixel2(IreaderApplication.getInstance(), 24);
    public static final int TITLE_TEXT_SIZE = Util.sp2px(IreaderApplication.getInstance(), 13.0F); //书名文字大小
    public static final int PROGRESS_HEIGHT = Util.dipToPixel2(IreaderApplication.getInstance(), 10); //进度条高度
    public static final int ICON_RADIUS = Util.dipToPixel2(IreaderApplication.getInstance(), 17);
    private static final int COVER_TOP = Util.dipToPixel2(IreaderApplication.getInstance(), 5);
    public static final int PROGRESS_INSET = Util.dipToPixel2(IreaderApplication.getInstance(), 1); //进度条内缩距离
    public static final int GAP_SMALL = Util.dipToPixel2(IreaderApplication.getInstance(), 5); //状态图标距进度条间距
    public static final int READING_TEXT_SIZE = Util.dipToPixel2(IreaderApplication.getInstance(), 16); //正在阅读字体大小
    public static final int SHADE_HEIGHT = Util.dipToPixel2(IreaderApplication.getInstance(), 8); //渐变阴影高度
    public static final int SHADE_BAND = Util.dipToPixel2(IreaderApplication.getInstance(), 45); //正在阅读色带高度
    public static final int READING_BOTTOM = Util.dipToPixel2(IreaderApplication.getInstance(), 26); //正在阅读字体底边距
    public static final int DOWNLOAD_TEXT_SIZE = Util.sp2px(IreaderApplication.getInstance(), 11.0F); //底部提示文字大小
    public static final int LINE_GAP = Util.dipToPixel(IreaderApplication.getInstance(), 3); //底部提示文字分割线间隙

    public static final int TEXT_COLOR = 0xff8a7a53;
    /**
     * When set, this cover is drawn instead of coverImage and the title is not drawn.
     */
    private BitmapDrawable coverDrawable;//用于在线书封面
    /**
     * A null value or status 0 hides the progress bar; statuses 1, 2 and 3 each pick a different
     * icon shape.
     */
    public BookCoverInfo progressState;
    public int shadeAlpha = 90;
    public int readingAlpha = 120;
    public String title;//书名
    private int titlePadding;//标题距离封面两侧
    private int titleTop;
    private Context context;
    private int centerX;// 居中
    private int centerY;

    private int titleTextSize;//书名文字大小
    private int progressInset;
    private int progressWidth;
    private int progressLeft;//进度条的左上右底
    private int progressTop;
    private int progressHeight;
    private int titleMaxWidth;

    private Bitmap extraBitmap;
    private Bitmap coverImage;//封面图
    private Bitmap coverBitmap;//上新图标

    private TextPaint downloadPaint; //底部提示文字笔刷
    private TextPaint readingPaint; //正在阅读笔刷
    private TextPaint titlePaint;//书名笔刷
    private Paint bitmapPaint; //封面图笔刷
    private Paint progressPaint;//进度条相关笔刷

    private Paint shadePaint;
    private GradientDrawable topShade;
    private GradientDrawable bottomShade;
    private Bitmap placeholderBitmap;
    private Rect tmpRect1;
    private Rect tmpRect2;
    private String downloadText;
    private ColorFilter colorFilter;
    private int maxTitleLines = 5;
    private int iconRadius;//中间状态图标圆的半径
    private GradientDrawable progressBack;
    private GradientDrawable progressFront;
    private boolean hasNews;
    public int offsetX = 0;
    public int offsetY = 0;
    private boolean isDownload;
    private boolean isReading; //正在阅读状态
    private Path iconPath;


    public BookCoverDrawable(Context context) {
        this.context = context;
        initPaints(context);
    }

    public BookCoverDrawable(Context context, String title, Bitmap coverImage) {
        this.context = context;
        this.title = title;
        this.coverImage = coverImage;
        initPaints(context);
    }

    private void initPaints(Context context) {
        bitmapPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        topShade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00000000, 0x88333333});
        bottomShade = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x00000000, 0x88333333});
        shadePaint = new Paint();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void draw(Canvas canvas) {
        // Each step paints over the earlier ones, so the mask darkens the cover and title but not
        // the progress bar, badge or reading band drawn after it.
        drawCover(canvas);
        drawTitle(canvas);
        drawMask(canvas);
        drawProgress(canvas);
        drawNews(canvas);
        drawReadingShade(canvas);
    }

    /**
     * 封面
     *
     * @param canvas
     */
    private void drawCover(Canvas canvas) {
        // An online cover counts only when its bitmap is valid; otherwise coverImage is stretched
        // to the bounds and the bottom label is added.
        if (coverDrawable == null || BitmapUtil.isBitmapInvalid(coverDrawable.getBitmap())) {
            if (coverImage != null && bitmapPaint != null) {
                canvas.drawBitmap(coverImage, null, getBounds(), bitmapPaint);
            }
            drawDownloadText(canvas);
        } else if (coverDrawable != null) {
            // The filter is applied here at draw time because setColorFilter only stores it for
            // this drawable.
            coverDrawable.setColorFilter(colorFilter);
            coverDrawable.setBounds(getBounds());
            coverDrawable.draw(canvas);
        }
    }

    private void drawReadingShade(Canvas canvas) {
        if (!isReading) {
            return;
        }
        shadePaint.setARGB(255, 232, 85, 77);
        // Bands are laid out from y = 0 using the bounds height: with height 300 px, shade 8 and
        // band 45, the top shade covers 239 to 247, the red band 247 to 292 and the bottom shade
        // 292 to 300, both shades darkest where they meet the band.
        topShade.setBounds(0, getBounds().height() - SHADE_HEIGHT - SHADE_HEIGHT - SHADE_BAND, getBounds().width(), getBounds().height() - SHADE_HEIGHT - SHADE_BAND);
        topShade.draw(canvas);
        bottomShade.setBounds(0, getBounds().height() - SHADE_HEIGHT, getBounds().width(), getBounds().height());
        bottomShade.draw(canvas);
        canvas.drawRect(0f, getBounds().height() - SHADE_HEIGHT - SHADE_BAND, getBounds().width(), getBounds().height() - SHADE_HEIGHT, shadePaint);
        readingPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        readingPaint.setColor(0xffffffff);
        readingPaint.setTextSize(READING_TEXT_SIZE);
        readingPaint.setTextAlign(Paint.Align.CENTER);
        // With center alignment the label is centered on centerX, its baseline READING_BOTTOM
        // above the bottom.
        canvas.drawText("正在阅读", centerX, getBounds().height() - READING_BOTTOM, readingPaint);
    }

    /**
     * 未下载时的封面蒙层
     *
     * @param canvas
     */
    private void drawMask(Canvas canvas) {
        if (!isDownload) {
            Paint paint = new Paint();
            paint.setARGB(0x7F, 0x00, 0x00, 0x00);
            // The mask size comes from coverImage, so without a cover image it is 0 by 0 and draws
            // nothing.
            canvas.drawRect(0, 0, getMinimumWidth(), getMinimumHeight(), paint);
        }
    }

    /**
     * 新刊提示
     *
     * @param canvas
     */
    private void drawNews(Canvas canvas) {
        if (hasNews) {
            if (coverBitmap == null) {
                // The badge bitmap is fetched once and kept for later draws.
                coverBitmap = VolleyLoader.getInstance().get(context, com.torbedor.read.edu.R.drawable.cover_serial);
            }
            // The badge keeps its own pixel size, placed at the left edge and COVER_TOP below the
            // top of the bounds.
            Rect rect = new Rect(getBounds().left, getBounds().top + COVER_TOP,
                    getBounds().left + coverBitmap.getWidth(), getBounds().top + COVER_TOP + coverBitmap.getHeight());
            canvas.drawBitmap(coverBitmap, null, rect, null);
        }
    }

    /**
     * Runs only once: bar geometry is fixed from the bounds and centerY at the first progress
     * draw, so later bound changes don't move it.
     */
    private void initProgressPaint() {
        if (progressPaint != null) {
            return;
        }
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressLeft = PROGRESS_LEFT_PAD;
        progressHeight = PROGRESS_HEIGHT;
        // The bar spans the bounds minus the side padding: right 200 and pad 6 give width 188,
        // from x 6 to 194.
        progressWidth = getBounds().right - progressLeft * 2;
        iconRadius = ICON_RADIUS;
        // The bar sits below the status icon circle: centerY 150, radius 17 and gap 5 give a top
        // of 177.
        progressTop = centerY + iconRadius + GAP_SMALL * 2;
        progressInset = PROGRESS_INSET;
    }

    /**
     * 绘制封面下方的进度条
     * 进度条Y轴坐标由中间状态图标圆中心点centerY决定
     *
     * @param canvas
     */
    private void drawProgress(Canvas canvas) {
        if (progressState == null) {
            return;
        }

        if (progressState.status == 0) {
            return;
        }
        initProgressPaint();
        // Reset clears the stroke width and color left by the previous draw's icon branch.
        progressPaint.reset();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        progressPaint.setStrokeJoin(Paint.Join.ROUND); // 设置外边缘
        progressPaint.setStrokeCap(Paint.Cap.ROUND); // 形状
        progressPaint.setStrokeWidth(progressHeight); // 线宽

       /*
		 * 进度条
		 */
        if (progressState.progress > 1) {
            progressState.progress = 1;
        }
        // Front bar end: left 6, width 188, progress 0.5 and inset 1 give right 6 + 94 - 1 = 99;
        // at progress 1 the front sits one inset inside the back on every side.
        int right = (int) (progressLeft + progressState.progress * progressWidth - progressInset);
        if (right <= 0) {
            right = 0;
        }

        // Both shapes are loaded once together; the resources must be shape drawables for the
        // GradientDrawable cast.
        if (progressFront == null) {
            progressFront = (GradientDrawable) APP.getResources().getDrawable(com.torbedor.read.edu.R.drawable.progress_front_shape);
            progressBack = (GradientDrawable) APP.getResources().getDrawable(com.torbedor.read.edu.R.drawable.progress_back_shape);
        }
        progressBack.setBounds(new Rect(progressLeft, progressTop, progressLeft + progressWidth, progressTop + progressHeight));
        progressFront.setBounds(new Rect(progressLeft + progressInset, progressTop + progressInset, right, progressTop + progressHeight - progressInset));
        progressBack.draw(canvas);
        progressFront.draw(canvas);

        /*
         * 进度条中间状态图标
		 */
        progressPaint.setShader(null);
        progressPaint.setMaskFilter(null);
        progressPaint.setColor(0x99009900);

        iconPath = new Path();
        // Each of the three icons first draws a translucent dark circle of iconRadius at the
        // center; any other status draws the bar with no icon.
        switch (progressState.status) {
            case 1:

                progressPaint.setColor(0x88000000);
                canvas.drawCircle(centerX, centerY, iconRadius, progressPaint);

                progressPaint.setStrokeWidth(progressHeight / 2);
                progressPaint.setColor(0x88ffffff);

                // Two vertical bars at centerX ± radius/4, spanning ± radius/2; with radius 17,
                // integer division gives offsets 4 and 8.
                canvas.drawLine(centerX - iconRadius / 4, centerY + iconRadius / 2,
                        centerX - iconRadius / 4, centerY - iconRadius / 2, progressPaint);
                canvas.drawLine(centerX + iconRadius / 4, centerY + iconRadius / 2,
                        centerX + iconRadius / 4, centerY - iconRadius / 2, progressPaint);

                break;
            case 3:

                progressPaint.setColor(0x88000000);
                canvas.drawCircle(centerX, centerY, iconRadius, progressPaint);

                progressPaint.setStrokeWidth(progressHeight / 3);
                progressPaint.setColor(0x88ffffff);
                // Two strokes from the center, one up and one right, each radius*5/6 long, which
                // is 14 px for radius 17.
                canvas.drawLine(centerX, centerY, centerX, centerY - iconRadius * 5 / 6, progressPaint);
                canvas.drawLine(centerX, centerY, centerX + iconRadius * 5 / 6, centerY, progressPaint);

                break;
            case 2:

                progressPaint.setColor(0x88000000);
                canvas.drawCircle(centerX, centerY, iconRadius, progressPaint);

                progressPaint.setStrokeWidth(progressHeight / 2);
                iconPath.reset();
                // A closed triangle pointing right, its left corners radius/2 above and below
                // centerY.
                iconPath.moveTo(centerX - iconRadius / 2, centerY - iconRadius / 2);
                iconPath.lineTo(centerX + iconRadius / 2, centerY);
                iconPath.lineTo(centerX - iconRadius / 2, centerY + iconRadius / 2);
                iconPath.close();

                progressPaint.setColor(0x88ffffff);
                canvas.drawPath(iconPath, progressPaint);

                break;
        }
    }

    /**
     * 无在线封面时在封面上绘制书名
     *
     * @param canvas
     */
    private void drawTitle(Canvas canvas) {
        // Any online cover suppresses the title, even one whose bitmap drawCover rejects.
        if (coverDrawable != null) { //已有在线书的封面图
            return;
        }
        if (TextUtils.isEmpty(title)) {
            return;
        }
        initTitlePaint();
        // Works on a copy so the trailing dots never alter the title field.
        StringBuilder sb = new StringBuilder(title);
        int length = sb.length();
        float[] widths = new float[length];
        titlePaint.getTextWidths(title, widths);
        Paint.FontMetricsInt fm = titlePaint.getFontMetricsInt();
        int lineHeight = fm.bottom - fm.top;
        int x = centerX;
        // Lines are centered on centerX through the paint's center alignment, starting at baseline
        // titleTop and moving down by lineHeight.
        int y = titleTop;
        int lastX = 0;
        // Lines stop before the bottom margin: bottom 300, titleTop 24 and lineHeight 18 give maxY
        // 258.
        int maxY = getBounds().bottom - titleTop - lineHeight;
        // Holds the index just after the last space in the current line, or -1 when there is none.
        int lineWspaceIndex = -1; //以空格换行
        float lineWidht = 0;
        int i;
        for (i = 0; i < length && y < maxY; i++) {
            char ch = sb.charAt(i);
            lineWidht += widths[i];
            // Width is accumulated per character; the character that crosses titleMaxWidth
            // triggers a line break.
            if (lineWidht > titleMaxWidth) { //超过指定宽度
                int nextY = y + lineHeight;
                // No room for another line, so this line ends with dots.
                if (nextY > maxY) { //判断是否超过可用空间
                    if (length < i - 2) {
                        sb.append("..");
                    } else { //超过了则拿掉末尾两个字补上..
                        // The overflowing character and the one before it become dots, and i is
                        // advanced so both are drawn.
                        sb.setCharAt(i, '.');
                        sb.setCharAt(i - 1, '.');
                        i++;
                    }
                    canvas.drawText(sb, lastX, i, x, y, titlePaint);
                    lastX = i;
                } else if (ch != ' ' && lineWspaceIndex >= 0) { //在最后一个空格处换行
                    if (lineWspaceIndex > lastX) { //行首不是空格
                        canvas.drawText(sb, lastX, lineWspaceIndex, x, y, titlePaint);
                        lastX = lineWspaceIndex;
                    } else {
                        ch = sb.charAt(lastX); //已经是以空格换行的情况
                    }
                } else { //以空格或中文换行
                    // Without a usable space, the line breaks before the overflowing character.
                    canvas.drawText(sb, lastX, i, x, y, titlePaint);
                    lastX = i;
                }

                // Rewinds so the loop's increment resumes at lastX, the first character of the new
                // line.
                i = lastX - 1;
                y = nextY;
                lineWidht = 0;
                lineWspaceIndex = -1; //新行重置空格标记
            }

            if (ch == ' ') {
                lineWspaceIndex = i + 1;
            } else if (ch > 0xff) {
                lineWspaceIndex = -1; //有中文则不以空格检测换行
            }
        }
        // Draws whatever remains after the loop, provided the last line still lies above maxY.
        if (lastX < i && y < maxY) {
            canvas.drawText(sb, lastX, i, x, y, titlePaint);
        }
    }

    /**
     * 初始化书名画笔
     */
    private void initTitlePaint() {
        // Built once, so titleMaxWidth keeps the bounds width seen at the first title draw.
        if (titlePaint != null) {
            return;
        }
        titleTextSize = TITLE_TEXT_SIZE;
        titlePadding = TITLE_PADDING;
        titleTop = TITLE_TOP_DP;

        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(TEXT_COLOR);
        titlePaint.setTextSize(titleTextSize);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        // Text width is the bounds' right edge less padding on both sides: right 200 and padding
        // 10 give 180.
        titleMaxWidth = getBounds().right - (titlePadding << 1);
    }

    public void setBoundsAndCenter(int left, int top, int right, int bottom) {
        setBounds(left, top, right, bottom);
        // Centers are half the coverImage size rather than half the new bounds, and are 0 when
        // there is no cover image.
        centerX = getMinimumWidth() / 2;
        centerY = getMinimumHeight() / 2;
    }


    /**
     * All four size methods report coverImage's size, or 0 when there is none.
     */
    @Override
    public int getIntrinsicHeight() {
        return coverImage == null ? 0 : coverImage.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return coverImage == null ? 0 : coverImage.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return coverImage == null ? 0 : coverImage.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return coverImage == null ? 0 : coverImage.getWidth();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Stored for the online cover and applied to bitmapPaint for coverImage; the title, text
        // and progress paints keep their own colors.
        this.colorFilter = cf;
        bitmapPaint.setColorFilter(cf);
    }

    public void setCover(Bitmap cover) {
        // A null or invalid bitmap clears the online cover, so drawing falls back to coverImage
        // and the title.
        coverDrawable = null;
        if (!BitmapUtil.isBitmapInvalid(cover)) {
            coverDrawable = new BitmapDrawable(cover);
        }
    }

    /**
     * 设置是否已下载，未下载时绘制蒙层
     *
     * @param isDowload 是否下载完成
     */
    public void setIsDowload(boolean isDowload) {
        this.isDownload = isDowload;
    }

    /**
     * 设置是否正在阅读
     *
     * @param isReading
     */
    public void setIsReading(boolean isReading) {
        this.isReading = isReading;
    }

    private void initDownloadPaint() {
        if (downloadPaint == null) {
            downloadPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            downloadPaint.setColor(TEXT_COLOR);
            downloadPaint.setTextSize(DOWNLOAD_TEXT_SIZE);
            downloadPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    /**
     * 在封面底部绘制提示文字及其两侧的分割线
     *
     * @param canvas
     */
    private void drawDownloadText(Canvas canvas) {
        // The label is computed once and cached; an empty result stays cached and nothing is
        // drawn.
        if (downloadText == null) {
            downloadText = BitmapUtil.getBookTypeLabel(maxTitleLines, "");
        }
        if (!TextUtils.isEmpty(downloadText)) {
            initDownloadPaint();
            int x = getBounds().width() / 2;
            // The baseline is set so descenders end PADDING_SMALL above the bottom edge.
            int y = getBounds().bottom - (int) downloadPaint.descent() - PADDING_SMALL; //下边框
            canvas.drawText(downloadText, x, y, downloadPaint);

            Rect bounds = new Rect();
            downloadPaint.getTextBounds(downloadText, 0, downloadText.length(), bounds);
            int textWith = bounds.width(); //文字宽度
            int fontHeigth = (int) (Math.abs(downloadPaint.ascent()) + downloadPaint.descent());
            int lineWidth = READING_TEXT_SIZE;
            int lineLeftX = (getBounds().width() - textWith) / 2;
            // Moves y to the text's vertical middle: baseline 280, ascent -11 and descent 3 give
            // 280 - 11 + 7 = 276.
            y = (int) (y + downloadPaint.ascent() + fontHeigth / 2);
            // One line on each side of the centered text, each READING_TEXT_SIZE long and LINE_GAP
            // away from it.
            canvas.drawLine(lineLeftX - LINE_GAP - lineWidth, y, lineLeftX - LINE_GAP, y, downloadPaint);
            canvas.drawLine(lineLeftX + textWith + LINE_GAP, y, lineLeftX + textWith + LINE_GAP + lineWidth, y, downloadPaint);
        }

    }

    public void setNews(boolean hasNews) {
        this.hasNews = hasNews;
    }

}
