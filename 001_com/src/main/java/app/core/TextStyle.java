/*
 * Describes the style of one run of text: a size increase relative to a base size, foreground and
 * background colors, and four on/off flags. Styles are combined with mergeFrom or copied with set;
 * applyTo then sizes and colors a target paint from a base paint. fontSize and fontFamily are
 * outside reset, set, setAll and mergeFrom, so those methods leave both as they were. applyTo
 * refills fontSize from the base on each call.
 */
package app.core;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.torbedor.iReader.app.FontManager;

/**
 * 用于描述样式的类
 */
public class TextStyle {

    /**
     * 字号
     */
    public float fontSize;

    /**
     * 相对于默认字号的增加量
     */
    public float fontSizeIncrease = 0;

    /**
     * 字体颜色
     */
    public int fontColor = 0x0;

    /**
     * 背景色
     */
    public int bgColor = 0x0;

    /**
     * 加粗
     */
    public boolean bold;

    /**
     * 倾斜
     */
    public boolean italic;

    /**
     * 下划线
     */
    public boolean underLine;

    /**
     * 删除线
     */
    public boolean strikeThru;

    /**
     * Font name that applyTo looks up in FontManager. Null keeps the base paint's typeface.
     */
    public String fontFamily;

    /**
     * Shared by all instances. Each applyTo call overwrites it with the metrics of the paint it
     * just styled.
     */
    public static final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();

    public final void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public final void setFontSizeIncrease(float fontSizeIncrease) {
        this.fontSizeIncrease = fontSizeIncrease;
    }

    public final void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public final void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public final void setBold(boolean bold) {
        this.bold = bold;
    }

    public final void setItalic(boolean italic) {
        this.italic = italic;
    }

    public final void setUnderLine(boolean underLine) {
        this.underLine = underLine;
    }

    public final void setStrikeThru(boolean strikeThru) {
        this.strikeThru = strikeThru;
    }

    public final void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    /**
     * After reset, a fontColor of 0 makes the next applyTo take the base paint's color again.
     */
    public final void reset() {
        fontSizeIncrease = 0;
        fontColor = 0x0;
        bgColor = 0x0;
        bold = false;
        italic = false;
        underLine = false;
        strikeThru = false;
    }

    public TextStyle(int fontSizeIncrease, int fontColor, int bgColor, boolean bold, boolean italic,
                     boolean underLine, boolean strikeThru) {
        this.fontSizeIncrease = fontSizeIncrease;
        this.fontColor = fontColor;
        this.bgColor = bgColor;
        this.bold = bold;
        this.italic = italic;
        this.underLine = underLine;
        this.strikeThru = strikeThru;
    }

    public TextStyle() {

    }

    public final void setAll(int fontSizeIncrease, int fontColor, int bgColor, boolean bold, boolean italic,
                        boolean underLine, boolean strikeThru) {
        setFontSizeIncrease(fontSizeIncrease);
        setFontColor(fontColor);
        setBgColor(bgColor);
        setBold(bold);
        setItalic(italic);
        setUnderLine(underLine);
        setStrikeThru(strikeThru);
    }

    public final void setColors(int foreColor, int bgColor) {
        setFontColor(foreColor);
        setBgColor(bgColor);
    }

    public final int getFontColor() {
        return this.fontColor;
    }

    public final int getBgColor() {
        return this.bgColor;
    }


    /**
     * 合并新样式：颜色取新样式的值，加粗、倾斜、下划线、删除线与新样式取并集。
     *
     * @param newer  新样式。
     */
    public final void mergeFrom(TextStyle newer) {
        // A color of 0 in newer still overwrites this style's color. fontSizeIncrease is not
        // merged.
        this.fontColor = newer.fontColor;
        this.bgColor = newer.bgColor;
        this.bold |= newer.bold;
        this.italic |= newer.italic;
        this.underLine |= newer.underLine;
        this.strikeThru |= newer.strikeThru;
    }


    /**
     * 对画笔设置本样式。
     *
     * @param sender 将要被设置样式的画笔。
     * @param base   原始画笔。
     * @return 返回被设置样式后的画笔。
     */
    public final Paint applyTo(Paint sender, Paint base) {
        // The increase is a fraction of the base size. Base 40 with increase 0.5 gives 40 + 0.5 ×
        // 40 = 60, and increase 0 keeps 40.
        fontSize = base.getTextSize();
        float textSize = fontSize + fontSizeIncrease * fontSize;

        // A color of 0 is replaced by the base paint's color and stored in this style, so later
        // calls keep that color even if the base changes.
        if (this.fontColor == 0) {
            //如果fontColor是默认值
            this.fontColor = base.getColor();
        }

        sender.setTextSize(textSize);
        sender.setColor(this.fontColor);
        sender.setFakeBoldText(this.bold);
        // Italic is faked by skewing glyphs by -0.25. Strike-through stays on if either this style
        // or the base has it, while underline comes from this style only.
        sender.setTextSkewX(this.italic ? -0.25f : 0);
        sender.setStrikeThruText(this.strikeThru | base.isStrikeThruText());
        sender.setUnderlineText(this.underLine);
        // Metrics are read before the typeface is set, so they use the new size but the typeface
        // sender had on entry.
        sender.getFontMetricsInt(fontMetrics);
        sender.setTypeface(base.getTypeface());

        // An unknown family, where the lookup returns a null typeface, leaves the base paint's
        // typeface in place.
        if (fontFamily != null) {
            Typeface typeface = FontManager.getInstance().getTypeface(fontFamily);
            if (typeface != null) {
                sender.setTypeface(typeface);
            }
        }

        return sender;
    }

    public final void set(TextStyle style) {
        this.fontSizeIncrease = style.fontSizeIncrease;
        this.fontColor = style.fontColor;
        this.bgColor = style.bgColor;
        this.bold = style.bold;
        this.italic = style.italic;
        this.underLine = style.underLine;
        this.strikeThru = style.strikeThru;
    }
}
