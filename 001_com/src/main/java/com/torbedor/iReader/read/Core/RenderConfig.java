/*
 * Holds the text, colour, spacing, padding, margin, background and info-bar settings used when
 * laying out pages, kept as plain fields behind getters and setters. The constructor fills in the
 * typography and flag defaults. Padding, margins, the default font size, both font families, the
 * background image path and the last-line and top and bottom info-bar flags keep Java defaults
 * until they are set. Two accessors do more than copy a field: setPaddingTop enlarges the top
 * padding on screens flagged by DiffShapeScreenUtil, and getIndentChar reports no indent while
 * indenting is disabled.
 */
package com.torbedor.iReader.read.Core;

import android.graphics.Color;

import com.torbedor.iReader.tools.DiffShapeScreenUtil;

/**
 * 排版相关参数配置
 */
public class RenderConfig
{
	private int bgColor;
	private int fontSize;
	private int defFontSize;
	private int fontColor;
	private String fontFamily;
	private String fontEnFamily;
	private float lineSpace;
	private float sectSpace;
	/**
	 * Returned by getIndentChar, default 2. It is kept while indenting is disabled, so turning
	 * indenting back on restores the same width.
	 */
	private float indentWidth;

	private int paddingLeft;
	private int paddingRight;
	private int paddingTop;
	private int paddingBottom;

	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int marginBottom;

	private String bgImgPath;

	/**
	 * Not set in the constructor, so it stays false until setIsShowLastLine is called.
	 */
	private boolean isShowLastLine;

	// info bar
	private int infoBarHeight;
	private float infobarFontSize;
	private boolean isShowBottomInfobar;
	/**
	 * The top and bottom info-bar flags are stored separately from isShowInfoBar, and nothing here
	 * links the three. The two edge flags start false, while the constructor sets isShowInfoBar to
	 * true.
	 */
	private boolean isShowTopInfobar;
	private boolean isShowBlankLine;

	/**
	 * The getter and setter of the real-book flag share the name IsRealBookMode and differ only by
	 * parameter list. The flag is true after construction.
	 */
	public boolean IsRealBookMode()
	{
		return isRealBookMode;
	}

	private boolean isShowInfoBar;
	private boolean isRealBookMode;
	private boolean isUseBgImgPath;

	private boolean enableIndent;

	public boolean IsShowTopInfobar()
	{
		return isShowTopInfobar;
	}

	public RenderConfig()
	{
		bgColor = Color.WHITE;
		fontSize = 24;
		fontColor = Color.BLACK;
		lineSpace = 0.2f;
		sectSpace = 0.5f;
		indentWidth = 2;
		infoBarHeight = 24;
		infobarFontSize = 20;
		isShowBlankLine = false;
		isShowInfoBar = true;
		isUseBgImgPath = false;
		isRealBookMode = true;
		enableIndent = true;
	}

	public int getBgColor()
	{
		return bgColor;
	}

	public String getBgImgPath()
	{
		return bgImgPath;
	}

	public int getDefFontSize()
	{
		return defFontSize;
	}

	public int getFontColor()
	{
		return fontColor;
	}

	public String getFontEnFamily()
	{
		return fontEnFamily;
	}

	public String getFontFamily()
	{
		return fontFamily;
	}

	public int getFontSize()
	{
		return fontSize;
	}

	/**
	 * Gives indentWidth while indenting is enabled and 0 otherwise. For example, a width of 2
	 * after setEnableIndent(false) yields 0, so callers get the effective indent without checking
	 * the flag.
	 */
	public float getIndentChar()
	{
		return enableIndent ? indentWidth : 0;
	}

	public int getInfoBarHeight()
	{
		return infoBarHeight;
	}

	public float getInfobarFontSize()
	{
		return infobarFontSize;
	}

	public boolean getIsShowBlankLine()
	{
		return isShowBlankLine;
	}

	public boolean getIsShowInfoBar()
	{
		return isShowInfoBar;
	}

	public boolean getIsShowLastLine()
	{
		return isShowLastLine;
	}

	public float getLineSpace()
	{
		return lineSpace;
	}

	public int getMarginBottom()
	{
		return marginBottom;
	}

	public int getMarginLeft()
	{
		return marginLeft;
	}

	public int getMarginRight()
	{
		return marginRight;
	}

	public int getMarginTop()
	{
		return marginTop;
	}

	public int getPaddingBottom()
	{
		return paddingBottom;
	}

	public int getPaddingLeft()
	{
		return paddingLeft;
	}

	public int getPaddingRight()
	{
		return paddingRight;
	}

	public int getPaddingTop()
	{
		return paddingTop;
	}

	public float getSectSpace()
	{
		return sectSpace;
	}

	public boolean isShowBottomInfobar()
	{
		return isShowBottomInfobar;
	}

	public boolean isUseBgImgPath()
	{
		return isUseBgImgPath;
	}

	public void setBgColor(int bgColor)
	{
		this.bgColor = bgColor;
	}

	public void setBgImgPath(String bgImgPath)
	{
		this.bgImgPath = bgImgPath;
	}

	public void setDefFontSize(int defFontSize)
	{
		this.defFontSize = defFontSize;
	}

	public void setEnableIndent(boolean enableIndent)
	{
		this.enableIndent = enableIndent;
	}

	public void setEnableShowBottomInfoBar(boolean isShowBottomInfobar)
	{
		this.isShowBottomInfobar = isShowBottomInfobar;
	}

	public void setEnableShowTopInfoBar(boolean isShowTopInfobar)
	{
		this.isShowTopInfobar = isShowTopInfobar;
	}

	public void setFontColor(int fontColor)
	{
		this.fontColor = fontColor;
	}

	public void setFontEnFamily(String fontEnFamily)
	{
		this.fontEnFamily = fontEnFamily;
	}

	public void setFontFamily(String fontFamily)
	{
		this.fontFamily = fontFamily;
	}

	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

	public void setIndentWidth(float indentWidth)
	{
		this.indentWidth = indentWidth;
	}

	public void setInfoBarHeight(int infoBarHeight)
	{
		this.infoBarHeight = infoBarHeight;
	}

	public void setInfobarFontSize(float infobarFontSize)
	{
		this.infobarFontSize = infobarFontSize;
	}

	public void setIsShowBlankLine(boolean isShowBlankLine)
	{
		this.isShowBlankLine = isShowBlankLine;
	}

	public void setIsShowInfoBar(boolean isShowInfoBar)
	{
		this.isShowInfoBar = isShowInfoBar;
	}

	public void setIsShowLastLine(boolean isShowLastLine)
	{
		this.isShowLastLine = isShowLastLine;
	}

	public void setLineSpace(float lineSpace)
	{
		this.lineSpace = lineSpace;
	}

	public void setMarginBottom(int marginBottom)
	{
		this.marginBottom = marginBottom;
	}

	public void setMarginLeft(int marginLeft)
	{
		this.marginLeft = marginLeft;
	}

	public void setMarginRight(int marginRight)
	{
		this.marginRight = marginRight;
	}

	public void setMarginTop(int marginTop)
	{
		this.marginTop = marginTop;
	}

	public void setPaddingBottom(int paddingBottom)
	{
		this.paddingBottom = paddingBottom;
	}

	public void setPaddingLeft(int paddingLeft)
	{
		this.paddingLeft = paddingLeft;
	}

	public void setPaddingRight(int paddingRight)
	{
		this.paddingRight = paddingRight;
	}

	/**
	 * On screens flagged by DiffShapeScreenUtil the stored value is at least mMinPaddingTop. With
	 * a minimum of 60, passing 20 stores 60 and passing 90 stores 90. Other screens store the
	 * argument unchanged, so getPaddingTop can return more than was passed in.
	 */
	public void setPaddingTop(int paddingTop)
	{
		// 适配全面屏
		this.paddingTop = DiffShapeScreenUtil.mIsDiffScreen ? Math.max(DiffShapeScreenUtil.mMinPaddingTop, paddingTop)
				: paddingTop;

	}

	/**
	 * Spelled setSectSapce. It sets the value that getSectSpace returns.
	 */
	public void setSectSapce(float sectSpace)
	{
		this.sectSpace = sectSpace;
	}

	public void IsRealBookMode(boolean isRealBook)
	{
		this.isRealBookMode = isRealBook;
	}

	/**
	 * Setter for the background-image flag; it overloads the name of the getter isUseBgImgPath.
	 * The flag defaults to false, and the path itself is stored separately through setBgImgPath.
	 */
	public void isUseBgImgPath(boolean isUseBgImgPath)
	{
		this.isUseBgImgPath = isUseBgImgPath;
	}
}
