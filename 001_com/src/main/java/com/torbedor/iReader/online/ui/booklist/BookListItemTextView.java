/*
 * Draws a book-list entry as five rows directly on the canvas: a bold title with a right-aligned
 * label, a subtitle followed by a coloured tag, two info lines, and a row of collect and like
 * counts with icons. setItemData stores the strings and clears needsFit, and the next onDraw calls
 * fitTexts once to shorten each string with ellipsize to the width left for it. onDraw then sets
 * size and colour on the shared paint for each piece and places rows by adding earlier line
 * heights and lineSpacing to the top padding. onMeasure returns the height of one 15 sp line, four
 * 14 sp lines and four spacings, matching the rows onDraw stacks.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * 
 * 书单列表中的文字部分
 * 
 */
public class BookListItemTextView extends TextView {

	private String title = "";
	private String subtitle = "";
	private String info1 = "";
	private String info2 = "";
	private String rightLabel = "";
	private String tag = "";
	private String collectCount = "";
	private String likeCount = "";

	private int lineSpacing = Util.dipToPixel(getContext(), 6);
	/**
	 * 第二行简介和后面的标签距离
	 * */
	private int tagGap = Util.dipToPixel(getContext(), 10);

	private int titleTextSize = Util.sp2px(getContext(), 15);// 书单标题字号
	private int subtitleTextSize = Util.sp2px(getContext(), 14);// 书单简介字号
	private int rightTextSize = Util.sp2px(getContext(), 13.5f);// 右侧编者信息文本字号
	private int tagTextSize = Util.sp2px(getContext(), 12);// 标签字号

	private int tagOffsetTop = Util.dipToPixel(getContext(), 2);// 标签背景的上偏移
	private int iconGap = Util.dipToPixel(getContext(), 5);// 标签中文字和icon的间距
	private int tagPaddingX = Util.dipToPixel(getContext(), 10);// 标签中文字和icon的背景色的文字间距
	private int likeIconGap = Util.dipToPixel(getContext(), 15);// 喜欢icon和收藏人文字的间距
	private int tagHeight = Util.dipToPixel(getContext(), 16);
	/**
	 * 收藏人数和喜欢人数之间间距,或者是喜欢人数和点赞人数间距
	 * */
	private int countGap = Util.dipToPixel(getContext(), 20);

	private Rect rightLabelBounds;
	private Rect subtitleBounds;
	private Rect tagBounds;
	private Rect collectCountBounds;

	private TextPaint textPaint;
	private Paint tagBackgroundPaint;
	private Bitmap favoriteIcon;
	private Bitmap likeIcon;
	/**
	 * True once fitTexts has shortened the current strings; setItemData resets it so new data is
	 * fitted on the next draw.
	 */
	private boolean needsFit = false;

	public BookListItemTextView(Context context) {
		super(context);
		initViews();
	}

	/***
	 * 判断字符是否要被省略多余部分，加...
	 * */
	private void fitTexts() {
		// Fitting runs once per setItemData, because ellipsize overwrites the stored strings and a
		// second pass would measure already shortened text.
		if (needsFit == true) {
			return;
		}
		needsFit = true;
		info1 = ellipsize(14.0f, info1, getWidth());
		info2 = ellipsize(14.0f, info2, getWidth());

		// The right label is measured at 13.5 sp, the size onDraw draws it at, so the title gets
		// the view width minus that label and 3 dp.
		textPaint.setTextSize(Util.sp2px(getContext(), 13.5f));
		Rect rightLabel = new Rect();
		textPaint.getTextBounds(this.rightLabel, 0, this.rightLabel.length(), rightLabel);
		title = ellipsize(15.0f, title, getWidth() - rightLabel.width()
				- Util.dipToPixel(getContext(), 3));

		textPaint.setTextSize(Util.sp2px(getContext(), 13.5f));
		Rect tagBounds = new Rect();
		textPaint.getTextBounds(this.tag, 0, this.tag.length(), tagBounds);
		// The subtitle leaves room for the tag, measured here at 13.5 sp, plus 20 dp, the sum of
		// tagGap and tagPaddingX.
		subtitle = ellipsize(14.0f, subtitle, getWidth() - tagBounds.width()
				- Util.dipToPixel(getContext(), 20));
	}

	private void initViews() {
		// getPaint returns the TextView's own paint, so every method here sets the size it needs
		// before measuring or drawing with it.
		textPaint = getPaint();
		tagBackgroundPaint = new Paint();// 标签的背景色paint
		favoriteIcon = VolleyLoader.getInstance().get(getContext(), R.drawable.booklist_channel_sc_icon);
		likeIcon = VolleyLoader.getInstance().get(getContext(), R.drawable.booklist_channel_zan_icon);
		rightLabelBounds = new Rect();
		subtitleBounds = new Rect();
		tagBounds = new Rect();
		collectCountBounds = new Rect();
	}

	/**
	 * 删除多余部分，并加...
	 * */
	private String ellipsize(float textSize, String text, int width) {
		// The paint is left at this size; callers set their own size afterwards.
		textPaint.setTextSize(Util.sp2px(getContext(), textSize));
		int len = text.length();
		float[] measuredWidth = new float[len];
		textPaint.getTextWidths(text, measuredWidth);

		float dotWidth = 0;
		float[] dotLength = new float[3];
		textPaint.getTextWidths("...", dotLength);
		for (int i = 0; i < 3; i++) {
			dotWidth += dotLength[i];
		}

		int count = -1;
		float currentWidth = 0;
		// Sums per-character widths; at the first character that overflows, drops characters from
		// the end until the prefix plus the three dots fit. Example: width 100, 12 px characters
		// and 15 px of dots overflow at the ninth character (108); backing off to 7 characters
		// gives 84 + 15 = 99, so 7 characters plus "..." are kept.
		for (int i = 0; i < len; i++) {
			currentWidth += measuredWidth[i];
			if (currentWidth > width) {
				while (currentWidth + dotWidth > width) {
					currentWidth -= measuredWidth[i];
					i--;
				}
				count = i + 1;
				break;
			}
		}
		String result = text;
		// count stays -1 when the whole text fits, empty text included, and the text is returned
		// unchanged.
		if (count >= 0) {
			result = text.substring(0, count) + "...";

		}
		return result;
	}

	public void setItemData(String title, String subtitle, String info1, String info2, String rightLabel, String tag,
			String collectCount, String likeCount) {
		// Cleared so the next onDraw fits the new strings to the view width.
		needsFit = false;
		this.title = title;
		this.subtitle = subtitle;
		this.info1 = info1;
		this.info2 = info2;
		this.rightLabel = rightLabel;
		this.tag = tag;
		this.collectCount = collectCount;
		this.likeCount = likeCount;
		// postInvalidate also works when called from a thread other than the UI thread.
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {

		fitTexts();

		textPaint.setTextSize(titleTextSize);
		textPaint.setColor(getResources().getColor(R.color.color_common_text_primary));
		textPaint.setFakeBoldText(true);
		canvas.drawText(title, getPaddingLeft(), getPaddingTop() - textPaint.ascent(), textPaint);
		// Line heights here are ascent minus descent, a negative number, so subtracting them below
		// moves each later row down by that line's height.
		float titleLength = -textPaint.descent() + textPaint.ascent();

		textPaint.setTextSize(rightTextSize);
		textPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
		textPaint.setFakeBoldText(false);
		textPaint.getTextBounds(rightLabel, 0, rightLabel.length(), rightLabelBounds);
		canvas.drawText(rightLabel, getWidth() - getPaddingRight() - rightLabelBounds.width(), getPaddingTop()
				- textPaint.ascent(), textPaint);

		textPaint.setTextSize(subtitleTextSize);
		textPaint.setColor(getResources().getColor(R.color.color_common_text_primary));
		textPaint.getTextBounds(subtitle, 0, subtitle.length(), subtitleBounds);
		// Second row: its baseline sits one title line and one lineSpacing below the top padding.
		canvas.drawText(subtitle, getPaddingLeft(), getPaddingTop() - titleLength - textPaint.ascent() + lineSpacing,
				textPaint);

		float introLength = -textPaint.descent() + textPaint.ascent();

		// 画标签
		textPaint.setTextSize(tagTextSize);
		textPaint.setColor(getResources().getColor(com.apm.applog.R.color.white));
		textPaint.getTextBounds(tag, 0, tag.length(), tagBounds);
		tagBackgroundPaint.setColor(getResources().getColor(R.color.color_common_text_accent));
		// The tag background starts tagGap after the subtitle's measured width, reaches
		// tagOffsetTop above the row top and tagHeight below it, and is tagPaddingX wider than the
		// tag text.
		canvas.drawRect(getPaddingLeft() + subtitleBounds.width() + tagGap, getPaddingTop() - titleLength + lineSpacing
				- tagOffsetTop, getPaddingLeft() + subtitleBounds.width() + tagGap + tagBounds.width() + tagPaddingX,
				getPaddingTop() - titleLength + lineSpacing + tagHeight, tagBackgroundPaint);
		// Tag text is inset by iconGap from the background's left edge.
		canvas.drawText(tag, getPaddingLeft() + subtitleBounds.width() + tagGap + iconGap, getPaddingTop()
				- titleLength - textPaint.ascent() + lineSpacing, textPaint);

		textPaint.setTextSize(subtitleTextSize);
		textPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));

		// info1 and info2 take the third and fourth rows, each adding the heights of the rows
		// above and one more lineSpacing.
		canvas.drawText(info1, getPaddingLeft(), getPaddingTop() - titleLength - introLength - textPaint.ascent()
				+ lineSpacing * 2, textPaint);

		float info1Length = -textPaint.descent() + textPaint.ascent();

		canvas.drawText(info2, getPaddingLeft(), getPaddingTop() - titleLength - introLength - info1Length
				- textPaint.ascent() + lineSpacing * 3, textPaint);

		float info2Length = -textPaint.descent() + textPaint.ascent();

		// Last row: the collect count text starts after the favorite icon and iconGap.
		canvas.drawText(collectCount, getPaddingLeft() + favoriteIcon.getWidth() + iconGap, getPaddingTop()
				- titleLength - introLength - info1Length - info2Length - textPaint.ascent() + lineSpacing * 4,
				textPaint);

		float collectCountLength = -textPaint.descent() + textPaint.ascent();

		textPaint.getTextBounds(collectCount, 0, collectCount.length(), collectCountBounds);

		// Icons are centred on the row: subtracting (negative line height + icon height) / 2 puts
		// the icon top half the difference between text and icon height below the row top.
		canvas.drawBitmap(favoriteIcon, getPaddingLeft(), getPaddingTop() - titleLength - introLength - info1Length
				- info2Length + lineSpacing * 4 - (collectCountLength + favoriteIcon.getHeight()) / 2, null);

		// likeCount starts after both icon widths, the collect count's width and countGap.
		canvas.drawText(likeCount, getPaddingLeft() + favoriteIcon.getWidth() + likeIcon.getWidth()
				+ collectCountBounds.width() + countGap, getPaddingTop() - titleLength - introLength - info1Length
				- info2Length - textPaint.ascent() + lineSpacing * 4, textPaint);

		float likeCountLength = -textPaint.descent() + textPaint.ascent();

		// The like icon sits likeIconGap after the favorite icon and the collect count, and is
		// centred using the favorite icon's height.
		canvas.drawBitmap(likeIcon, getPaddingLeft() + favoriteIcon.getWidth() + collectCountBounds.width()
				+ likeIconGap, getPaddingTop() - titleLength - introLength - info1Length - info2Length + lineSpacing
				* 4 - (likeCountLength + favoriteIcon.getHeight()) / 2, null);

		// super.onDraw then draws any text the TextView itself holds over the custom rows.
		super.onDraw(canvas);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		textPaint.setTextSize(Util.sp2px(getContext(), 14));
		float descSize = -textPaint.descent() + textPaint.ascent();
		textPaint.setTextSize(Util.sp2px(getContext(), 15));
		float titleSize = -textPaint.descent() + textPaint.ascent();
		// Example: with a 15 sp line of 40 px, a 14 sp line of 37 px and lineSpacing of 18 px,
		// height is 40 + 4 * 37 + 4 * 18 = 260 px; width is taken straight from the spec, whatever
		// its mode.
		int height = (int) (Math.abs(titleSize + descSize * 4) + lineSpacing * 4);
		setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height);
	}

	public BookListItemTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public BookListItemTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

}
